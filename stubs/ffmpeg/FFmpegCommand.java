// Stand-in for the FFmpeg front end ffmpeg.FFmpegCommand: runs ffmpeg's arguments through
// RxFFmpegInvoke, measuring progress against the given duration.
package ffmpeg;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class FFmpegCommand {

    /**
     * @param cmd      ffmpeg's arguments, one each, so an argument may hold a space
     * @param duration length of the output in milliseconds, as Jni.MediaInfo.getDuration gives
     */
    public static void execute(String[] cmd, long duration, RxFFmpegSubscriber subscriber) {
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd, duration).subscribe(subscriber);
    }
}
