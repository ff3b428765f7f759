// Stand-in for the cropper's aspect-ratio item (com.edmodo.cropper.b.a): whether the crop frame is
// fixed to a ratio (e()) and the ratio's two sides, width a() to height b().
package com.edmodo.cropper.b;

public class a {
    private final boolean fixed;
    private final int width;
    private final int height;

    /** A free (unfixed) ratio. */
    public a() {
        this(false, 1, 1);
    }

    /** A fixed width:height ratio. */
    public a(int width, int height) {
        this(true, width, height);
    }

    private a(boolean fixed, int width, int height) {
        this.fixed = fixed;
        this.width = width;
        this.height = height;
    }

    public boolean e() {
        return fixed;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }
}
