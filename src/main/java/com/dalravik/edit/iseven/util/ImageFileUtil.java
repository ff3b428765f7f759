package com.dalravik.edit.iseven.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes bitmaps to files.
 */
public final class ImageFileUtil {
    private ImageFileUtil() {
    }

    /**
     * Writes the bitmap as a PNG under a new name in dir (the app's cache folder when dir is
     * null) and returns the file's path, or null when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, String dir) {
        File folder = dir != null ? new File(dir) : context.getCacheDir();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        File file = new File(folder, FileNameUtil.generateFileName() + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
