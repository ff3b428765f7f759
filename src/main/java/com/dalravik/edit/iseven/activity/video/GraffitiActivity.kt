/*
 * Lets the user draw on a graffiti view laid over a playing video, then burns the drawing into a
 * new MP4 with FFmpeg's overlay filter. On the first prepare of the VideoView, the drawing view is
 * resized to the video's aspect ratio inside its own bounds, and the video's pixel size is kept
 * for export. savedPosition carries the playback position across the play button, onPause and
 * onResume. Any start from a stopped state seeks to that position first. initBrushControls
 * connects the color list, the rubber button and the seek bar to the drawing view. exportVideo
 * scales the drawing to the video's pixel size on a worker thread, saves it as an image and then
 * starts the ffmpeg command on the UI thread.
 */
package com.dalravik.edit.iseven.activity.video

import Jni.MediaInfo
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaPlayer
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.adapter.GraffitiColorAdapter
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.ImageFileUtil
import ffmpeg.FFmpegCommand
import kotlinx.android.synthetic.main.activity_fun_graffiti.*
import org.jetbrains.anko.startActivity
import premiere.audio.video.editing.R
import kotlin.concurrent.thread

class GraffitiActivity : BaseFunctionActivity() {

    private var savedPosition = 0
    /**
     * Video pixel size from the first prepare; exportVideo scales the drawing up or down to it.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * Makes the layout sizing in the prepared listener run only once, even if the video is
     * prepared again.
     */
    private var sizeInitialized = false

    private fun initBrushControls() {
        val adapter = GraffitiColorAdapter()
        // The color is applied only when selectPosition returns true for the tapped item.
        adapter.setOnItemClickListener { _, _, i ->
            if (adapter.selectPosition(i)) {
                graffiti_view.setColor(adapter.getItem(i))
            }
        }
        recycler_graffiti.setLayoutManager(LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false))
        (recycler_graffiti.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        recycler_graffiti.setAdapter(adapter)
        ib_graffiti_rubber.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ib_graffiti_rubber.setSelected(!ib_graffiti_rubber.isSelected())
                graffiti_view.setEraser(ib_graffiti_rubber.isSelected())
                // The seek bar is offset by 5 from the real width, so a width of 12 shows as
                // progress 7 and the label reads 12 again. Toggling the mode loads the width of
                // the newly active tool.
                seek_bar_graffiti.setProgress((if (ib_graffiti_rubber.isSelected()) graffiti_view.getEraserWidth().toInt() else graffiti_view.getGraffitiWidth().toInt()) - 5)
                ib_graffiti_rubber.setImageResource(if (ib_graffiti_rubber.isSelected()) R.mipmap.ic_graffiti_rubber_select else R.mipmap.ic_graffiti_rubber)
            }
        })
        seek_bar_graffiti.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only the label follows the drag; the width is applied when tracking stops.
                tv_graffiti_size.text = "粗细：" + (progress + 5)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (graffiti_view.isEraser()) {
                    graffiti_view.setEraserWidth(seek_bar_graffiti.getProgress() + 5f)
                } else {
                    graffiti_view.setGraffitiWidth(seek_bar_graffiti.getProgress() + 5f)
                }
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_graffiti
    }

    /**
     * Player, ads and brush controls are set up only when isVideoValid accepts the video.
     */
    override fun initViews() {
        setupTopBar(topBar, "视频涂鸦")
        if (isVideoValid()) {
            initVideoPlayer()
            showBannerAd(fl_container1, fl_container2)
        }
    }

    private fun initVideoPlayer() {
        video_view.setOnPreparedListener { mp: MediaPlayer ->
            //准备好监听
            if (!video_view.isPlaying) {
                video_view.seekTo(savedPosition)
                video_view.start()

            }
            // Later prepares only resume playback and leave the sized layout alone.
            if (sizeInitialized) return@setOnPreparedListener
            videoWidth = mp.getVideoWidth()
            videoHeight = mp.getVideoHeight()
            val params = graffiti_view.getLayoutParams()
            // The fit follows the wider ratio. A 1920x1080 video in a 1080x1920 view has ratio
            // 1.78 against 0.56, so the view becomes 1080 wide and 1080/1.78 ≈ 607 high. A
            // 720x1280 video in a 1080x600 view has 0.56 against 1.8, so the view becomes 0.56*600
            // ≈ 337 wide and 600 high.
            params.width = if (videoWidth.toFloat() / videoHeight > graffiti_view.getWidth().toFloat() / graffiti_view.getHeight()) graffiti_view.getWidth() else (videoWidth.toFloat() / videoHeight * graffiti_view.getHeight()).toInt()
            params.height = if (videoWidth.toFloat() / videoHeight > graffiti_view.getWidth().toFloat() / graffiti_view.getHeight()) (graffiti_view.getWidth() / (videoWidth.toFloat() / videoHeight)).toInt() else graffiti_view.getHeight()
            graffiti_view.setLayoutParams(params)
            // The drawing surface gets the same size as the resized view, so the stroke bitmap
            // matches what is shown.
            graffiti_view.setGraffitiSize(params.width, params.height)
            sizeInitialized = true
        }
        loadVideo(video_view, videoPath)

        ib_play.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!video_view.isPlaying) {
                    video_view.seekTo(savedPosition)
                    video_view.start()
                    ib_play.setImageResource(R.mipmap.ic_pause)
                } else {
                    // The position is saved before pausing, so the next play resumes from it.
                    savedPosition = video_view.getCurrentPosition()
                    video_view.pause()
                    ib_play.setImageResource(R.mipmap.ic_play)
                }
            }
        })
        //初始化画笔
        initBrushControls()
    }

    override fun exportVideo() {
        // Nothing is exported when the drawing view reports no paint.
        if (!graffiti_view.isPaint()) {
            showNormalTip(topBar, "未添加涂鸦，无需保存")
            return
        }
        if (video_view.isPlaying) {
            video_view.pause()
        }
        showLoading("正在导出")
        // Scaling and saving the bitmap run off the UI thread, and only the ffmpeg call is posted
        // back to it.
        thread {
            val paintBit = graffiti_view.getPaintBit()
            val matrix = Matrix()
            // Per-axis factors map the on-screen drawing to video pixels. A 1080x607 drawing on a
            // 1920x1080 video scales by about 1.78 each way, so the overlay covers the whole
            // frame.
            matrix.postScale(videoWidth * 1f / paintBit.width, videoHeight * 1f / paintBit.height)
            val saveBitMap = Bitmap.createBitmap(
                paintBit,
                0,
                0,
                paintBit.width,
                paintBit.height,
                matrix,
                true
            )
            val imgPath = ImageFileUtil.saveBitmap(this, saveBitMap, App.getInstance().tempDir)
            val moviesDir = App.getInstance().moviesDir
            val currentMills = FileNameUtil.timeStamp()
            val savePath = "$moviesDir/video_$currentMills.mp4"
            // The overlay filter draws the second input, the saved image, over the first, the
            // video, at its default top-left position. The output is always .mp4, whatever the
            // source extension.
            val cmd = arrayOf("-i", videoPath, "-i", imgPath, "-filter_complex", "overlay", savePath)
            runOnUiThread {
                FFmpegCommand.execute(cmd, MediaInfo.getDuration(videoPath), createExportSubscriber(savePath))
            }
        }
    }

    /**
     * The position is saved before pausing so that onResume can continue from the same frame.
     */
    override fun onPause() {
        if (video_view.isPlaying) {
            savedPosition = video_view.getCurrentPosition()
            video_view.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resuming restarts playback from savedPosition and sets the pause icon to match.
        if (!video_view.isPlaying) {
            video_view.seekTo(savedPosition)
            video_view.start()
            ib_play.setImageResource(R.mipmap.ic_pause)
        }
    }

    companion object {
        /**
         * Annotated so that Java callers can invoke GraffitiActivity.start directly.
         */
        @JvmStatic
        fun start(context: Context, path: String) {
            context.startActivity<GraffitiActivity>(EXTRA_VIDEO to path)
        }
    }
}
