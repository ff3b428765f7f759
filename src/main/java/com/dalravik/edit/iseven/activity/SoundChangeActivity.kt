/*
 * Records microphone audio to a WAV file, applies one of eight ffmpeg voice effects to it, and
 * lets the user play or save the result. The effect tiles and the record button do not act
 * straight away. Each click stores the clicked view and shows an ad, and onAdClosed then stops or
 * starts recording, or calls selectFilter. selectFilter needs a finished take (hasRecorded), and
 * it runs runVoiceChange, which writes a new file to the temp directory and stores its path in
 * outputPath. Playback and saving both read outputPath, so they only have something to work with
 * after at least one effect has finished.
 */
package com.dalravik.edit.iseven.activity

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.util.EditDataProvider
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.adapter.TransformTypeAdapter
import com.dalravik.edit.iseven.entity.PageEvent
import com.dalravik.edit.iseven.view.ImageLayout
import com.bumptech.glide.Glide
import com.maple.recorder.a.AudioRecordConfig
import com.maple.recorder.a.MsRecorder
import com.maple.recorder.a.PullTransport
import com.maple.recorder.a.Recorder
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.MediaScanner
import lib.permissions.core.PermissionCallback
import lib.permissions.core.PermissionRequester
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.io.File
import java.io.IOException
import java.util.concurrent.ScheduledThreadPoolExecutor
import kotlinx.android.synthetic.main.activity_change_voice.*
import org.greenrobot.eventbus.EventBus
import premiere.audio.video.editing.R

/**
 * Screen for the voice changer; the four ImageLayout callbacks either post a PageEvent and close,
 * or save the current result.
 */
@SuppressLint("SetTextI18n")
class SoundChangeActivity : AdActivity(), ImageLayout.OnItemClickListener {

    companion object {
        /**
         * Both permissions are requested before each new take, and NEED_PERMISSION alone is passed
         * to the settings page opened from the permission dialog.
         */
        private const val NEED_PERMISSION = "android.permission.MANAGE_EXTERNAL_STORAGE"
        private const val RECORD_PERMISSION = "android.permission.RECORD_AUDIO"
    }

    /**
     * Path of the last finished ffmpeg output in the temp directory; it stays empty until the
     * first effect completes.
     */
    private var outputPath = ""
    /**
     * The pending record click, set by its listener and cleared in onAdClosed; when both pending
     * views are set, filterView wins.
     */
    private var recordView: View? = null
    private var filterView: View? = null
    /**
     * recording is true between startRecording and stopRecording, and hasRecorded becomes true
     * only on a stop, so effects stay blocked while a take is running.
     */
    private var recording = false
    private var hasRecorded = false
    /**
     * Index from 0 to 7 into EditDataProvider.getTransformTypes(), so that list needs at least
     * eight entries for the last tile.
     */
    private var selectedIndex = 0
    /**
     * Fixed once per activity, so every new take is written to the same file in the music
     * directory.
     */
    private val wavPath = "${App.getInstance().musicDir}/${FileNameUtil.generateFileName()}.wav"
    /**
     * Created lazily by initRecorder and reused for later takes.
     */
    private var recorder: Recorder? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Kept so that onDestroy can dispose a voice change that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    override fun getLayoutId() = R.layout.activity_change_voice

    override fun initViews() {
        topBar.setTitle("变声器")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        bindClickListeners()
        // The root content view is looked up twice, and swipe-back is turned off only when its
        // first child is a SwipeBackLayout; otherwise nothing changes.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)
                ?.getChildAt(0) is SwipeBackLayout
        ) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)
                ?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }
        // The save button and onImageClick3 both go through saveResult.
        btn_save.setOnClickListener { saveResult() }
        showBannerAd(frameLayout, findViewById<ViewGroup>(R.id.bannerView2))
    }

    /**
     * The work is posted to i1, so it runs on the UI thread after the current callback has
     * returned.
     */
    override fun onAdClosed() {
        super.onAdClosed()
        // Carries out the action queued by the last filter or record click
        i1.post(
            Runnable {
                if (filterView != null) {
                    selectFilter()
                } else if (recordView != null) {
                    // Stopping sets hasRecorded, which is what later lets selectFilter run an
                    // effect.
                    if (recording) {
                        recording = false
                        hasRecorded = true
                        luyin.text = "开始录制"
                        iv_record.setImageResource(R.mipmap.ic_rec)
                        recorder?.stopRecording()
                        chronometer.stop()
                    } else {
                        // A new take starts only when isAllGranted is true; a partial grant or a
                        // denial shows the permission dialog instead.
                        val request: PermissionRequester = PermissionRequester.with(activity)
                        request.permission(NEED_PERMISSION, RECORD_PERMISSION)
                        request.request(object : PermissionCallback {
                            override fun onDenied(
                                denied: List<String>,
                                doNotAskAgain: Boolean
                            ) {
                                showPermissionDialog()
                            }

                            override fun onGranted(
                                granted: List<String>,
                                isAllGranted: Boolean
                            ) {
                                if (isAllGranted) {
                                    recording = true
                                    hasRecorded = false
                                    luyin.text = "停止录制"
                                    iv_record.setImageResource(R.mipmap.ic_rec_f)
                                    // initRecorder must come before startRecording because
                                    // recorder is still null on the first take.
                                    initRecorder()
                                    recorder?.startRecording()
                                    // Setting the base to the current elapsed time makes the
                                    // chronometer count up from zero for this take.
                                    chronometer.base = SystemClock.elapsedRealtime()
                                    chronometer.start()
                                } else {
                                    showPermissionDialog()
                                }
                            }
                        })
                    }
                }
                // Both pending views are cleared after every run, so each click is handled at most
                // once even if onAdClosed fires again.
                filterView = null
                recordView = null
            }
        )
    }

    /**
     * Builds the ffmpeg arguments "-i <wavPath> [-filter_complex <cmd>] <out>". For example, an
     * entry whose cmd is null or empty gives just "-i rec.wav out.wav", which writes an unfiltered
     * copy.
     */
    private fun runVoiceChange() {
        showLoading("变声中...")
        val outPutFilePath = "${App.getInstance().tempDir}/${FileNameUtil.generateFileName()}.wav"

        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(wavPath)
        val filter =
            EditDataProvider.getTransformTypes()[selectedIndex].cmd
        // The null-safe comparison treats both a null cmd and an empty cmd as "no filter".
        if (filter?.isNotEmpty() == true) {
            commands.append("-filter_complex")
            commands.append(filter)
        }
        commands.append(outPutFilePath)
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                println("Voice-change-onFinish")
                hideLoading()
                // The previous result is deleted before it is replaced, but never when it is the
                // raw recording itself.
                if (outputPath.isNotEmpty() && outputPath != wavPath) {
                    FileNameUtil.deleteFile(outputPath)
                }
                // outputPath changes only on success, so after an error the earlier result can
                // still be played and saved.
                outputPath = outPutFilePath
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-change-progress: $progress")
            }

            override fun onCancel() {
                println("Voice-change-onCancel")
            }

            // The loading indicator is hidden and the previous outputPath is kept.
            override fun onError(message: String?) {
                hideLoading()
                showSuccessTip(topBar, "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(ffmpegSubscriber)
    }

    /**
     * Each branch loads the highlight image into the clicked tile and that effect's icon into
     * ivBianshengqi1. It puts the default icons back on the other seven tiles and sets
     * selectedIndex to the tile number minus one. Only the i1 branch leaves iv_npc untouched.
     */
    private fun selectFilter() {
        if (!hasRecorded) {
            Toast.makeText(activity, "您还没有录音，请先录音", Toast.LENGTH_SHORT).show()
            return
        }
        // filterView is non-null here because selectFilter is only called from onAdClosed after the
        // null check.
        when (filterView!!.id) {
            R.id.i1 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i1)
                Glide.with(activity).load(R.mipmap.yuansheng)
                    .into(ivBianshengqi1)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 0
            }
            R.id.i2 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i2)
                Glide.with(activity).load(R.mipmap.ic_c1)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 1
            }
            R.id.i3 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i3)
                Glide.with(activity).load(R.mipmap.ic_c2)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 2
            }
            R.id.i4 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i4)
                Glide.with(activity).load(R.mipmap.ic_c3)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 3
            }
            R.id.i5 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i5)
                Glide.with(activity).load(R.mipmap.ic_c4)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 4
            }
            R.id.i6 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i6)
                Glide.with(activity).load(R.mipmap.ic_c5)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i7.setImageResource(R.mipmap.ic_c6)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 5
            }
            R.id.i7 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i7)
                Glide.with(activity).load(R.mipmap.ic_c6)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i8.setImageResource(R.mipmap.ic_c7)
                selectedIndex = 6
            }
            R.id.i8 -> {
                Glide.with(activity).load(R.mipmap.ic_bs_check1)
                    .into(i8)
                Glide.with(activity).load(R.mipmap.ic_c7)
                    .into(ivBianshengqi1)
                iv_npc.visibility = View.GONE
                i1.setImageResource(R.mipmap.yuansheng)
                i2.setImageResource(R.mipmap.ic_c1)
                i3.setImageResource(R.mipmap.ic_c2)
                i4.setImageResource(R.mipmap.ic_c3)
                i5.setImageResource(R.mipmap.ic_c4)
                i6.setImageResource(R.mipmap.ic_c5)
                i7.setImageResource(R.mipmap.ic_c6)
                selectedIndex = 7
            }
        }

        // Every effect starts again from the raw recording, so effects never stack; each result
        // replaces the last.
        runVoiceChange()
    }

    /**
     * Disposing the subscriber stops its callbacks from touching the views of a destroyed screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        resetExecutor(true)
        ffmpegSubscriber?.dispose()
        // A take still being written is stopped, so the microphone and the file are let go.
        if (recording) recorder?.stopRecording()
    }

    /**
     * resetExecutor does anything only while running is true. It then shuts the pool down and,
     * unless release is set, replaces it with a new two-thread pool.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var running = false

    private fun resetExecutor(release: Boolean) {
        if (running) {
            running = false
            try {
                executor?.shutdown()
                executor = null
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!release) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    /**
     * Each of these three callbacks posts a PageEvent on the default EventBus carrying 0, 1 or 2,
     * then closes the screen; any subscriber decides what the number means.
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

    override fun onImageClick3() {
        saveResult()
    }

    /**
     * The music directory is created if it is missing before the recorder writes into it. The
     * recorder uses a default AudioRecordConfig and a pull transport whose chunk listener does
     * nothing.
     */
    private fun initRecorder() {
        val baseDir = App.getInstance().musicDir
        File(baseDir).also { if (!it.exists()) it.mkdirs() }
        if (recorder == null) {
            recorder = MsRecorder.wav(
                File(wavPath),
                AudioRecordConfig(),
                PullTransport.Default().apply {
                    setOnAudioChunkPulledListener { }
                }
            )
        }
    }

    /**
     * Each of the eight tiles shares the same handler, so the clicked view's id is what
     * selectFilter later switches on.
     */
    private fun bindClickListeners() {
        // Filter and record clicks only remember the view and show an ad; the action itself runs
        // in onAdClosed.
        i1.setOnClickListener {
            filterView = it
            showAd()
        }
        i2.setOnClickListener {
            filterView = it
            showAd()
        }
        i3.setOnClickListener {
            filterView = it
            showAd()
        }
        i4.setOnClickListener {
            filterView = it
            showAd()
        }
        i5.setOnClickListener {
            filterView = it
            showAd()
        }
        i6.setOnClickListener {
            filterView = it
            showAd()
        }
        i7.setOnClickListener {
            filterView = it
            showAd()
        }
        i8.setOnClickListener {
            filterView = it
            showAd()
        }
        luyin.setOnClickListener {
            recordView = it
            showAd()
        }
        // With no filtered output yet, outputPath is empty and setDataSource fails; the user is
        // told there is no result to play.
        iv_play.setOnClickListener { startPlayback(outputPath) }
        TransformTypeAdapter(EditDataProvider.getTransformTypes())
    }

    /**
     * Cancel only closes the dialog, and the second action opens the system permission screen for
     * NEED_PERMISSION.
     */
    private fun showPermissionDialog() {
        QMUIDialog.MessageDialogBuilder(activity)
            .setTitle("权限")
            .setMessage("您拒绝了部分权限，会导致您无法体验应用功能")
            .addAction("取消", QMUIDialogAction.ActionListener { dialog, _ -> dialog.dismiss() })
            .addAction(
                "去授权",
                object : QMUIDialogAction.ActionListener {
                    override fun onClick(
                        dialog: QMUIDialog,
                        index: Int
                    ) {
                        PermissionRequester.startPermissionActivity(activity, NEED_PERMISSION)
                        dialog.dismiss()
                    }
                }
            ).show()
    }

    /**
     * Any current player is released first, so at most one MediaPlayer exists. prepare() is
     * synchronous, so start() runs only once the file has been loaded.
     */
    private fun startPlayback(prevPath: String) {
        stopPlayback()
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer!!.reset()
            mediaPlayer!!.setDataSource(prevPath)
            mediaPlayer!!.prepare()
            mediaPlayer!!.seekTo(0)
            mediaPlayer!!.start()
            Toast.makeText(activity, "正在播放", Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            showNormalTip(topBar, "未做变音处理")
        }
    }

    /**
     * Copies the current result to a new name in the music directory each time and asks the media
     * scanner to index it, then closes the screen. The raw recording is never saved here, and with
     * an empty outputPath only a tip is shown.
     */
    private fun saveResult() {
        showLoading("保存中")
        val fileName = "${App.getInstance().musicDir}/${FileNameUtil.generateFileName()}.wav"
        if (outputPath.isNotEmpty()) {
            FileNameUtil.copyFile(outputPath, fileName)
            MediaScanner.scanFile(activity, fileName)
            Toast.makeText(activity, "已保存", Toast.LENGTH_SHORT).show()
            finish()
        } else {
            hideLoading()
            showSuccessTip(topBar, "未做变音处理")
        }
    }

    /**
     * Playback is stopped and released when the screen is no longer visible, so audio does not
     * keep playing in the background.
     */
    override fun onStop() {
        super.onStop()
        stopPlayback()
    }

    /**
     * Setting the field to null makes repeated calls do nothing.
     */
    private fun stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
            mediaPlayer = null
        }
    }
}
