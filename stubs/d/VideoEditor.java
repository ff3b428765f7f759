// Stand-in for the video editor library's runner (d.VideoEditor) and its output
// (d.VideoEditor.OutputOption): builds the ffmpeg command for the edit an InputVideo describes and
// runs it through RxFFmpegInvoke, reporting to the caller's RxFFmpegSubscriber on the main thread.
package d;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

public class VideoEditor {

    /** Where the edited video is written. */
    public static class OutputOption {
        final String path;

        public OutputOption(String path) {
            this.path = path;
        }
    }

    public static void exec(InputVideo video, OutputOption output, RxFFmpegSubscriber subscriber) {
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
