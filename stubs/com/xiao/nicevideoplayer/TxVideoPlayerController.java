// Stand-in for TxVideoPlayerController (com.xiao.nicevideoplayer, not served): the player's
// visible controller, views built in code: title on top, status text in the middle (loading,
// buffering, error with retry, replay), and at the bottom play/pause, position, seek bar,
// duration and a full-screen toggle.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Shows the title, a center status line and a bottom bar with play/pause, position, seek bar,
 * duration and a full-screen toggle, all built in code. onPlayStateChanged swaps the status text
 * and play icon, starts the progress timer on PREPARED and stops it on COMPLETED, ERROR and IDLE.
 * Tapping the status line calls restart, and a seek is sent only when the drag ends. Unlike the
 * library's controller, this stub has no cover image view and no touch gestures for seeking,
 * volume or brightness.
 */
public class TxVideoPlayerController extends NiceVideoPlayerController {
    private final TextView titleView;
    private final TextView statusView;
    private final ImageButton playButton;
    private final TextView positionView;
    private final SeekBar seekBar;
    private final TextView durationView;
    private final Button fullScreenButton;
    private boolean dragging;

    public TxVideoPlayerController(Context context) {
        super(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setPadding(pad, pad, pad, pad);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        statusView = new TextView(context);
        statusView.setTextColor(Color.WHITE);
        statusView.setPadding(pad, pad, pad, pad);
        statusView.setVisibility(GONE);
        statusView.setOnClickListener(v -> {
            if (niceVideoPlayer != null) niceVideoPlayer.restart();
        });
        addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setBackgroundColor(0x80000000);
        playButton = new ImageButton(context);
        playButton.setBackground(null);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(v -> togglePlay());
        bottom.addView(playButton);
        positionView = newTimeView(context, pad);
        bottom.addView(positionView);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) positionView.setText(NiceUtil.formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (niceVideoPlayer != null) niceVideoPlayer.seekTo(bar.getProgress());
            }
        });
        bottom.addView(seekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        durationView = newTimeView(context, pad);
        bottom.addView(durationView);
        fullScreenButton = new Button(context);
        fullScreenButton.setText("全屏");
        fullScreenButton.setOnClickListener(v -> toggleFullScreen());
        bottom.addView(fullScreenButton);
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        showProgress(0, 0);
    }

    private static TextView newTimeView(Context context, int pad) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(pad, 0, pad, 0);
        return view;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    protected void onPlayStateChanged(int playerState) {
        switch (playerState) {
            case NiceVideoPlayer.STATE_PREPARING:
                showStatus("正在加载…");
                break;
            case NiceVideoPlayer.STATE_PREPARED:
                showStatus(null);
                startUpdateProgressTimer();
                break;
            case NiceVideoPlayer.STATE_PLAYING:
                showStatus(null);
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                break;
            case NiceVideoPlayer.STATE_PAUSED:
                playButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            case NiceVideoPlayer.STATE_BUFFERING_PLAYING:
                showStatus("正在缓冲…");
                playButton.setImageResource(android.R.drawable.ic_media_pause);
                break;
            case NiceVideoPlayer.STATE_BUFFERING_PAUSED:
                showStatus("正在缓冲…");
                playButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            case NiceVideoPlayer.STATE_COMPLETED:
                cancelUpdateProgressTimer();
                updateProgress();
                showStatus("重新播放");
                playButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            case NiceVideoPlayer.STATE_ERROR:
                cancelUpdateProgressTimer();
                showStatus("播放失败，点击重试");
                playButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            case NiceVideoPlayer.STATE_IDLE:
                cancelUpdateProgressTimer();
                showStatus(null);
                showProgress(0, 0);
                playButton.setImageResource(android.R.drawable.ic_media_play);
                break;
            default:
                break;
        }
    }

    @Override
    protected void updateProgress() {
        if (niceVideoPlayer != null) showProgress(niceVideoPlayer.getCurrentPosition(), niceVideoPlayer.getDuration());
    }

    private void showProgress(long position, long duration) {
        seekBar.setMax((int) duration);
        if (!dragging) {
            seekBar.setProgress((int) position);
            positionView.setText(NiceUtil.formatTime(position));
        }
        durationView.setText(NiceUtil.formatTime(duration));
    }

    private void showStatus(String text) {
        statusView.setText(text);
        statusView.setVisibility(text == null ? GONE : VISIBLE);
    }

    private void togglePlay() {
        if (niceVideoPlayer == null) return;
        if (niceVideoPlayer.isPlaying() || niceVideoPlayer.isBufferingPlaying()) {
            niceVideoPlayer.pause();
        } else {
            niceVideoPlayer.start();
        }
    }

    /** Moving in or out of full screen re-attaches the controller with its player. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fullScreenButton.setText(niceVideoPlayer != null && niceVideoPlayer.isFullScreen() ? "退出全屏" : "全屏");
    }

    private void toggleFullScreen() {
        if (niceVideoPlayer == null) return;
        if (niceVideoPlayer.isFullScreen()) {
            niceVideoPlayer.exitFullScreen();
        } else {
            niceVideoPlayer.enterFullScreen();
        }
    }
}
