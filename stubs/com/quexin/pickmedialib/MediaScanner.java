// Stand-in for the media picker library's MediaScanner (com.quexin.pickmedialib, not served):
// time text, media-store updates for one file, and the lists of videos in shared storage
// (read from MediaStore) and of the audio files in one folder. Lists reach the listener on the
// main thread.
package com.quexin.pickmedialib;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class MediaScanner {
    private static final String TAG = "MediaScanner";
    private static final String[] AUDIO_EXTENSIONS =
            {".wav", ".mp3", ".aac", ".m4a", ".flac", ".ogg", ".amr", ".wma", ".opus"};

    public interface OnLoadListener {
        void onLoaded(ArrayList<MediaModel> list);
    }

    private MediaScanner() {
    }

    /** Milliseconds as HH:mm:ss, e.g. 3725000 gives 01:02:05. */
    public static String formatTime(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatTime(int ms) {
        return formatTime((long) ms);
    }

    /** Asks the system's media scanner to index the file, so other apps see it. */
    public static void scanFile(Context context, String path) {
        if (context == null || path == null) return;
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /** Drops the file's entry from the media store (the file itself is left alone). */
    public static void removeFromMediaStore(Context context, String path) {
        if (context == null || path == null) return;
        try {
            context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                    MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        } catch (RuntimeException e) {
            Log.w(TAG, "removeFromMediaStore " + path, e);
        }
    }

    /** Lists the videos in shared storage, newest first. */
    public static void loadMedia(Activity activity, OnLoadListener listener) {
        final Context app = activity.getApplicationContext();
        runAndDeliver(activity, listener, () -> queryStore(app, true));
    }

    /** Lists the audio files directly inside {@code dir}, newest first. */
    public static void loadMedia(Activity activity, String dir, OnLoadListener listener) {
        runAndDeliver(activity, listener, () -> listAudioFiles(dir));
    }

    private interface Query {
        ArrayList<MediaModel> run();
    }

    private static void runAndDeliver(Activity activity, OnLoadListener listener, Query query) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ArrayList<MediaModel> list = query.run();
            main.post(() -> {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onLoaded(list);
                }
            });
        }, "MediaScanner").start();
    }

    /** Audio or video files known to MediaStore in shared storage, newest first. Blocking. */
    static ArrayList<MediaModel> queryStore(Context context, boolean video) {
        ArrayList<MediaModel> list = new ArrayList<>();
        Uri uri = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (cursor == null) return list;
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
            int pathColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            while (cursor.moveToNext()) {
                String path = cursor.getString(pathColumn);
                if (path == null || !new File(path).isFile()) continue;
                String name = cursor.getString(nameColumn);
                list.add(new MediaModel(name != null ? name : new File(path).getName(), path));
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query " + uri, e);
        }
        return list;
    }

    private static ArrayList<MediaModel> listAudioFiles(String dir) {
        ArrayList<MediaModel> list = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles(file -> file.isFile() && isAudio(file.getName()));
        if (files == null) return list;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File file : files) {
            list.add(new MediaModel(file.getName(), file.getAbsolutePath()));
        }
        return list;
    }

    private static boolean isAudio(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : AUDIO_EXTENSIONS) {
            if (lower.endsWith(extension)) return true;
        }
        return false;
    }
}
