// Stand-in for RxFFmpeg's progress item (io.microshow.rxffmpeg.RxFFmpegProgress): one progress
// report of a running ffmpeg job, parsed from ffmpeg's own output by RxFFmpegInvoke.
package io.microshow.rxffmpeg;

public final class RxFFmpegProgress {
    /** Percent done, 0..100. */
    public final int progress;
    /** Position ffmpeg has written so far, in milliseconds of output. */
    public final long progressTime;

    public RxFFmpegProgress(int progress, long progressTime) {
        this.progress = progress;
        this.progressTime = progressTime;
    }
}
