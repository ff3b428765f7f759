// Stand-in for NiceVideoPlayer's controller base (com.xiao.nicevideoplayer, not served): the
// view laid over the player that hears every state change through onPlayStateChanged(state) and,
// once its timer runs (startUpdateProgressTimer(), stopped by cancelUpdateProgressTimer()),
// refreshes the progress through updateProgress() every half second. The callers name only its
// two subclasses.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public abstract class NiceVideoPlayerController extends FrameLayout {
    private static final long PROGRESS_INTERVAL_MS = 500;

    protected NiceVideoPlayer niceVideoPlayer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (niceVideoPlayer != null) updateProgress();
            handler.postDelayed(this, PROGRESS_INTERVAL_MS);
        }
    };

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    void setNiceVideoPlayer(NiceVideoPlayer player) {
        niceVideoPlayer = player;
    }

    /** Called with each new player state (see NiceVideoPlayer's STATE_ constants). */
    protected abstract void onPlayStateChanged(int playerState);

    /** Refreshes the shown progress; called by the timer. */
    protected void updateProgress() {
    }

    /** Starts the progress timer. */
    protected void startUpdateProgressTimer() {
        handler.removeCallbacks(progressTick);
        handler.post(progressTick);
    }

    /** Stops the progress timer. */
    protected void cancelUpdateProgressTimer() {
        handler.removeCallbacks(progressTick);
    }
}
