/*
 * Plays an audio file and lets the user pick a start and end on a CropView, then cuts that range
 * into a new mp3 with FFmpeg. The MediaModel comes from the launching intent or from the picker
 * and goes into prepareMediaPlayer, which resets the shared MediaPlayer and wires the play, seek
 * and save controls. CropView reports handle moves through onUpdateTime, which sets cropStart and
 * cropEnd in milliseconds and rescales the seek bar to the selection's length. While playing, an
 * executor ticks every 50 ms into ProgressHandler on the main thread, which moves the seek bar and
 * rewinds when playback reaches cropEnd. Saving checks the length, requests permission and shows
 * an ad, and startCropping runs only after onAdClosed.
 */
package com.dalravik.edit.iseven.activity

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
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
class CropActivity : AdActivity(), CropView.Listener, ImageLayout.OnItemClickListener {

    /**
     * Set in initViews before prepareMediaPlayer reads it, and replaced when the picker returns a
     * different file.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * One player serves every file: prepareMediaPlayer resets it for each new source and onDestroy
     * releases it.
     */
    private val player = MediaPlayer()
    private val progressHandler = ProgressHandler()
    /**
     * Null until the first stopTimer(false) creates one; startTimer dereferences it with !!, so it
     * depends on that call.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Held so onDestroy can dispose a crop that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    private var timerRunning = false
    /**
     * True while the user drags the seek bar; ProgressHandler skips its updates then, so the ticks
     * don't move the thumb under the finger.
     */
    private var seeking = false
    /**
     * Makes the prepared-listener set up labels and the range once per file; the picker clears it
     * before loading a new file.
     */
    private var prepared = false
    /**
     * cropStart and cropEnd are positions in the source in ms; the seek bar's progress is measured
     * from cropStart, not from zero.
     */
    private var cropStart = 0
    private var cropEnd = 0
    /**
     * Captured in onPause and sought back to in onResume; on the first resume it is 0.
     */
    private var pausedPosition = 0

    companion object {
        fun start(context: Context?, mediaModel: MediaModel) {
            // A null context does nothing; the model travels under the key "Model", which
            // initViews reads back.
            context?.startActivity<CropActivity>("Model" to mediaModel)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_crop
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(id.topBar).setTitle("裁剪")
        findViewById<QMUITopBarLayout>(id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        val model = intent.getParcelableExtra<MediaModel?>("Model")
        // Without a model the screen closes, and the return keeps the uninitialised lateinit
        // mediaModel from being read.
        if (model == null) {
            finish()
            return
        }
        mediaModel = model
        prepareMediaPlayer()

        val rootView = (findViewById<View?>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        if (rootView is SwipeBackLayout) {
            rootView.setEnableSwipeBack(false)
        }

        // Posted so refreshView runs after the view has been attached and laid out, not during
        // initViews.
        findViewById<CropView>(id.crop_view).post { findViewById<CropView>(id.crop_view).refreshView() }

        // Only the first picked item is used, and picking the file already loaded changes nothing.
        val picker = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicked) {
                val firstMedia = it.resultData[0]
                if (mediaModel.path != firstMedia.path) {
                    mediaModel = firstMedia
                    prepared = false
                    prepareMediaPlayer()
                }
            }
        }
        findViewById<LinearLayout>(id.ll_pick).setOnClickListener(LaunchClickListener(picker))

        showBannerAd(findViewById<FrameLayout>(id.bannerView), findViewById<ViewGroup>(R.id.bannerView2))
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // The crop begins only once the ad from the save flow closes; posting queues it on the
        // main thread.
        findViewById<QMUITopBarLayout>(id.topBar).post { startCropping() }
    }

    private fun prepareMediaPlayer() {
        try {
            // reset returns the player to idle, so a new data source can be set even after a
            // previous file was loaded.
            player.reset()
            player.setDataSource(mediaModel.path)
            player.isLooping = false

            player.prepare()
            // When it fires with prepared false, it shows the full duration as both the selection
            // and the total, and selects the whole file: cropStart 0, cropEnd duration.
            player.setOnPreparedListener {
                if (!prepared) {
                    val formattedTime = MediaScanner.formatTime(player.duration)

                    findViewById<TextView>(id.tv_crop).text = "已选：$formattedTime"
                    findViewById<TextView>(id.tv_play).text = "播放：00:00:00"
                    findViewById<TextView>(id.tv_all).text = "全部：$formattedTime"
                    findViewById<TextView>(id.tv_time1).text = "00:00:00"
                    findViewById<TextView>(id.tv_time2).text = formattedTime

                    findViewById<SeekBar>(id.sb_music).max = player.duration
                    findViewById<SeekBar>(id.sb_music).progress = 0
                    // Gives CropView the duration in ms so its handles map to the same time scale
                    // as cropStart and cropEnd.
                    findViewById<CropView>(id.crop_view).setListener(player.duration, this)

                    cropStart = 0
                    cropEnd = player.duration
                    prepared = true
                }
            }

            player.setOnCompletionListener {
                findViewById<QMUIAlphaImageButton>(id.btn_play).setImageResource(R.mipmap.ic_play)
            }
            findViewById<TextView>(id.tv_title).text = mediaModel.name
            findViewById<QMUIAlphaImageButton>(id.btn_play).setOnClickListener {
                // Each click toggles between pause and play, and the timer starts and stops with
                // playback.
                if (player.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(id.btn_play).setImageResource(R.mipmap.ic_play)
                    player.pause()
                    // The timer stops with playback, so a pause keeps its place.
                    stopTimer(false)
                } else {
                    findViewById<QMUIAlphaImageButton>(id.btn_play).setImageResource(R.mipmap.ic_pause)
                    player.start()
                    startTimer()
                }
            }
            findViewById<SeekBar>(id.sb_music).setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    findViewById<TextView>(id.tv_time1).text =
                        MediaScanner.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    // Progress is relative to the selection, so cropStart is added back: cropStart
                    // 5000 with progress 2000 seeks to 7000.
                    player.seekTo(cropStart + findViewById<SeekBar>(id.sb_music).progress)
                }

            })

            findViewById<QMUIAlphaTextView>(id.tv_save).setOnClickListener {
                // The selection must be at least 1000 ms: start 2000 and end 2800 give 800 and
                // only show the tip.
                if (cropEnd - cropStart >= 1000) {
                    PermissionHelper.requestPermissions(
                        this,
                        object : PermissionHelper.PermissionCallback {
                            override fun onGranted() {
                                // After permission is granted, the ad is shown; the crop itself
                                // runs from onAdClosed.
                                showAd()
                            }
                        },
                        "android.permission.MANAGE_EXTERNAL_STORAGE"
                    )
                } else showNormalTip(findViewById<QMUITopBarLayout>(id.topBar), "裁剪时长最短1秒钟")
            }
        } catch (e: Throwable) {
            throw e
        }
    }

    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            // The first start has no executor yet; a stop with internal false is what creates one,
            // and timerRunning is set first so that stop actually runs. It is set again after, so
            // a later stop shuts this timer down.
            stopTimer(false)
            timerRunning = true
            // Ticks start at once and repeat every 50 ms on a pool thread; sending a message moves
            // the UI work onto the main looper.
            executor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    progressHandler.sendEmptyMessage(0)
                }
            }, 0L, 50L, TimeUnit.MILLISECONDS)
        }
    }

    // Shuts the executor down; unless internal is true, a fresh one is created in its place.
    private fun stopTimer(internal: Boolean) {
        // A call while no timer runs does nothing, so repeated stops from pause, onPause and the
        // handler are no-ops.
        if (timerRunning) {
            timerRunning = false
            // Drops ticks already queued, so a stale tick can't update the UI after the stop.
            progressHandler.removeMessages(0)

            try {
                if (executor != null) {
                    executor!!.shutdown()
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!internal) {
                    // A fresh executor is left ready for the next startTimer.
                    executor = ScheduledThreadPoolExecutor(2)
                }

            }
        }
    }

    override fun onPause() {
        // Read before pausing so onResume can return to the same place.
        pausedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(id.btn_play).setImageResource(R.mipmap.ic_play)
            player.pause()
            stopTimer(false)
        }

        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(pausedPosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passes true so no new executor is created for an activity that is going away.
        stopTimer(true)
        ffmpegSubscriber?.dispose()
        player.release()
    }

    override fun onImageClick() {
        // Posts PageEvent with index 0 to EventBus subscribers and closes this screen; the next
        // two handlers do the same with 1 and 2.
        EventBus.getDefault()
            .post(PageEvent(0))
        finish()
    }

    override fun onImageClick1() {
        EventBus.getDefault()
            .post(PageEvent(1))
        finish()
    }

    override fun onImageClick2() {
        EventBus.getDefault()
            .post(PageEvent(2))
        finish()
    }


    override fun onImageClick3() {
        // Same length check and save flow as the save button.
        if (cropEnd - cropStart >= 1000) {
            PermissionHelper.requestPermissions(
                this,
                object : PermissionHelper.PermissionCallback {
                    override fun onGranted() {
                        showAd()
                    }
                },
                "android.permission.MANAGE_EXTERNAL_STORAGE"
            )
        } else showNormalTip(findViewById<QMUITopBarLayout>(id.topBar), "裁剪时长最短1秒钟")
    }

    private fun startCropping() {
        showLoading("裁剪中")

        // Output goes into the app's music directory under a generated name with an .mp3
        // extension.
        val savedPath = App.getInstance().musicDir + "/" + FileNameUtil.generateFileName() + ".mp3"
        val commandList = RxFFmpegCommandList()
        // With -ss after -i, FFmpeg applies the seek to the output and decodes up to the start
        // point.
        commandList.append("-i")
        commandList.append(mediaModel.path)
        commandList.append("-ss")
        // Integer division cuts to whole seconds: cropStart 2500 and cropEnd 6200 give -ss 2 and
        // -t 3.
        commandList.append((this.cropStart / 1000).toString())
        commandList.append("-t")
        commandList.append(((this.cropEnd - this.cropStart) / 1000).toString())
        commandList.append(savedPath)

        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            // On success, the new file is scanned into the media store, an UpdateDataEvent is
            // posted and the screen closes.
            override fun onFinish() {
                hideLoading()
                MediaScanner.scanFile(this@CropActivity.mContext, savedPath)
                EventBus.getDefault()
                    .post(UpdateDataEvent())
                Toast.makeText(this@CropActivity, "已保存", Toast.LENGTH_SHORT).show()
                this@CropActivity.finish()
            }

            override fun onProgress(progressValue: Int, progressTime: Long) {
                println("Crop-progress: $progressValue")
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            override fun onError(message: String) {
                // On failure, the loading dialog is hidden and the screen stays open for another
                // try.
                hideLoading()

                showErrorTip(
                    findViewById<QMUITopBarLayout>(id.topBar),
                    "音频有误或已被处理过！"
                )
            }
        }
        // The subscriber is stored in ffmpegSubscriber before subscribing, so onDestroy can
        // dispose it.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(ffmpegSubscriber!!)
    }

    /**
     * CropView reports both handles in ms; playback seeks only when the start changes, so dragging
     * just the end handle doesn't jump the playhead.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (cropStart != start) {
            cropStart = start
            player.seekTo(start)
        }
        if (cropEnd != end) {
            cropEnd = end
        }

        findViewById<TextView>(id.tv_time2).text =
            MediaScanner.formatTime(cropEnd - cropStart)
        findViewById<TextView>(id.tv_crop).text = "已选：" + findViewById<TextView>(id.tv_time2).text
        findViewById<TextView>(id.tv_play).text = "播放：" + MediaScanner.formatTime(cropStart)
        // The seek bar now spans just the selection: start 3000 and end 9000 give a max of 6000.
        findViewById<SeekBar>(id.sb_music).max = cropEnd - cropStart
    }

    /**
     * Runs on the main looper, so the view updates from the executor's ticks happen on the UI
     * thread.
     */
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(message: Message) {
            if (!seeking) {
                val currentPos = player.currentPosition
                // Playback past cropEnd, or playback that has come to its end, rewinds to cropStart,
                // resets the controls and stops the timer, so play stays inside the selected range.
                if (player.isPlaying && currentPos < cropEnd) {
                    findViewById<TextView>(id.tv_play).text =
                        "播放：${MediaScanner.formatTime(currentPos)}"
                    // Shown relative to the selection: position 7000 with cropStart 5000 gives
                    // progress 2000.
                    findViewById<SeekBar>(id.sb_music).progress = currentPos - cropStart
                } else {
                    if (player.isPlaying) player.pause()
                    player.seekTo(cropStart)
                    findViewById<QMUIAlphaImageButton>(id.btn_play).setImageResource(R.mipmap.ic_play)
                    findViewById<TextView>(id.tv_play).text =
                        "播放：${MediaScanner.formatTime(cropStart)}"
                    findViewById<SeekBar>(id.sb_music).progress = 0
                    stopTimer(false)
                }
            }
        }
    }
}
