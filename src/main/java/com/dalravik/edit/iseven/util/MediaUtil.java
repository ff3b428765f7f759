package com.dalravik.edit.iseven.util;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media helpers: finds a file's audio track and reads a video's frames as thumbnails. Frames are
 * read off the main thread with MediaMetadataRetriever and handed over on the main thread.
 */
public final class MediaUtil {
    public static final MediaUtil instance = new MediaUtil();

    /**
     * Thumbnails are scaled down so that their longer side is at most this many pixels.
     */
    private static final int THUMB_MAX_SIDE = 240;

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "media-frames");
        thread.setDaemon(true);
        return thread;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public interface FrameListener {
        /**
         * One frame, in order.
         */
        void loadItemFrame(Bitmap bitmap);

        /**
         * After the last frame.
         */
        void loadOver();
    }

    public interface FrameCallback {
        void onFrame(Bitmap bitmap);
    }

    private MediaUtil() {
    }

    /**
     * Selects the extractor's first audio track and returns its index, or -1 when it has none.
     */
    public static int selectAudioTrack(MediaExtractor extractor) {
        int count = extractor.getTrackCount();
        for (int i = 0; i < count; i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads count frames spread evenly over the video, each to listener.loadItemFrame, then calls
     * listener.loadOver.
     */
    public static void getVideoFrames(String path, int count, FrameListener listener) {
        EXECUTOR.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                long durationMs = readDuration(retriever);
                for (int i = 0; i < count; i++) {
                    Bitmap frame = frameAt(retriever, durationMs * i / count);
                    if (frame != null) {
                        MAIN.post(() -> listener.loadItemFrame(frame));
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                release(retriever);
                MAIN.post(listener::loadOver);
            }
        });
    }

    /**
     * Reads one frame for each second of the video (at 0 s, 1 s, ...), each to callback.
     */
    public void extractFrames(String path, FrameCallback callback) {
        EXECUTOR.execute(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                long durationMs = readDuration(retriever);
                long seconds = Math.max(1, (durationMs + 999) / 1000);
                for (long s = 0; s < seconds; s++) {
                    Bitmap frame = frameAt(retriever, s * 1000);
                    if (frame != null) {
                        MAIN.post(() -> callback.onFrame(frame));
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                release(retriever);
            }
        });
    }

    private static long readDuration(MediaMetadataRetriever retriever) {
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Bitmap frameAt(MediaMetadataRetriever retriever, long timeMs) {
        Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (frame == null) {
            return null;
        }
        int longer = Math.max(frame.getWidth(), frame.getHeight());
        if (longer <= THUMB_MAX_SIDE) {
            return frame;
        }
        float scale = (float) THUMB_MAX_SIDE / longer;
        Bitmap thumb = Bitmap.createScaledBitmap(frame,
                Math.max(1, Math.round(frame.getWidth() * scale)),
                Math.max(1, Math.round(frame.getHeight() * scale)), true);
        if (thumb != frame) {
            frame.recycle();
        }
        return thumb;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
