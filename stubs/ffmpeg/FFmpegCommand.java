// Stand-in for the FFmpeg front end ffmpeg.FFmpegCommand: runs a space-separated ffmpeg command
// line through RxFFmpegInvoke, measuring progress against the given duration.
package ffmpeg;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class FFmpegCommand {

    /**
     * @param cmd      ffmpeg arguments separated by spaces (no argument may contain a space)
     * @param duration length of the output in milliseconds, as Jni.MediaInfo.getDuration gives
     */
    public static void execute(String cmd, long duration, RxFFmpegSubscriber subscriber) {
        String[] args = cmd.trim().split("\\s+");
        RxFFmpegInvoke.getInstance().runCommandRxJava(args, duration).subscribe(subscriber);
    }
}
