package com.dalravik.edit.iseven.activity.video

import android.view.View
import android.widget.Toast
import android.widget.VideoView
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.ad.AdConfig
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.MediaScanner
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import premiere.audio.video.editing.R
import java.io.File

/**
 * Base of the video tools. Reads the video's path from the "Video" extra, gives the top bar a
 * back button and an export button that calls exportVideo(), and plays the video in the layout's
 * video_player when there is one. An export run through createExportSubscriber ends in
 * onExportSuccess or showErrorDialog.
 */
abstract class BaseFunctionActivity : AdActivity() {

    /** The video the screen was opened with; empty when none was given. */
    val videoPath: String by lazy { intent.getStringExtra(EXTRA_VIDEO) ?: "" }

    /** The videos a screen works on together (the splicing list); empty until a screen adds them. */
    val videoPaths: MutableList<String> = ArrayList()

    /**
     * Only the latest export is tracked. A new export or onDestroy disposes it.
     */
    private var exportSubscriber: RxFFmpegSubscriber? = null
    /**
     * Set only when the layout has a video_player. Screens that use loadVideo leave it null, so
     * onPause, onResume and onDestroy do nothing to it.
     */
    private var player: NiceVideoPlayer? = null
    /** True when onPause paused the player, so onResume plays it on. */
    private var pausedByScreen = false

    /**
     * Sets up the top bar (id topBar) and the video_player the layout holds. Screens that lay out
     * their own top bar or player call setupTopBar or loadVideo instead.
     */
    override fun initViews() {
        // Each lookup gives null when the layout lacks that id, so the top bar and the player are
        // both optional.
        findViewById<QMUITopBarLayout>(R.id.topBar)?.let { addTopBarButtons(it) }
        findViewById<NiceVideoPlayer>(R.id.video_player)?.let { setupPlayer(it) }
    }

    /** Titles the bar and gives it the back and export buttons. */
    protected fun setupTopBar(bar: QMUITopBarLayout, title: String) {
        bar.setTitle(title)
        addTopBarButtons(bar)
    }

    private fun addTopBarButtons(bar: QMUITopBarLayout) {
        bar.addLeftBackImageButton().setOnClickListener { finish() }
        // generateViewId gives the export button an id that does not clash with the layout's
        // resource ids.
        bar.addRightTextButton("导出", View.generateViewId()).setOnClickListener { exportVideo() }
    }

    /** Whether the screen was given a video file that exists. */
    protected fun isVideoValid(): Boolean = videoPath.isNotEmpty() && File(videoPath).exists()

    /** Whether the screen shows its banner ads. */
    protected fun isAdEnabled(): Boolean = !AdConfig.adsDisabled

    /**
     * Whether a video starts again by itself when it ends; screens that return false get
     * playNext() instead.
     */
    protected open fun isAutoPlayEnabled(): Boolean = true

    /** Runs each time the player has opened a video: its duration is known. */
    protected open fun initPlayer() {
    }

    /** Runs each time the player learns the video's width and height. */
    protected open fun readVideoSize() {
    }

    /** Runs when a video ends and isAutoPlayEnabled() is false. */
    protected open fun playNext() {
    }

    /** The export button's action. */
    abstract fun exportVideo()

    private fun setupPlayer(videoPlayer: NiceVideoPlayer) {
        player = videoPlayer
        // Each state change is passed on to the subclass hooks. Other states are ignored.
        videoPlayer.setController(object : NoneVideoPlayerController(this) {
            override fun onPlayStateChanged(playerState: Int) {
                when (playerState) {
                    NiceVideoPlayer.STATE_PREPARED -> initPlayer()
                    NiceVideoPlayer.STATE_SIZE_KNOWN -> readVideoSize()
                    // isAutoPlayEnabled is read when the video ends, so a screen can change its
                    // answer while the video plays.
                    NiceVideoPlayer.STATE_COMPLETED ->
                        if (isAutoPlayEnabled()) videoPlayer.restart() else playNext()
                }
            }
        })
        // Without a valid file the controller is still set, but the player gets no source and does
        // not start.
        if (isVideoValid()) {
            videoPlayer.setUp(videoPath, null)
            videoPlayer.start()
        }
    }

    /** Plays path in videoView; at its end it starts again, or playNext() runs (see isAutoPlayEnabled). */
    protected fun loadVideo(videoView: VideoView, path: String) {
        // The listener is set before the path, so it is in place for the first end.
        videoView.setOnCompletionListener {
            if (isAutoPlayEnabled()) videoView.start() else playNext()
        }
        videoView.setVideoPath(path)
    }

    /**
     * The subscriber for an export writing savePath: closes the loading dialog, then calls
     * onExportSuccess, or deletes what was written and calls showErrorDialog.
     */
    protected fun createExportSubscriber(savePath: String): RxFFmpegSubscriber {
        // Starting a new export disposes the previous subscriber first, so at most one export
        // reports back.
        exportSubscriber?.dispose()
        val subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                onExportSuccess(savePath)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
            }

            // A cancelled run deletes the partial output but, unlike onError, shows no dialog.
            override fun onCancel() {
                hideLoading()
                File(savePath).delete()
            }

            // delete() just returns false when nothing was written yet.
            override fun onError(message: String?) {
                hideLoading()
                File(savePath).delete()
                showErrorDialog(message)
            }
        }
        exportSubscriber = subscriber
        return subscriber
    }

    /** The export wrote savePath: it is added to the media store, the user told, the screen closed. */
    protected open fun onExportSuccess(savePath: String) {
        MediaScanner.scanFile(this, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    /** Tells the user the export failed, with FFmpeg's message when there is one. */
    protected open fun showErrorDialog(message: String?) {
        // The error may come after the user has left. Showing a dialog on a finishing or destroyed
        // activity can fail.
        if (isFinishing || isDestroyed) return
        // The dialog cannot be cancelled and does not close on an outside touch, so only the
        // button closes it.
        QMUIDialog.MessageDialogBuilder(this)
            .setMessage(if (message.isNullOrEmpty()) "导出失败，视频有误或格式不支持！" else message)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    override fun onPause() {
        super.onPause()
        player?.let {
            // A video that is buffering while playing counts as playing, so it is paused here too.
            if (it.isPlaying || it.isBufferingPlaying()) {
                it.pause()
                // Set only when this method paused the player, so onResume never starts a video
                // that was already stopped.
                pausedByScreen = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (pausedByScreen) {
            pausedByScreen = false
            player?.restart()
        }
    }

    override fun onDestroy() {
        // The export subscriber is disposed before the screen goes, so no further export callbacks
        // are wanted after this. The player is then released.
        exportSubscriber?.dispose()
        player?.release()
        super.onDestroy()
    }

    companion object {
        /** The extra holding the video's path. */
        const val EXTRA_VIDEO = "Video"
    }
}
