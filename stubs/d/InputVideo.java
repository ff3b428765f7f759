// Stand-in for the video editor library's input video (d.InputVideo): the source path and, once
// crop(..) is called, the region to crop, in video pixels. d.VideoEditor.exec(..) runs the edit.
package d;

public class InputVideo {
    final String path;
    float cropWidth;
    float cropHeight;
    float cropX;
    float cropY;
    boolean crop;

    public InputVideo(String path) {
        this.path = path;
    }

    /** Crops to a width x height region whose top-left corner is at (x, y). */
    public void crop(float width, float height, float x, float y) {
        cropWidth = width;
        cropHeight = height;
        cropX = x;
        cropY = y;
        crop = true;
    }
}
