// Stand-in for NiceVideoPlayer (com.xiao.nicevideoplayer, not served; a renderer, so a plain
// stand-in): a FrameLayout that plays one file through android.media.MediaPlayer onto a
// TextureView, keeps the play state and reports every change to its controller's
// onPlayStateChanged(state). States: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing,
// 4 paused, 5 buffering while playing, 6 buffering while paused, 7 completed; 8 is reported (not
// kept) once the video's size is known.
package com.xiao.nicevideoplayer;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.Map;

public class NiceVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_BUFFERING_PLAYING = 5;
    public static final int STATE_BUFFERING_PAUSED = 6;
    public static final int STATE_COMPLETED = 7;
    /** Reported once the video's width and height are known; not kept as a state. */
    public static final int STATE_SIZE_KNOWN = 8;
    private static final int MAX_VOLUME = 100;
    private static final String TAG = "NiceVideoPlayer";

    private final FrameLayout container;
    private final FitTextureView textureView;
    private NiceVideoPlayerController controller;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private String url;
    private Map<String, String> headers;
    private int state = STATE_IDLE;
    private boolean playWhenPrepared;
    private int volume = MAX_VOLUME;
    private int videoWidth;
    private int videoHeight;
    private boolean sizeReported;
    private boolean fullScreen;
    /** True while the view is moved in or out of full screen, so the detach is not a release. */
    private boolean moving;
    private ViewGroup normalParent;
    private int normalIndex;
    private ViewGroup.LayoutParams normalParams;

    public NiceVideoPlayer(Context context) {
        this(context, null);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        container = new FrameLayout(context);
        container.setBackgroundColor(0xff000000);
        addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        textureView = new FitTextureView(context);
        textureView.setSurfaceTextureListener(this);
        container.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** Sets the file or address to play; playback starts with start(). */
    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setController(NiceVideoPlayerController controller) {
        if (this.controller != null) {
            this.controller.cancelUpdateProgressTimer();
            container.removeView(this.controller);
        }
        this.controller = controller;
        if (controller != null) {
            controller.setNiceVideoPlayer(this);
            container.addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Opens the source and plays it once prepared; on a source already open, acts as restart(). */
    public void start() {
        restart();
    }

    /**
     * Plays: opens the source when idle or after an error, resumes after a pause, plays again
     * from the start after completion.
     */
    public void restart() {
        switch (state) {
            case STATE_PREPARING:
                playWhenPrepared = true;
                break;
            case STATE_PREPARED:
            case STATE_PAUSED:
                mediaPlayer.start();
                setState(STATE_PLAYING);
                break;
            case STATE_BUFFERING_PAUSED:
                mediaPlayer.start();
                setState(STATE_BUFFERING_PLAYING);
                break;
            case STATE_COMPLETED:
                mediaPlayer.seekTo(0);
                mediaPlayer.start();
                setState(STATE_PLAYING);
                break;
            case STATE_IDLE:
            case STATE_ERROR:
                open();
                break;
            default:
                break;
        }
    }

    public void pause() {
        if (state == STATE_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        } else if (state == STATE_BUFFERING_PLAYING) {
            mediaPlayer.pause();
            setState(STATE_BUFFERING_PAUSED);
        } else if (state == STATE_PREPARING) {
            playWhenPrepared = false;
        }
    }

    public void seekTo(long position) {
        if (hasMedia()) {
            mediaPlayer.seekTo((int) position);
        }
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    /** Playing, but waiting for data. */
    public boolean isBufferingPlaying() {
        return state == STATE_BUFFERING_PLAYING;
    }

    public long getDuration() {
        return hasMedia() ? mediaPlayer.getDuration() : 0;
    }

    public long getCurrentPosition() {
        return hasMedia() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getMaxVolume() {
        return MAX_VOLUME;
    }

    public int getVolume() {
        return volume;
    }

    /** Sets this player's volume, 0 to getMaxVolume(). */
    public void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(MAX_VOLUME, volume));
        applyVolume();
    }

    /** Whether the player fills the window (entered from the controller's full-screen button). */
    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Leaves full screen and returns to the place in the layout it came from. */
    public void exitFullScreen() {
        if (!fullScreen) return;
        moving = true;
        fullScreen = false;
        ((ViewGroup) getParent()).removeView(this);
        normalParent.addView(this, normalIndex, normalParams);
        moving = false;
        normalParent = null;
    }

    void enterFullScreen() {
        Activity activity = findActivity(getContext());
        if (fullScreen || activity == null || !(getParent() instanceof ViewGroup)) return;
        normalParent = (ViewGroup) getParent();
        normalIndex = normalParent.indexOfChild(this);
        normalParams = getLayoutParams();
        moving = true;
        fullScreen = true;
        normalParent.removeView(this);
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        moving = false;
    }

    /** Stops playback and frees the MediaPlayer; start() opens the source again. */
    public void release() {
        exitFullScreen();
        releaseMediaPlayer();
        if (controller != null) controller.cancelUpdateProgressTimer();
        setState(STATE_IDLE);
    }

    /** A player taken off the window (its screen is gone) stops its timer and frees the MediaPlayer. */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (moving) return;
        if (controller != null) controller.cancelUpdateProgressTimer();
        releaseMediaPlayer();
    }

    /** Replaces the current source with {@code url} and plays it. */
    protected void reopen(String url) {
        releaseMediaPlayer();
        setUp(url, null);
        open();
    }

    private void open() {
        releaseMediaPlayer();
        videoWidth = 0;
        videoHeight = 0;
        sizeReported = false;
        playWhenPrepared = true;
        if (url == null || url.isEmpty()) {
            setState(STATE_ERROR);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> onPrepared());
        player.setOnVideoSizeChangedListener((mp, width, height) -> onSizeKnown(width, height));
        player.setOnCompletionListener(mp -> setState(STATE_COMPLETED));
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "error " + what + "/" + extra + " playing " + url);
            setState(STATE_ERROR);
            return true;
        });
        player.setOnInfoListener((mp, what, extra) -> {
            onInfo(what);
            return true;
        });
        try {
            if (headers != null && !headers.isEmpty()) {
                player.setDataSource(getContext(), Uri.parse(url), headers);
            } else {
                player.setDataSource(url);
            }
            applyVolume();
            if (surface != null) player.setSurface(surface);
            setState(STATE_PREPARING);
            player.prepareAsync();
        } catch (Exception e) {
            Log.w(TAG, "cannot open " + url, e);
            setState(STATE_ERROR);
        }
    }

    private void onPrepared() {
        setState(STATE_PREPARED);
        onSizeKnown(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        if (videoWidth <= 0) readSizeFromFile();
        // A size heard while preparing is reported now, after the prepared state.
        if (videoWidth > 0 && !sizeReported) reportSize();
        if (playWhenPrepared && state == STATE_PREPARED) {
            mediaPlayer.start();
            setState(STATE_PLAYING);
        }
    }

    /** Until the player has decoded a frame it may not know the size; the file's metadata does. */
    private void readSizeFromFile() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (width != null && height != null) {
                boolean turned = "90".equals(rotation) || "270".equals(rotation);
                int w = Integer.parseInt(width);
                int h = Integer.parseInt(height);
                onSizeKnown(turned ? h : w, turned ? w : h);
            }
        } catch (Exception e) {
            Log.w(TAG, "no size in " + url, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void onSizeKnown(int width, int height) {
        if (width <= 0 || height <= 0) return;
        boolean changed = width != videoWidth || height != videoHeight;
        videoWidth = width;
        videoHeight = height;
        textureView.setVideoSize(width, height);
        if (state != STATE_PREPARING && (!sizeReported || changed)) reportSize();
    }

    private void reportSize() {
        sizeReported = true;
        if (controller != null) controller.onPlayStateChanged(STATE_SIZE_KNOWN);
    }

    private void onInfo(int what) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            if (state == STATE_PLAYING) setState(STATE_BUFFERING_PLAYING);
            else if (state == STATE_PAUSED) setState(STATE_BUFFERING_PAUSED);
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (state == STATE_BUFFERING_PLAYING) setState(STATE_PLAYING);
            else if (state == STATE_BUFFERING_PAUSED) setState(STATE_PAUSED);
        }
    }

    private void setState(int state) {
        this.state = state;
        if (controller != null) controller.onPlayStateChanged(state);
    }

    private boolean hasMedia() {
        return mediaPlayer != null && state != STATE_IDLE && state != STATE_PREPARING && state != STATE_ERROR;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float level = volume / (float) MAX_VOLUME;
            mediaPlayer.setVolume(level, level);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = STATE_IDLE;
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) mediaPlayer.setSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) mediaPlayer.setSurface(null);
        if (surface != null) surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /** A TextureView that measures itself to the video's aspect ratio inside its bounds. */
    private static final class FitTextureView extends TextureView {
        private int videoWidth;
        private int videoHeight;

        FitTextureView(Context context) {
            super(context);
        }

        void setVideoSize(int width, int height) {
            if (width != videoWidth || height != videoHeight) {
                videoWidth = width;
                videoHeight = height;
                requestLayout();
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = getDefaultSize(videoWidth, widthMeasureSpec);
            int height = getDefaultSize(videoHeight, heightMeasureSpec);
            if (videoWidth > 0 && videoHeight > 0) {
                if ((long) videoWidth * height > (long) width * videoHeight) {
                    height = (int) ((long) width * videoHeight / videoWidth);
                } else {
                    width = (int) ((long) height * videoWidth / videoHeight);
                }
            }
            setMeasuredDimension(width, height);
        }
    }
}
