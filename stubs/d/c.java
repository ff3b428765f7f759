// Stand-in for the video editor library's runner (d.c) and its output (d.c.c_2): builds the ffmpeg
// command for the edit a d_2 describes and runs it through RxFFmpegInvoke, reporting to the
// caller's RxFFmpegSubscriber on the main thread.
package d;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class c {

    /** Where the edited video is written. */
    public static class c_2 {
        final String path;

        public c_2(String path) {
            this.path = path;
        }
    }

    public static void a(d_2 video, c_2 output, RxFFmpegSubscriber subscriber) {
        RxFFmpegCommandList cmd = new RxFFmpegCommandList();
        cmd.append("-i").append(video.path);
        if (video.crop) {
            // the common encoders need even sizes; the region is clipped to non-negative pixels
            int w = Math.max(2, ((int) video.cropWidth) / 2 * 2);
            int h = Math.max(2, ((int) video.cropHeight) / 2 * 2);
            int x = Math.max(0, (int) video.cropX);
            int y = Math.max(0, (int) video.cropY);
            cmd.append("-vf").append("crop=" + w + ":" + h + ":" + x + ":" + y);
        }
        cmd.append("-c:a").append("copy");
        cmd.append(output.path);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(subscriber);
    }
}
