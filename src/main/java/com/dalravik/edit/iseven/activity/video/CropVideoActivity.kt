/*
 * Lets the user draw a crop rectangle over a playing video and exports a cropped copy of it. The
 * player's controller drives everything once the video size is known: it sizes the crop view and
 * the player frame to the video's shape, sets up the aspect-ratio list, and starts or stops the
 * play icon and the update loop. A strip of one-second thumbnails scrolls at 50 dp per second.
 * PlaybackHandler scrolls the strip to follow playback, and scrolling it by hand seeks the player.
 * exportVideo turns the crop window's edges into video-pixel values and passes them to
 * VideoEditor.
 */
package com.dalravik.edit.iseven.activity.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.R
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.MediaUtil
import com.dalravik.edit.iseven.view.MyHorizontalScrollView
import com.edmodo.cropper.CropImageView
import com.edmodo.cropper.b.AspectRatio
import com.edmodo.cropper.adapter.CropAdapter
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.quexin.pickmedialib.MediaScanner
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NiceVideoPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.NiceUtil

import d.InputVideo
import d.VideoEditor

import org.jetbrains.anko.startActivity

class CropVideoActivity : BaseFunctionActivity() {

    /**
     * Despite the names, the four crop values are in video pixels, not fractions. They are set
     * only in exportVideo and passed to InputVideo.crop in the order width, height, left, top.
     */
    private var cropWidthRatio = 0f
    private var cropHeightRatio = 0f
    private var cropLeft = 0f
    private var cropTop = 0f
    /**
     * This is true only when the strip's last scroll event was IDLE. While the user drags or
     * flings the strip, PlaybackHandler stops moving it, so auto-scroll and touch scrolling do not
     * fight.
     */
    private var syncScroll = true
    private var cropReady = false
    /**
     * These hold the source video's pixel size, taken from the player at STATE_SIZE_KNOWN. They
     * stay 0 until that state arrives.
     */
    private var videoWidth = 0
    private var videoHeight = 0
    /**
     * This remembers the last non-zero volume, so the voice button can restore it after a mute.
     */
    private var savedVolume = 0
    private var resumePosition = 0
    private val playbackHandler = PlaybackHandler()

    override fun getLayoutId(): Int = premiere.audio.video.editing.R.layout.activity_fun_crop

    override fun initViews() {
        setupTopBar(findViewById(R.id.top_bar), "视频裁剪")

        if (isAdEnabled()) {
            showBannerAd(findViewById(R.id.ad_container), findViewById(R.id.ad_container_extra))
        }

        // The controller is attached before setUpStart, so it is already in place when the player
        // starts reporting states.
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).run {
            setController(createPlayerController())
            setUpStart(videoPath)
        }

        // Buffering-while-playing counts as playing, so a tap during buffering pauses instead of
        // restarting.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isBufferingPlaying()) {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
            } else {
                findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).restart()
            }
        }

        setupVolumeButtons()

        setupTimeline()
    }

    /**
     * Each player state is mapped to UI work here. PREPARED starts the controller's progress
     * timer, which calls updateProgress. Playing states start the scroll loop, and pause, error
     * and completion stop it.
     */
    private fun createPlayerController(): NoneVideoPlayerController {
        return object : NoneVideoPlayerController(this) {
            override fun onPlayStateChanged(playerState: Int) {
                when (playerState) {
                    NiceVideoPlayer.STATE_PREPARED -> {
                        startUpdateProgressTimer()
                    }
                    NiceVideoPlayer.STATE_PLAYING, NiceVideoPlayer.STATE_BUFFERING_PLAYING -> {
                        this@CropVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(premiere.audio.video.editing.R.mipmap.ic_pause)
                        // Any pending update is removed before a new one is queued, so only one
                        // update loop runs even if both playing states arrive.
                        playbackHandler.removeMessages(0)
                        playbackHandler.sendUpdate()
                    }
                    // Removing the queued message ends the PlaybackHandler loop at once, even
                    // though the loop would also stop on its next check.
                    NiceVideoPlayer.STATE_PAUSED, NiceVideoPlayer.STATE_BUFFERING_PAUSED -> {
                        this@CropVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play)
                        playbackHandler.removeMessages(0)
                    }
                    // Error and completion also stop the progress timer, so the time text stays at
                    // its last value.
                    NiceVideoPlayer.STATE_ERROR, NiceVideoPlayer.STATE_COMPLETED -> {
                        this@CropVideoActivity.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play)
                        playbackHandler.removeMessages(0)
                        cancelUpdateProgressTimer()
                    }
                    // Everything from here needs the real video size, so the crop view, the player
                    // frame and the aspect list are only set up once this state arrives.
                    NiceVideoPlayer.STATE_SIZE_KNOWN -> {
                        val wrapper = this@CropVideoActivity.findViewById<FrameLayout>(R.id.fl_beautify)
                        val layoutParams = wrapper.layoutParams
                        // The aspect ratio is read from the player once it knows the size. The
                        // crop view is then resized to fit inside its current bounds at that
                        // ratio.
                        val videoRatio =
                            this@CropVideoActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoWidth.toFloat() / this@CropVideoActivity.findViewById<NiceVideoFilterPlayer>(
                                R.id.video_filter_player).videoHeight
                        videoWidth = this@CropVideoActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoWidth
                        videoHeight = this@CropVideoActivity.findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).videoHeight
                        this@CropVideoActivity.findViewById<CropImageView>(R.id.crop_view).run {
                            val cropLp = this.layoutParams
                            val containerRatio = width.toFloat() / height
                            // A wider video fills the width and shrinks the height; a taller one
                            // fills the height. For example, a 1920×1080 video (ratio about 1.78)
                            // in a 1000×1000 view gives 1000×562.
                            if (videoRatio > containerRatio) {
                                cropLp.width = width
                                layoutParams.width = width
                                cropLp.height = (width / videoRatio).toInt()
                                layoutParams.height = (width / videoRatio).toInt()
                            } else {
                                cropLp.width = (height * videoRatio).toInt()
                                cropLp.height = height
                                layoutParams.width = (height * videoRatio).toInt()
                                layoutParams.height = height
                            }
                            this.layoutParams = cropLp
                            // A blank bitmap the size of the fitted area gives the crop view an
                            // image to lay its window over. The crop view is transparent to the
                            // video underneath.
                            setImageBitmap(Bitmap.createBitmap(
                                layoutParams.width,
                                layoutParams.height,
                                Bitmap.Config.ARGB_8888
                            ))
                        }
                        cropReady = true

                        // The same fit is worked out again against the frame's own size, and it
                        // overwrites the width and height just written into layoutParams. The
                        // frame's final size therefore follows its own bounds, not the crop
                        // view's.
                        val framePlayer = this@CropVideoActivity.findViewById<FrameLayout>(R.id.fl_beautify)
                        val frameRatio = framePlayer.width.toFloat() / framePlayer.height
                        if (videoRatio > frameRatio) {
                            layoutParams.width = framePlayer.width
                            layoutParams.height = (framePlayer.width / videoRatio).toInt()
                        } else {
                            layoutParams.width = (videoRatio * framePlayer.height).toInt()
                            layoutParams.height = framePlayer.height
                        }
                        framePlayer.layoutParams = layoutParams

                        this@CropVideoActivity.findViewById<RecyclerView>(R.id.recycler_crop).run {
                            layoutManager = LinearLayoutManager(
                                this@CropVideoActivity.activity, LinearLayoutManager.HORIZONTAL, false)
                            val cropAdapter = CropAdapter()
                            cropAdapter.setNormalColor(Color.WHITE)
                            cropAdapter.setSelectedColor(ContextCompat.getColor(this@CropVideoActivity.activity,
                                premiere.audio.video.editing.R.color.colorPrimary))
                            cropAdapter.setOnItemClickListener(object : CropAdapter.OnItemClickListener {
                                // A fixed ratio locks the crop window to that shape. A free entry
                                // only turns the lock off and keeps the last ratio values.
                                override fun onItemClick(aspectRatio: AspectRatio) {
                                    this@CropVideoActivity.findViewById<CropImageView>(R.id.crop_view).run {
                                        setFixedAspectRatio(aspectRatio.isFixed())
                                        if (aspectRatio.isFixed()) {
                                            setAspectRatio(aspectRatio.getWidth(), aspectRatio.getHeight())
                                        }
                                    }
                                }
                            })
                            adapter = cropAdapter
                        }
                    }
                }
            }

            /**
             * This is called by the controller's progress timer, started at PREPARED. It shows
             * position/duration.
             */
            override fun updateProgress() {
                this@CropVideoActivity.findViewById<TextView>(R.id.tv_time).text =
                    NiceUtil.formatTime(niceVideoPlayer.currentPosition) + "/" + NiceUtil.formatTime(
                        niceVideoPlayer.duration)
            }
        }
    }

    private fun setupTimeline() {
        findViewById<MyHorizontalScrollView>(R.id.hsv_beautify_frame).setScrollViewListener(
            object : MyHorizontalScrollView.ScrollViewListener {
                override fun onScrollChanged(
                    scrollType: MyHorizontalScrollView.ScrollType?,
                    scrollX: Int,
                ) {
                    // The strip maps 50 dp to one second. Only when scrolling settles (IDLE) is
                    // the scroll offset turned into milliseconds and the player seeked there. Any
                    // other scroll type turns syncScroll off until the next IDLE.
                    syncScroll = when (scrollType) {
                        MyHorizontalScrollView.ScrollType.IDLE -> {
                            // For example, if 50 dp is 150 px, scrollX 300 gives 300/150×1000 =
                            // 2000 ms.
                            val currentPosition =
                                (scrollX * 1.0 / QMUIDisplayHelper.dp2px(this@CropVideoActivity, 50) * 1000).toLong()
                            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).seekTo(currentPosition)
                            findViewById<TextView>(R.id.tv_time).text =
                                NiceUtil.formatTime(
                                    currentPosition) + "/" + NiceUtil.formatTime(
                                    findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).duration)
                            true
                        }
                        else -> {
                            false
                        }
                    }
                }
            })

        // End padding of half the screen width lets the strip scroll far enough for its last
        // frame to reach the playhead position.
        findViewById<LinearLayout>(R.id.ll_beautify_frame).setPadding(0, 0, QMUIDisplayHelper.getScreenWidth(this) / 2, 0)
        // Each extracted frame is posted to the strip's UI thread, so addThumbnail changes views
        // only there. Frames are appended in the order they arrive.
        MediaUtil.instance.extractFrames(videoPath) { bitmap ->
            findViewById<LinearLayout>(R.id.ll_beautify_frame).post { addThumbnail(bitmap) }
        }
    }

    /**
     * This inflates one thumbnail item without attaching it, fills it, then appends it to the
     * strip.
     */
    private fun addThumbnail(bitmap: Bitmap) {
        val inflater = LayoutInflater.from(this)
        val frameStrip = findViewById<LinearLayout>(R.id.ll_beautify_frame)
        val thumbnail = inflater.inflate(premiere.audio.video.editing.R.layout.item_baeutify, frameStrip, false)
        // The label is the count after adding, in seconds: the first thumbnail reads 1 s, the
        // second 2 s, and so on, matching the 50 dp-per-second scale.
        thumbnail.run {
            findViewById<ImageView>(R.id.iv_item).setImageBitmap(bitmap)
            findViewById<TextView>(R.id.tv_item).text =
                MediaScanner.formatTime((frameStrip.childCount + 1) * 1000L)
        }
        frameStrip.addView(thumbnail)
    }

    /**
     * Playback is paused first, so the PAUSED state stops the scroll loop while the export runs
     * under the loading dialog.
     */
    override fun exportVideo() {
        if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(
                R.id.video_filter_player).isBufferingPlaying()) {
            findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
        }

        showLoading("正在导出")

        // Each crop-window edge is scaled by video size over crop-view size. For example, with a
        // 540 px wide view and a 1080 px video, a left edge at 100 gives cropLeft 200.
        cropLeft =
            (com.edmodo.cropper.cropwindow.edge.Edge.LEFT.getCoordinate() * videoWidth) / findViewById<CropImageView>(R.id.crop_view).width
        cropTop =
            (com.edmodo.cropper.cropwindow.edge.Edge.TOP.getCoordinate() * videoHeight) / findViewById<CropImageView>(R.id.crop_view).height
        // Width and height are the scaled right and bottom edges minus the scaled left and top.
        // For example, a right edge of 400 scales to 800, and 800 − 200 gives a width of 600.
        cropWidthRatio =
            (com.edmodo.cropper.cropwindow.edge.Edge.RIGHT.getCoordinate() * videoWidth) / findViewById<CropImageView>(R.id.crop_view).width - cropLeft
        cropHeightRatio =
            (com.edmodo.cropper.cropwindow.edge.Edge.BOTTOM.getCoordinate() * videoHeight) / findViewById<CropImageView>(R.id.crop_view).height - cropTop

        // The output goes in the app's movies directory with a timestamped name, keeping the
        // source file's extension.
        val outPath = App.getInstance().moviesDir + "/video_" + FileNameUtil.timeStamp() + videoPath.substring(
            videoPath.lastIndexOf("."))
        // The crop is recorded on the InputVideo before exec. The subscriber from
        // createExportSubscriber receives outPath for handling the result.
        InputVideo(videoPath).run {
            crop(cropWidthRatio, cropHeightRatio, cropLeft, cropTop)
            VideoEditor.exec(this, VideoEditor.OutputOption(outPath), createExportSubscriber(outPath))
        }
    }

    /**
     * The starting volume picks which button is highlighted. If the player starts at 0, the volume
     * to restore is half the maximum, so the voice button still makes the video audible.
     */
    private fun setupVolumeButtons() {
        val primaryColor = ContextCompat.getColor(this, premiere.audio.video.editing.R.color.colorPrimary)
        val initVol = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).volume
        if (initVol == 0) {
            savedVolume = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).getMaxVolume() / 2
            applyVolumeIcon(findViewById(R.id.qtv_mute), premiere.audio.video.editing.R.mipmap.ic_beautify_mute, primaryColor)
        } else {
            savedVolume = initVol
            applyVolumeIcon(findViewById(R.id.qtv_voice), premiere.audio.video.editing.R.mipmap.ic_beautify_voice, primaryColor)
        }

        // Muting only acts when there is sound. The current volume is saved first so the voice
        // button can bring it back.
        findViewById<QMUIAlphaTextView>(R.id.qtv_mute).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val vol = findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).getVolume()
                if (vol != 0) {
                    savedVolume = vol
                    findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).setVolume(0)
                    applyVolumeIcon(findViewById(R.id.qtv_mute), premiere.audio.video.editing.R.mipmap.ic_beautify_mute, primaryColor)
                    applyVolumeIcon(findViewById(R.id.qtv_voice), premiere.audio.video.editing.R.mipmap.ic_beautify_voice, Color.WHITE)
                }
            }
        })

        // This restores savedVolume and swaps the highlight, but only when the volume differs from
        // it, so repeated taps do nothing.
        findViewById<QMUIAlphaTextView>(R.id.qtv_voice).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).getVolume() != savedVolume) {
                    findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).setVolume(savedVolume)
                    applyVolumeIcon(findViewById(R.id.qtv_mute), premiere.audio.video.editing.R.mipmap.ic_beautify_mute, Color.WHITE)
                    applyVolumeIcon(findViewById(R.id.qtv_voice),
                        premiere.audio.video.editing.R.mipmap.ic_beautify_voice,
                        primaryColor)
                }
            }
        })
    }

    /**
     * This shows the icon above the text, with both the icon and the text in the given color.
     */
    private fun applyVolumeIcon(target: TextView, resId: Int, color: Int) {
        val icon = ContextCompat.getDrawable(this, resId)?.apply {
            // setCompoundDrawables draws a drawable at its own bounds, so the bounds must be set
            // here. Without them the icon would not show.
            setBounds(0, 0, minimumWidth, minimumHeight)
            setTint(color)
        }
        target.setCompoundDrawables(null, icon, null, null)
        target.setTextColor(color)
    }

    /**
     * Pausing the player here also stops the scroll loop through the controller's PAUSED handling.
     */
    override fun onPause() {
        super.onPause()
        findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).pause()
    }

    override fun onResume() {
        super.onResume()
        if (!findViewById<VideoView>(R.id.video_view).isPlaying) {
            findViewById<VideoView>(R.id.video_view).seekTo(resumePosition)
            findViewById<VideoView>(R.id.video_view).start()
        }
    }

    companion object {
        /**
         * A null context does nothing. The path travels as the "Video" extra.
         */
        fun launch(ctx: Context?, path: String) {
            ctx?.startActivity<CropVideoActivity>(EXTRA_VIDEO to path)
        }
    }

    /**
     * This handler runs on the main looper, because it touches views. It re-queues itself every 50 ms
     * only while the player reports playing or buffering while playing (n()), so the loop stops on its
     * own when playback stops.
     */
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {
        /**
         * Message 0 is the only message this handler uses. The controller's removeMessages(0)
         * calls cancel it.
         */
        fun sendUpdate() {
            sendEmptyMessage(0)
        }

        override fun handleMessage(msg: Message) {
            // Position is turned back into strip pixels at 50 dp per second. For example, 2000 ms
            // with 50 dp = 150 px scrolls to 300.
            if (syncScroll) {
                findViewById<MyHorizontalScrollView>(R.id.hsv_beautify_frame).smoothScrollTo(
                    (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).currentPosition / 1000.0 * QMUIDisplayHelper.dp2px(
                        mContext, 50)).toInt(), 0)
            }
            // The next tick is queued only while playback continues, so at most one message is
            // pending per loop.
            if (findViewById<NiceVideoFilterPlayer>(R.id.video_filter_player).isPlaying || findViewById<NiceVideoFilterPlayer>(
                    R.id.video_filter_player).isBufferingPlaying()) {
                sendEmptyMessageDelayed(0, 50)
            }
        }
    }
}
