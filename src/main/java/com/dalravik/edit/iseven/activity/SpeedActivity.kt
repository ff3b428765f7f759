/*
 * Lets the user play one audio file, pick a clip range on a crop view, and export that clip with a
 * changed speed and/or pitch through FFmpeg. A MediaPlayer plays the file, and a 50 ms executor
 * timer posts messages to a main-thread handler that moves the seek bar and keeps playback inside
 * [clipStart, clipEnd]. Saving checks the choices, asks for permission and shows an ad; onAdClosed
 * then starts the export. A pitch change runs exportTone first, which writes to a temp file and
 * hands it to exportSpeed when a speed is also chosen; a speed change alone runs exportSpeed
 * directly on the source.
 */
package com.dalravik.edit.iseven.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.R.id
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.PermissionHelper
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.entity.PageEvent
import com.dalravik.edit.iseven.entity.UpdateDataEvent
import com.dalravik.edit.iseven.view.CropView
import com.dalravik.edit.iseven.view.ImageLayout
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaScanner
import com.quexin.pickmedialib.PickerMediaContract
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import premiere.audio.video.editing.R

@SuppressLint("SetTextI18n")
class SpeedActivity : AdActivity(), CropView.Listener, ImageLayout.OnItemClickListener {
    /**
     * Null until the first startTimer, because stopTimer's finally block is what creates each
     * pool.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private val player = MediaPlayer()
    private lateinit var mediaModel: MediaModel
    /**
     * True while a timer task is scheduled; startTimer and stopTimer use it to avoid double starts
     * and double stops.
     */
    private var isTiming = false
    /**
     * Set while the user drags the seek bar, so timer ticks don't move the thumb under their
     * finger.
     */
    private var seekBarDragging = false
    /**
     * Timer ticks come from a pool thread; this handler runs them on the main looper so they can
     * touch views and the player.
     */
    private val handler: Handler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seekBarDragging) return
            val position = player.currentPosition
            // For example, with clipEnd 8000 and position 8020, the else branch runs and playback
            // rewinds.
            if (player.isPlaying && position < clipEnd) {
                findViewById<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(position)}"
                // The bar is relative to the clip: position 5000 with clipStart 2000 shows
                // progress 3000.
                findViewById<SeekBar>(id.sb_music).progress = position - clipStart
            } else {
                // Reaching clipEnd or the end of the file rewinds to clipStart, resets the UI and
                // stops the timer, so playback stays inside the selected clip.
                if (player.isPlaying) player.pause()
                player.seekTo(clipStart)
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_play)
                findViewById<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(clipStart)}"
                findViewById<SeekBar>(id.sb_music).progress = 0
                stopTimer(false)
            }
        }
    }
    /**
     * Clip bounds in milliseconds of the source file; the crop view sets them through
     * onUpdateTime.
     */
    private var clipStart = 0
    private var clipEnd = 0

    /**
     * Entries are read by speedIndex. Index 0 means no speed change, and the 0 is never passed to
     * atempo by the save path. toString yields the label and the atempo argument, such as "0.5".
     */
    private val speedList = arrayListOf<Any>(0, 0.5f, 0.75f, 1.5f, 2f)
    private var speedIndex = 0
    /**
     * Semitone shift; the buttons keep it within -10..10, and 0 means no pitch change.
     */
    private var toneIndex = 0

    private var subscriber: RxFFmpegSubscriber? = null

    /**
     * Lets the prepared listener reset the UI and clip only once per loaded file; picking a new
     * file clears it.
     */
    private var hasPrepared = false

    /**
     * Position saved in onPause and restored in onResume.
     */
    private var lastPosition = 0

    override fun getLayoutId() = R.layout.activity_speed

    override fun initViews() {
        findViewById<QMUITopBarLayout>(id.topBar).setTitle("变速")
        findViewById<QMUITopBarLayout>(id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        val viewGroup = findViewById<View>(android.R.id.content)
        if (viewGroup is ViewGroup && viewGroup.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout =
                (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as SwipeBackLayout
            swipeBackLayout.setEnableSwipeBack(false)
        }

        // The file to edit comes from the "Model" extra that start() puts in; without it the
        // screen closes.
        mediaModel = intent.getParcelableExtra("Model") ?: let {
            finish()
            return
        }

        initMusicPlayer()
        initClip()

        findViewById<CropView>(id.crop_view).post {
            findViewById<CropView>(id.crop_view).refreshView()
        }

        showBannerAd(findViewById(id.bannerView), findViewById(R.id.bannerView2))
    }

    override fun onAdClosed() {
        super.onAdClosed()

        // The export is queued on the main thread. A pitch change goes through exportTone, which
        // may chain into a speed pass. Under the save checks, toneIndex 0 means speedIndex is
        // nonzero.
        findViewById<QMUITopBarLayout>(id.topBar).post {
            if (toneIndex != 0) {
                exportTone()
            } else {
                exportSpeed(null)
            }
        }
    }

    /**
     * 初始化音乐及播放相关
     * */
    private fun initMusicPlayer() {
        player.apply {
            // reset() lets the same player be reused when another file is picked.
            reset()
            setDataSource(mediaModel.path)
            isLooping = false
            prepare()
            setOnPreparedListener {
                if (!hasPrepared) {
                    val timeFormat = MediaScanner.formatTime(duration)
                    findViewById<TextView>(id.tv_crop).text = "已选：${timeFormat}"
                    findViewById<TextView>(id.tv_play).text = "播放：00:00:00"
                    findViewById<TextView>(id.tv_all).text = "全部：${timeFormat}"
                    findViewById<TextView>(id.tv_time1).text = "00:00:00"
                    findViewById<TextView>(id.tv_time2).text = timeFormat
                    findViewById<SeekBar>(id.sb_music).max = duration
                    findViewById<SeekBar>(id.sb_music).progress = 0
                    // The crop view spans the whole duration and reports range changes back
                    // through onUpdateTime.
                    findViewById<CropView>(id.crop_view).setListener(this.duration, this@SpeedActivity)
                    clipStart = 0
                    clipEnd = this.duration

                    hasPrepared = true
                }
            }
            // At the end of the file only the icon changes; the timer tick handles the rewind.
            setOnCompletionListener {
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_play)
            }
        }
        findViewById<TextView>(id.tv_title).text = mediaModel.name
        findViewById<QMUIAlphaImageButton>(id.qib_play).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_play)
                player.pause()
                // The timer stops with playback, so a pause keeps its place.
                stopTimer(false)
            } else {
                findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_pause)
                player.start()
                startTimer()
            }
        }
        findViewById<SeekBar>(id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // The label shows time within the clip, because progress is relative to
                    // clipStart.
                    findViewById<TextView>(id.tv_time1).text = MediaScanner.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    seekBarDragging = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekBarDragging = false
                    // Converts the relative bar value back to a file position: clipStart 2000 plus
                    // progress 1500 seeks to 3500.
                    player.seekTo(clipStart + findViewById<SeekBar>(id.sb_music).progress)
                }
            })

        findViewById<QMUIAlphaTextView>(id.qtv_save).setOnClickListener {
            // The same checks are used in onImageClick3: at least one change is needed, and the
            // clip must be at least 1000 ms long.
            if (toneIndex == 0 && speedIndex == 0) {
                showNormalTip(findViewById(id.topBar), "未改变，无需保存")
                return@setOnClickListener
            }
            if (clipEnd - clipStart < 1000) {
                showNormalTip(findViewById(id.topBar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    showAd()
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    /**
     * Runs only while not timing; the first start relies on stopTimer to create the executor.
     */
    private fun startTimer() {
        if (!isTiming) {
            isTiming = true
            // startTimer has just set isTiming, so this call always runs: it shuts down any
            // previous executor and, because isDestroy is false, creates a fresh one in its
            // finally block. isTiming is then set again, so a later stop shuts this one down.
            stopTimer(false)
            isTiming = true
            // Ticks every 50 ms starting now; each tick only posts message 0, and handleMessage
            // does the work.
            executor!!.scheduleAtFixedRate({
                handler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing unless a timer is running. Passing true (onDestroy) leaves executor null;
     * passing false leaves a fresh, idle pool.
     */
    private fun stopTimer(isDestroy: Boolean) {
        if (isTiming) {
            isTiming = false
            // Drops ticks that are already queued, so none run after the stop.
            handler.removeMessages(0)
            try {
                executor?.let {
                    it.shutdown()
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // 非销毁时重建线程池，供下次计时使用
                if (!isDestroy) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * 变速、变调按钮及选择音频初始化
     * */
    private fun initClip() {
        // android:enabled in the layout is not read by an ImageButton, so the first index is set
        // disabled here.
        findViewById<QMUIAlphaImageButton>(id.qib_reduce_speed).isEnabled = false
        // Both speed buttons move speedIndex within 0..speedList.size-1. Each disables itself at
        // its end of the range and enables the opposite button.
        findViewById<QMUIAlphaImageButton>(id.qib_reduce_speed).setOnClickListener {
            speedIndex -= 1
            findViewById<TextView>(id.tv_speed_v).text = speedList[speedIndex].toString()
            findViewById<QMUIAlphaImageButton>(id.qib_add_speed).isEnabled = true
            if (speedIndex == 0) {
                findViewById<QMUIAlphaImageButton>(id.qib_reduce_speed).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(id.qib_add_speed).setOnClickListener {
            speedIndex += 1
            findViewById<TextView>(id.tv_speed_v).text = speedList[speedIndex].toString()
            findViewById<QMUIAlphaImageButton>(id.qib_reduce_speed).isEnabled = true
            if (speedIndex == speedList.size - 1) {
                findViewById<QMUIAlphaImageButton>(id.qib_add_speed).isEnabled = false
            }
        }
        // Each tone button moves toneIndex by one and disables itself at -10 or 10.
        findViewById<QMUIAlphaImageButton>(id.qib_reduce_tone).setOnClickListener {
            toneIndex -= 1
            findViewById<TextView>(id.tv_tone_v).text = toneIndex.toString()
            findViewById<QMUIAlphaImageButton>(id.qib_add_tone).isEnabled = true
            if (toneIndex == -10) {
                findViewById<QMUIAlphaImageButton>(id.qib_reduce_tone).isEnabled = false
            }
        }
        findViewById<QMUIAlphaImageButton>(id.qib_add_tone).setOnClickListener {
            toneIndex += 1
            findViewById<TextView>(id.tv_tone_v).text = toneIndex.toString()
            findViewById<QMUIAlphaImageButton>(id.qib_reduce_tone).isEnabled = true
            if (toneIndex == 10) {
                findViewById<QMUIAlphaImageButton>(id.qib_add_tone).isEnabled = false
            }
        }

        // Only the first picked item is used, and the result callback reloads the player with it.
        findViewById<LinearLayout>(id.ll_picker).setOnClickListener(PickerClickListener(registerForActivityResult(PickerMediaContract()) {
            if (it.isPicked) {
                val pickerModel = it.resultData[0]
                // Picking the file that is already loaded keeps the current player and clip state.
                if (mediaModel.path != pickerModel.path) {
                    mediaModel = pickerModel
                    this.hasPrepared = false
                    initMusicPlayer()
                }
            }
        }))
    }


    /**
     * The timer stops before the player is released, so no tick reads a released player; any
     * running export is disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTimer(true)
        subscriber?.dispose()
        player.release()
    }

    /**
     * Applies atempo to the source clip (inPath null or empty) or to the pitch-shifted temp file,
     * writing the final MP3 into the music directory.
     */
    private fun exportSpeed(inPath: String?) {
        showLoading("变速中")

        // A generated file name under the app's music directory, with a .mp3 extension.
        val outPath = "${App.getInstance().musicDir}/${FileNameUtil.generateFileName()}.mp3"

        RxFFmpegCommandList().run {
            if (inPath.isNullOrEmpty()) {
                // Alone, the speed pass reads only the chosen range, in whole seconds as exportTone
                // does; before -i, so the range is in the source's time, not the sped-up output's.
                append("-ss")
                append((clipStart / 1000).toString())
                append("-t")
                append(((clipEnd - clipStart) / 1000).toString())
            }
            append("-i")
            if (inPath.isNullOrEmpty()) {
                append(mediaModel.path)
            } else {
                append(inPath)
            }
            append("-filter_complex")
            // For example, speedIndex 1 gives "atempo=0.5", which halves the tempo.
            append("atempo=${speedList[speedIndex]}")
            append(outPath)

            // Kept in a field so onDestroy can dispose of a run that is still going.
            subscriber = object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    hideLoading()
                    // Deletes the temp file from the tone pass once the speed pass has finished.
                    FileNameUtil.deleteFile(inPath)
                    MediaScanner.scanFile(mContext, outPath)
                    EventBus.getDefault().post(UpdateDataEvent())
                    Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    println("Speed-progress: $progress")
                }

                override fun onCancel() {
                    println("Speed-onCancel")
                }

                // On failure the loading view is hidden and the user stays on the screen.
                override fun onError(message: String?) {
                    hideLoading()
                    showErrorTip(findViewById(id.topBar), "音频有误或已被处理过！")
                }
            }

            RxFFmpegInvoke.getInstance()
                .runCommandRxJava(build())
                .subscribe(subscriber)
        }

    }

    /**
     * Trims the clip and shifts its pitch by toneIndex semitones.
     */
    private fun exportTone() {
        showLoading("变调中")

        // The output goes to the music directory when no speed pass follows, and to the temp
        // directory otherwise.
        val outPath =
            "${if (speedIndex == 0) App.getInstance().musicDir else App.getInstance().tempDir}/${FileNameUtil.generateFileName()}.mp3"

        RxFFmpegCommandList().run {
            append("-i")
            append(mediaModel.path)
            // Here -ss and -t come after -i, so they trim the output. The values are whole
            // seconds: clipStart 2500 and clipEnd 6400 give -ss 2 and -t 3.
            append("-ss")
            append((clipStart / 1000).toString())
            append("-t")
            append(((clipEnd - clipStart) / 1000).toString())
            append("-filter_complex")
            // This raises the pitch by toneIndex semitones and then restores the tempo. For
            // example, toneIndex 12 gives asetrate 96000 and atempo 0.5. The source is resampled
            // to 48 kHz first, the rate that the 48000 base stands for.
            append("aresample=48000,asetrate=48000*2^(${toneIndex}/12),atempo=1/2^(${toneIndex}/12)")
            append(outPath)

            subscriber = object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    hideLoading()
                    // With no speed change this pass writes the final file; otherwise its output
                    // becomes exportSpeed's input.
                    if (speedIndex == 0) {
                        MediaScanner.scanFile(mContext, outPath)
                        Toast.makeText(this@SpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                        EventBus.getDefault().post(UpdateDataEvent())
                        finish()
                    } else {
                        exportSpeed(outPath)
                    }
                }

                override fun onProgress(progress: Int, progressTime: Long) {
                    println("Speed-Change-Tone-progress: $progress")
                }

                override fun onCancel() {
                    println("Speed-Change-Tone-onCancel")
                }

                override fun onError(message: String?) {
                    hideLoading()
                    showErrorTip(findViewById(id.topBar), "音频有误或已被处理过！")
                }
            }

            RxFFmpegInvoke.getInstance()
                .runCommandRxJava(build())
                .subscribe(subscriber)
        }
    }

    /**
     * Called by the crop view with the new range in milliseconds.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (clipStart != start) {
            clipStart = start
            // Only a changed start moves the player; moving just the end keeps the current
            // position.
            player.seekTo(clipStart)
        }
        if (clipEnd != end) {
            clipEnd = end
        }
        findViewById<TextView>(id.tv_time2).text = MediaScanner.formatTime(clipEnd - clipStart)
        findViewById<TextView>(id.tv_crop).text = "已选：${findViewById<TextView>(id.tv_time2).text}"
        findViewById<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(clipStart)}"
        // The seek bar then covers only the clip: start 2000 and end 7000 give max 5000.
        findViewById<SeekBar>(id.sb_music).max = clipEnd - clipStart
    }

    /**
     * Each of these posts a PageEvent with its index, then closes this screen.
     */
    override fun onImageClick() {
        EventBus.getDefault().post(PageEvent(0))
        finish()
    }

    override fun onImageClick1() {
        EventBus.getDefault().post(PageEvent(1))
        finish()
    }

    override fun onImageClick2() {
        EventBus.getDefault().post(PageEvent(2))
        finish()
    }

    /**
     * Runs the same checks and save flow as the save button.
     */
    override fun onImageClick3() {
        if (toneIndex == 0 && speedIndex == 0) {
            showNormalTip(findViewById(id.topBar), "未改变，无需保存")
            return
        }
        if (clipEnd - clipStart < 1000) {
            showNormalTip(findViewById(id.topBar), "裁剪时长最短1秒钟")
            return
        }
        PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
            override fun onGranted() {
                showAd()
            }
        }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
    }

    override fun onPause() {
        // Saves the position before pausing, so onResume can seek back to it.
        lastPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(id.qib_play).setImageResource(R.mipmap.ic_play)
            player.pause()
            stopTimer(false)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Only seeks; playback stays paused until the user presses play.
        player.seekTo(lastPosition)
    }

    companion object {
        /**
         * A null context does nothing. The model is passed under the "Model" key that initViews
         * reads.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<SpeedActivity>("Model" to model)
        }
    }

}
