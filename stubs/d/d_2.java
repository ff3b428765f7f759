// Stand-in for the video editor library's input video (d.d_2): the source path and, once a(..)
// is called, the region to crop, in video pixels. d.c.a(..) runs the edit.
package d;

public class d_2 {
    final String path;
    float cropWidth;
    float cropHeight;
    float cropX;
    float cropY;
    boolean crop;

    public d_2(String path) {
        this.path = path;
    }

    /** Crops to a width x height region whose top-left corner is at (x, y). */
    public void a(float width, float height, float x, float y) {
        cropWidth = width;
        cropHeight = height;
        cropX = x;
        cropY = y;
        crop = true;
    }
}
