/*
 * Plays an audio file inside a chosen time range and exports that range as an mp3 with a chosen
 * sample rate and bitrate through FFmpeg. initViews reads the MediaModel from the intent, and
 * preparePlayer loads it into the MediaPlayer and wires the controls. The CropView reports the
 * range through onUpdateTime into startMs and endMs, which the seek bar, playback and export all
 * use. While playing, a 50 ms executor ticker posts to playbackHandler, which updates the labels
 * and stops at endMs. Saving runs in order: length check, permission request, showAd, onAdClosed,
 * then cutAudio, which builds the command from the range and from the labels set by the two
 * dialogs.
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
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.R.id
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.PermissionHelper
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.adapter.AdjustAdapter
import com.dalravik.edit.iseven.view.CropView
import com.google.android.material.bottomsheet.BottomSheetDialog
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

import org.jetbrains.anko.startActivity

import java.util.HashMap
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import premiere.audio.video.editing.R

@SuppressLint("SetTextI18n")
class AdjustActivity : AdActivity(), CropView.Listener {
    /**
     * One MediaPlayer serves every file picked here; preparePlayer resets and reloads it, and
     * onDestroy releases it.
     */
    private val player: MediaPlayer = MediaPlayer()
    /**
     * Guards the prepared listener so the per-file UI setup and endMs run once for each load; it
     * is cleared when a new file is picked.
     */
    private var prepared = false
    private lateinit var mMediaModel: MediaModel
    /**
     * Crop range in milliseconds from the start of the file, set by onUpdateTime; endMs starts at
     * the file duration, so the whole file is selected until the CropView reports a range.
     */
    private var startMs = 0
    private var endMs = 0
    /**
     * True while a ticker is scheduled; startTicker and stopTicker check it, so repeated calls do
     * nothing.
     */
    private var ticking = false
    /**
     * Runs on the main thread for each tick the executor sends every 50 ms, so the ticker thread
     * never touches views; the seek bar here counts from startMs, not from the file start.
     */
    private val playbackHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are skipped so the thumb is not pulled back
            // under the finger.
            if (seeking) return
            val position = player.currentPosition
            // Playback stops at the crop end rather than the file end: once position reaches
            // endMs, or the player has come to the file's end, it rewinds to startMs, resets the
            // UI and stops the ticker.
            if (!player.isPlaying || position >= endMs) {
                if (player.isPlaying) player.pause()
                player.seekTo(startMs)
                findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setImageResource(R.mipmap.ic_play)
                findViewCached<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(startMs)}"
                findViewCached<SeekBar>(id.sb_music).progress = 0
                stopTicker()
            } else {
                findViewCached<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(position)}"
                // Example: startMs 5000 and position 8200 give progress 3200.
                findViewCached<SeekBar>(id.sb_music).progress = position - startMs
            }
        }
    }
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch.
     */
    private var seeking = false
    private var ticker: ScheduledThreadPoolExecutor? = null
    /**
     * Playback position captured in onPause and sought back to in onResume.
     */
    private var savedPosition = 0

    private lateinit var mArDialog: BottomSheetDialog
    /**
     * Row preselected when the sample rate dialog opens; 1 is "44100" in the list built there, and
     * only a submit changes it.
     */
    private var sampleRateIndex = 1

    private lateinit var mAbDialog: BottomSheetDialog
    /**
     * Same role for the bitrate dialog; 2 is "64 kbit/s" in its list.
     */
    private var bitrateIndex = 2
    /**
     * Kept so onDestroy can dispose a running export.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null
    /**
     * Caches findViewById results by id; a null result is looked up again on the next call.
     */
    private val viewCache = HashMap<Int, View?>()
    override fun getLayoutId() = R.layout.activity_adjust

    override fun initViews() {
        findViewCached<QMUITopBarLayout>(id.topBar).setTitle("参数调整")
        findViewCached<QMUITopBarLayout>(id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // The extra key matches the one used in start; without a model there is nothing to edit,
        // so the screen closes.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mMediaModel = model
        preparePlayer()
        val content = findViewById<View>(android.R.id.content)

        // Swipe-back is switched off only when the first child of the content view is a
        // SwipeBackLayout.
        if ((content as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((content as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        // Posted so refreshView runs after the crop view has been laid out.
        findViewCached<CropView>(id.crop_view).post { findViewCached<CropView>(id.crop_view).refreshView() }
        val launcher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicked()) {
                // Only the first picked item is used; picking the same path again leaves the
                // player and crop state as they are.
                val pickerModel = it.getResultData()[0]
                if (mMediaModel.getPath() != pickerModel.getPath()) {
                    mMediaModel = pickerModel
                    // Clearing prepared lets the prepared listener rebuild the labels, seek bar
                    // and CropView duration for the new file.
                    prepared = false
                    preparePlayer()
                }
            }
        }
        findViewCached<LinearLayout>(id.llPick).setOnClickListener(PickMediaClickListener(launcher))
        showBannerAd(findViewCached<FrameLayout>(id.bannerView), findViewById<ViewGroup>(R.id.bannerView2))
    }

    /**
     * Last step of the save flow: after the save click, the granted permission and showAd, this
     * callback starts the export; posting defers cutAudio to a later main-thread pass.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        findViewCached<QMUITopBarLayout>(id.topBar).post { cutAudio() }
    }

    private fun preparePlayer() {
        // reset returns the player to its idle state, which setDataSource needs when a file was
        // loaded before; prepare then blocks until the file is ready.
        player.reset()
        player.setDataSource(mMediaModel.getPath())
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener {
            if (!prepared) {
                val duration = player.duration
                val time = MediaScanner.formatTime(duration)
                findViewCached<TextView>(id.tv_crop).text = "已选：$time"
                findViewCached<TextView>(id.tv_play).text = "播放：00:00:00"
                findViewCached<TextView>(id.tv_all).text = "全部：$time"
                findViewCached<TextView>(id.tv_time1).text = "00:00:00"
                findViewCached<TextView>(id.tv_time2).text = time
                findViewCached<SeekBar>(id.sb_music).max = duration
                findViewCached<SeekBar>(id.sb_music).progress = 0
                // Hands the CropView the duration and this activity as listener, so range changes
                // arrive in onUpdateTime.
                findViewCached<CropView>(id.crop_view).setListener(duration, this@AdjustActivity)
                endMs = duration
                prepared = true
            }
        }
        player.setOnCompletionListener {
            findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setImageResource(R.mipmap.ic_play)
        }
        // Each load sets the title and all listeners below again; every setter replaces the
        // earlier listener, so none pile up.
        findViewCached<TextView>(id.tv_title).text = mMediaModel.getName()
        /** 播放按钮的点击事件 */
        findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setOnClickListener {
            if (player.isPlaying) {
                findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setImageResource(R.mipmap.ic_play)
                player.pause()
                // The ticker stops with playback, so a pause keeps its place.
                stopTicker()
            } else {
                findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setImageResource(R.mipmap.ic_pause)
                // Playback resumes from the player's current position, which the handler set back
                // to startMs at the last stop.
                player.start()
                startTicker()
            }
        }
        findViewCached<SeekBar>(id.sb_music).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // progress is an offset from startMs, so tv_time1 shows time into the selection
                // rather than into the file.
                findViewCached<TextView>(id.tv_time1).text = MediaScanner.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                // Converts the offset back to a file position: startMs 2000 and progress 1500 seek
                // to 3500; the next tick then updates the labels.
                player.seekTo(findViewCached<SeekBar>(id.sb_music).progress + startMs)
            }
        })
        findViewCached<QMUIAlphaTextView>(id.qtv_ar).setOnClickListener {
            openSampleRateDialog()
        }

        findViewCached<QMUIAlphaTextView>(id.qtv_ab).setOnClickListener {
            openBitrateDialog()
        }
        findViewCached<QMUIAlphaImageButton>(id.btnSave).setOnClickListener {
            // Selections shorter than 1000 ms are refused here, before any permission request or
            // ad.
            if (endMs - startMs < 1000) {
                showNormalTip(findViewCached<QMUITopBarLayout>(id.topBar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            PermissionHelper.requestPermissions(this, object :
                PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    // The export does not start here; it runs from onAdClosed once the ad is
                    // dismissed.
                    showAd()
                }
            }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
    }

    @SuppressLint("CheckResult")
    private fun cutAudio() {
        showLoading("调整中")
        /** 按选中的区间、采样率和比特率导出 mp3 */
        val path = "${App.getInstance().musicDir}/${FileNameUtil.generateFileName()}.mp3"
        // Builds ffmpeg -i input -ss start -t length -ar rate -ab bitrate output, where output is
        // a new mp3 in the app's music directory.
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mMediaModel.getPath())
        commandList.append("-ss")
        // Integer division drops the milliseconds, so both values are whole seconds: startMs 2500
        // gives -ss 2, and a 3700 ms selection gives -t 3.
        val start = startMs / 1000
        commandList.append(start.toString())
        commandList.append("-t")
        val duration = (endMs - startMs) / 1000
        commandList.append(duration.toString())
        commandList.append("-ar")
        // The sample rate goes in as the label text, such as "44100", which the dialog submit
        // sets.
        commandList.append(findViewCached<QMUIAlphaTextView>(id.qtv_ar).text.toString())
        commandList.append("-ab")
        // Bitrate labels look like "128 kbit/s"; the suffix becomes "k" so ffmpeg gets "128k" (a
        // bare number would be bits per second).
        commandList.append(findViewCached<QMUIAlphaTextView>(id.qtv_ab).text.toString().replace(" kbit/s", "k"))
        commandList.append(path)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                hideLoading()
                // The new file is scanned so it shows in the media library, then the screen
                // closes.
                MediaScanner.scanFile(mContext, path)
                Toast.makeText(this@AdjustActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Adjust-progress: $progress")

            }

            override fun onCancel() {
                System.out.println("Adjust-onCancel")

            }

            override fun onError(message: String?) {
                hideLoading()
                // On failure the loading state is cleared and the user stays on this screen with
                // the same settings.
                showErrorTip(findViewCached<QMUITopBarLayout>(id.topBar), "音频有误或已被处理过！")
            }
        }
        // onFinish is the only callback that closes the screen; the subscriber is kept so
        // onDestroy can dispose it.
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(ffmpegSubscriber)
    }

    private fun openSampleRateDialog() {
        // The dialog and its adapter are built on first open and reused afterwards.
        if (!::mArDialog.isInitialized) {
            mArDialog = BottomSheetDialog(this, R.style.CustomDialog)
            mArDialog.setContentView(R.layout.dialog_adjust)
            mArDialog.findViewById<TextView>(id.tv_title)!!.text = "音频采样率"
            val sampleRateAdapter =
                AdjustAdapter(mutableListOf(*arrayOf("48000", "44100", "32000", "24000", "22050", "16000", "11025", "8000")))
            sampleRateAdapter.setOnItemClickListener(SampleRateItemClickListener(sampleRateAdapter))
            mArDialog.findViewById<RecyclerView>(id.recycler_adjust)!!.apply {
                layoutManager = LinearLayoutManager(this@AdjustActivity)
                adapter = sampleRateAdapter
            }
            mArDialog.setDismissWithAnimation(true)
            mArDialog.findViewById<QMUIAlphaImageButton>(id.btnClose)!!.setOnClickListener {
                // Close dismisses without copying the adapter's selection, so the next open
                // reselects sampleRateIndex and drops unsubmitted clicks.
                if (mArDialog.isShowing) mArDialog.cancel()
            }
            mArDialog.findViewById<QMUIAlphaImageButton>(id.btnSubmit)!!.setOnClickListener {
                if (mArDialog.isShowing) {
                    mArDialog.cancel()
                    // Submit stores the chosen row and copies its label to qtv_ar, which cutAudio
                    // reads.
                    sampleRateIndex = sampleRateAdapter.getSelectedPosition()
                    findViewCached<QMUIAlphaTextView>(id.qtv_ar).text = sampleRateAdapter.getSelectedItem()
                }
            }
        }
        if (!mArDialog.isShowing) {
            // The saved row is reselected each time the dialog is shown.
            mArDialog.show()
            (mArDialog.findViewById<RecyclerView>(id.recycler_adjust)!!.adapter as AdjustAdapter).selectPosition(
                sampleRateIndex
            )
        }
    }


    private fun openBitrateDialog() {
        // Built and reused like the sample rate dialog; the submitted label lands in qtv_ab, which
        // cutAudio turns into an ffmpeg bitrate.
        if (!::mAbDialog.isInitialized) {
            mAbDialog = BottomSheetDialog(this, R.style.CustomDialog)
            mAbDialog.setContentView(R.layout.dialog_adjust)
            mAbDialog.findViewById<TextView>(id.tv_title)!!.text = "音频比特率"
            val bitrateAdapter = AdjustAdapter(
                mutableListOf(
                    *arrayOf(
                        "16 kbit/s",
                        "32 kbit/s",
                        "64 kbit/s",
                        "96 kbit/s",
                        "128 kbit/s",
                        "160 kbit/s",
                        "192 kbit/s",
                        "256 kbit/s"
                    )
                )
            )
            bitrateAdapter.setOnItemClickListener(BitrateItemClickListener(bitrateAdapter))
            mAbDialog.findViewById<RecyclerView>(id.recycler_adjust)!!.apply {
                layoutManager = LinearLayoutManager(this@AdjustActivity)
                adapter = bitrateAdapter
            }
            mAbDialog.setDismissWithAnimation(true)
            mAbDialog.findViewById<QMUIAlphaImageButton>(id.btnClose)!!.setOnClickListener {
                if (mAbDialog.isShowing) mAbDialog.cancel()
            }
            mAbDialog.findViewById<QMUIAlphaImageButton>(id.btnSubmit)!!.setOnClickListener {
                if (mAbDialog.isShowing) {
                    mAbDialog.cancel()
                    bitrateIndex = bitrateAdapter.getSelectedPosition()
                    findViewCached<QMUIAlphaTextView>(id.qtv_ab).text = bitrateAdapter.getSelectedItem()
                }
            }
        }
        if (!mAbDialog.isShowing) {
            mAbDialog.show()
            (mAbDialog.findViewById<RecyclerView>(id.recycler_adjust)!!.adapter as AdjustAdapter).selectPosition(
                bitrateIndex
            )
        }
    }

    /**
     * Called when playback starts; it needs ticker to hold an executor, which stopTicker supplies.
     */
    private fun startTicker() {
        if (ticking) return
        ticking = true
        // ticking is already true here, so this call shuts down any earlier executor and leaves a
        // fresh one in ticker for the schedule below; ticking is set again so a later stop shuts
        // it down.
        stopTicker()
        ticking = true
        // Ticks start at once and repeat every 50 ms on the executor thread; each one only posts
        // message 0 to playbackHandler.
        ticker!!.scheduleAtFixedRate({
            playbackHandler.sendEmptyMessage(0)
        }, 0, 50, TimeUnit.MILLISECONDS)
    }

    /**
     * With shutdown false, a fresh two-thread executor replaces the old one for the next start;
     * with true, as in onDestroy, ticker stays null.
     */
    private fun stopTicker(shutdown: Boolean = false) {
        if (!ticking) return
        ticking = false
        // Drops ticks already queued so none update the UI after the stop.
        playbackHandler.removeMessages(0)
        try {
            ticker?.shutdown()
            ticker = null
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            if (!shutdown) ticker = ScheduledThreadPoolExecutor(2)
        }
    }


    /**
     * T is cast unchecked: a type that does not match the view fails with ClassCastException where
     * the result is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View?> findViewCached(id: Int): T {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            viewCache[id] = view
        }
        return view as T
    }


    /**
     * Stops ticks for good, cancels a running export, then releases the player, which cannot be
     * used afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopTicker(true)
        ffmpegSubscriber?.dispose()
        player.release()
    }

    override fun onPause() {
        // The position is saved even when paused, so onResume puts the player back where it was.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewCached<QMUIAlphaImageButton>(id.btnPlayer).setImageResource(R.mipmap.ic_play)
            player.pause()
            stopTicker()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    override fun onUpdateTime(startTimeMs: Int, endTimeMs: Int) {
        // Seeks only when the start moves, so dragging the end handle alone leaves playback where
        // it is.
        if (startMs != startTimeMs) {
            startMs = startTimeMs
            player.seekTo(startMs)
        }
        if (endMs != endTimeMs) {
            endMs = endTimeMs
        }
        // Example: startMs 2000 and endMs 9500 make the selection label and the seek bar span 7500
        // ms.
        findViewCached<TextView>(id.tv_time2).text = MediaScanner.formatTime(endMs - startMs)
        findViewCached<TextView>(id.tv_crop).text = "已选：${findViewCached<TextView>(id.tv_time2).text}"
        findViewCached<TextView>(id.tv_play).text = "播放：${MediaScanner.formatTime(startMs)}"
        findViewCached<SeekBar>(id.sb_music).max = endMs - startMs
    }

    companion object {
        /**
         * Opens the screen with the model under "Model", which initViews reads; a null context
         * does nothing.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<AdjustActivity>("Model" to model)
        }
    }
}
