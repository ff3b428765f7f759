// Stand-in for the cropper's aspect-ratio item (com.edmodo.cropper.b): whether the crop frame is
// fixed to a ratio (isFixed()) and the ratio's two sides, getWidth() to getHeight().
package com.edmodo.cropper.b;

public class AspectRatio {
    private final boolean fixed;
    private final int width;
    private final int height;

    /** A free (unfixed) ratio. */
    public AspectRatio() {
        this(false, 1, 1);
    }

    /** A fixed width:height ratio. */
    public AspectRatio(int width, int height) {
        this(true, width, height);
    }

    private AspectRatio(boolean fixed, int width, int height) {
        this.fixed = fixed;
        this.width = width;
        this.height = height;
    }

    public boolean isFixed() {
        return fixed;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
