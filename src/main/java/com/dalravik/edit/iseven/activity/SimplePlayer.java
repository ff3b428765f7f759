/*
 * Plays the video at a given path, with a top bar that has a back button and a banner ad.
 * Companion.start passes a title and a path as intent extras. initViews reads them, closes at once
 * when the path is empty, and otherwise sets up and starts the player. Views are fetched through
 * findViewCached, and the lifecycle methods pause the player on pause and on stop and release it
 * on destroy.
 */
package com.dalravik.edit.iseven.activity;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.dalravik.edit.iseven.R;
import com.dalravik.edit.iseven.ad.AdActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.xiao.nicevideoplayer.NiceVideoPlayer;
import com.xiao.nicevideoplayer.TxVideoPlayerController;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.TuplesKt;

import org.jetbrains.anko.internals.AnkoInternals;

/**
 * 视频播放页面
 */
public final class SimplePlayer extends AdActivity {
    private String title;
    private String path;
    /**
     * Created lazily by findViewCached; maps boxed int view ids to the views found for them.
     */
    private HashMap viewCache;
    public static final Companion Companion = new Companion();

    @Override
    protected int getLayoutId() {
        return premiere.audio.video.editing.R.layout.activity_simple_play;
    }

    @Override
    protected void initViews() {
        ((QMUITopBarLayout) this.findViewCached(R.id.topBar)).addLeftBackImageButton().setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                SimplePlayer.this.finish();
            }
        });
        // A missing extra becomes an empty string, so the emptiness check below covers both cases.
        String stringExtra = this.getIntent().getStringExtra("VIDEO");
        if (stringExtra == null) {
            stringExtra = "";
        }
        this.path = stringExtra;

        // finish only schedules the close, and the else branch is skipped, so no playback or ad
        // starts for an empty path.
        if (this.path.isEmpty()) {
            this.finish();
        } else {
            String titleExtra = this.getIntent().getStringExtra("title");
            if (titleExtra == null) {
                titleExtra = "";
            }

            this.title = titleExtra;
            ((QMUITopBarLayout) this.findViewCached(R.id.topBar)).setTitle(this.title);
            ((NiceVideoPlayer) this.findViewCached(R.id.videoPlayer)).setUp(this.path, null);
            TxVideoPlayerController controller = new TxVideoPlayerController((Context) this);
            // The controller's own title is left blank because the title is shown in the top bar
            // instead.
            controller.setTitle("");
            ((NiceVideoPlayer) this.findViewCached(R.id.videoPlayer)).setController(controller);
            ((NiceVideoPlayer) this.findViewCached(R.id.videoPlayer)).start();
            this.showBannerAd((FrameLayout) this.findViewCached(R.id.adContainer), (FrameLayout) this.findViewCached(R.id.extraAdContainer));
        }

    }

    // 按 id 缓存已查找过的视图
    public View findViewCached(int id) {
        // findViewById is called only when the entry is missing or null. A null result is stored
        // too, but since get then returns null again, absent views are looked up anew on each
        // call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    @Override
    protected void onDestroy() {
        // The player is released before the superclass's onDestroy runs; the null check covers a
        // layout without the player view.
        NiceVideoPlayer player = (NiceVideoPlayer) this.findViewCached(R.id.videoPlayer);
        if (player != null) {
            player.release();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ((NiceVideoPlayer) this.findViewCached(R.id.videoPlayer)).pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        ((NiceVideoPlayer) this.findViewCached(R.id.videoPlayer)).pause();
    }

    @Override
    protected void handleBackPressed() {
        NiceVideoPlayer player = (NiceVideoPlayer) this.findViewCached(R.id.videoPlayer);
        // When the player is full screen, back goes to player.exitFullScreen() and leaves the
        // activity open; otherwise the usual back handling runs.
        if (player != null && player.isFullScreen()) {
            NiceVideoPlayer currentPlayer = (NiceVideoPlayer) this.findViewCached(R.id.videoPlayer);
            if (currentPlayer != null) {
                currentPlayer.exitFullScreen();
            }
        } else {
            super.handleBackPressed();
        }

    }

    public static final class Companion {

        private Companion() {
        }

        /**
         * Does nothing when context is null. The keys title and VIDEO must match the ones
         * initViews reads.
         */
        public final void start(Context context, String title, String path) {
            if (context != null) {
                AnkoInternals.internalStartActivity(context, SimplePlayer.class, new Pair[]{TuplesKt.to("title", title), TuplesKt.to("VIDEO", path)});
            }

        }
    }
}
