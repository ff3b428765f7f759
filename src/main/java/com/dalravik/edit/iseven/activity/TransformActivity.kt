/*
 * Plays a picked audio file, lets the user mark a crop range and choose an output format, then
 * runs an FFmpeg command that cuts that range and writes the new format into the app's music
 * folder. One MediaPlayer is shared by the play button, the seek bar, the CropView callbacks and a
 * 50 ms scheduled task. That task posts messages to a main-looper handler, which refreshes
 * progress and rewinds at the crop end. Conversion runs as click, then format and length checks,
 * then permission, then showAd, then onAdClosed, then startTransform. On success it posts
 * UpdateDataEvent and closes. Picking another file clears prepared and prepares the player again.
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
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.adapter.TransformTypeAdapter
import com.dalravik.edit.iseven.entity.PageEvent
import com.dalravik.edit.iseven.entity.TransformTypeModel
import com.dalravik.edit.iseven.entity.UpdateDataEvent
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.PermissionHelper
import com.dalravik.edit.iseven.view.CropView
import com.dalravik.edit.iseven.view.ImageLayout
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaScanner
import com.quexin.pickmedialib.PickerMediaContract
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import kotlinx.android.synthetic.main.activity_transform.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import premiere.audio.video.editing.R
import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

@SuppressLint("SetTextI18n")
class TransformActivity : AdActivity(), CropView.Listener, ImageLayout.OnItemClickListener {

    companion object {
        /**
         * Stores the model under the key "Model", which initViews reads back; a null context
         * starts nothing.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<TransformActivity>("Model" to model)
        }
    }

    private lateinit var mMediaModel: MediaModel
    private lateinit var mTransformType: TransformTypeModel
    /**
     * Millisecond position saved in onPause and sought back to in onResume.
     */
    private var pausePosition = 0
    private val player = MediaPlayer()
    /**
     * Guards the one-time view setup in the prepared listener; it is cleared when the picker
     * returns a file with a different path.
     */
    private var prepared = false
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // While the user drags the seek bar, ticks are ignored so the thumb is not pulled back
            // under their finger.
            if (seeking) return // 更新播放进度
            val position = player.currentPosition
            if (player.isPlaying && position < endTime) {
                tv_play.text = "播放：${MediaScanner.formatTime(position)}"
                // Progress is relative to the crop start: a position of 12000 with startTime 5000
                // gives 7000, matching sb_music.max of endTime minus startTime.
                sb_music.progress = position - startTime
            } else {// 播放结束
                // Reaching the crop end rewinds to the crop start and stops the ticks, so playback
                // stays inside the selected range.
                if (player.isPlaying) player.pause()
                player.seekTo(startTime)
                btnPlay.setImageResource(R.mipmap.ic_play)
                tv_play.text = "播放：${MediaScanner.formatTime(startTime)}"
                sb_music.progress = 0
                stopProgressTimer(false)
            }
        }
    }

    private val playbackHandler = PlaybackHandler()
    private var progressExecutor: ScheduledThreadPoolExecutor? = null
    private var progressRunning = false
    /**
     * Both bounds are milliseconds into the track, set from the full duration on prepare and then
     * from CropView through onUpdateTime.
     */
    private var startTime = 0
    private var endTime = 0
    private var seeking = false
    /**
     * Resets and synchronously loads the current path, then wires every control. It runs again for
     * each newly picked file, so the listeners and the format adapter are rebuilt each time.
     */
    private fun preparePlayer() {
        player.reset()
        player.setDataSource(mMediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener {
            if (!prepared) {// 初始化控件值
                val duration = MediaScanner.formatTime(player.duration)
                tv_crop.text = "已选：$duration"
                tv_play.text = "播放：00:00:00"
                tv_all.text = "全部：$duration"
                tv_time1.text = "00:00:00"
                tv_time2.text = duration
                sb_music.max = player.duration
                sb_music.progress = 0
                // Hands CropView the full length and this activity as its Listener, so later crop
                // drags arrive in onUpdateTime.
                cropView.setListener(player.duration, this)
                startTime = 0
                endTime = player.duration
                prepared = true
            }
        }
        player.setOnCompletionListener { btnPlay.setImageResource(R.mipmap.ic_play) }
        tv_title.text = mMediaModel.name
        // 播放开始/停止点击
        btnPlay.setOnClickListener {
            if (player.isPlaying) {
                btnPlay.setImageResource(R.mipmap.ic_play)
                player.pause()
                // The ticks stop with playback, so a pause keeps its place.
                stopProgressTimer(false)
            } else {
                btnPlay.setImageResource(R.mipmap.ic_pause)
                player.start()
                startProgressTimer()
            }
        }
        // SeekBar进度变化
        sb_music.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                tv_time1.text = MediaScanner.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // Converts relative progress back to an absolute position: progress 3000 with
                // startTime 5000 seeks to 8000.
                player.seekTo(sb_music.progress + startTime)
            }
        })
        // 输出格式rv
        val adapter = TransformTypeAdapter()
        // The adapter must already have a checked item; `!!` throws if checkData is null.
        mTransformType = adapter.checkData!!
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.selectPosition(position)) mTransformType = adapter.getItem(position)
        }
        recycler_transform.layoutManager = GridLayoutManager(this, 3)
        (recycler_transform.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_transform.adapter = adapter
        // 点击转换按钮
        tvSwitch.setOnClickListener {
            // The comparison ignores case, so "song.MP3" with type "mp3" counts as unchanged and
            // only shows a tip.
            if (!mMediaModel.path.endsWith(mTransformType.type, true)) {
                // The crop must span at least 1000 ms; conversion continues in onAdClosed once the
                // ad closes.
                if (endTime - startTime >= 1000) {
                    PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
                        override fun onGranted() {
                            showAd()
                        }
                    }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                } else {
                    showNormalTip(topBar, "裁剪时长最短1秒钟")
                }

            } else {
                showNormalTip(topBar, "未改变格式，无需转换")
            }
        }
    }

    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    private fun startTransform() {
        showLoading("转换中")

        // The output goes into the app music directory under a generated name, with the format
        // type lowercased as its extension.
        val outputPath = "${App.getInstance().musicDir}/${FileNameUtil.generateFileName()}.${mTransformType.type.lowercase(Locale.CHINA)}"
        val list = RxFFmpegCommandList()
        list.append("-i")
        list.append(mMediaModel.path)
        list.append("-ss")
        // Integer division drops the milliseconds: startTime 2500 and endTime 7900 give "-ss 2 -t
        // 5".
        list.append((startTime / 1000).toString())
        list.append("-t")
        list.append(((endTime - startTime) / 1000).toString())
        // The format's extra options are split on single spaces and appended before the output
        // path; a null cmd adds nothing.
        mTransformType.cmd?.split(" ")?.forEach {
            list.append(it)
        }
        list.append(outputPath)
        // Kept in a field so onDestroy can dispose it if the command is still running.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Transform-onCancel")
            }

            override fun onError(s: String?) {
                hideLoading()
                showErrorTip(topBar, "音频有误或已被处理过！")
            }

            // Makes the new file visible to the media scanner, tells listeners to reload their
            // data, then closes this screen.
            override fun onFinish() {
                println("Transform-onFinish")
                hideLoading()
                MediaScanner.scanFile(mContext, outputPath)
                EventBus.getDefault().post(UpdateDataEvent())
                Toast.makeText(this@TransformActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Transform-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(ffmpegSubscriber!!)
    }

    // 开启进度更新
    private fun startProgressTimer() {
        // The tick task is only scheduled when none is running, so a repeated play does not stack
        // tasks.
        if (!progressRunning) {
            progressRunning = true
            // Because progressRunning is already true, this call resets it to false and replaces
            // the executor with a fresh one. The flag is then set again, so a later stop shuts
            // this executor down.
            stopProgressTimer(false)
            progressRunning = true
            progressExecutor!!.scheduleAtFixedRate(
                { playbackHandler.sendEmptyMessage(0) },
                0,
                50, TimeUnit.MILLISECONDS
            )
        }
    }

    // 停止进度更新
    private fun stopProgressTimer(isExit: Boolean) {
        // Does nothing when no ticks are running. Otherwise it drops pending tick messages and
        // shuts the executor down. Unless the activity is exiting, it creates a fresh two-thread
        // executor, so the next start has one to schedule on.
        if (progressRunning) {
            progressRunning = false
            playbackHandler.removeMessages(0)
            try {
                if (progressExecutor != null) {
                    progressExecutor!!.shutdown()
                    progressExecutor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isExit) progressExecutor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_transform
    }

    override fun initViews() {
        topBar.setTitle("格式转换")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // 音频文件
        val media = intent.getParcelableExtra<MediaModel>("Model")
        if (media == null) {
            finish()
            return
        }
        mMediaModel = media
        preparePlayer()
        // Turns off swipe-back only when the first child of the content root is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout){
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }
        cropView.post { cropView.refreshView() }
        val launcher =
            registerForActivityResult(PickerMediaContract()) {
                // Only the first picked item is used, and picking the file already loaded changes
                // nothing.
                if (it.isPicked) {
                    val model = it.resultData[0]
                    // 需要更新路径
                    if (mMediaModel.path != model.path) {
                        mMediaModel = model
                        prepared = false
                        preparePlayer()
                    }
                }
            }
        llSelectAudio.setOnClickListener(LaunchPickerClickListener(launcher))

        showBannerAd(flSplash, findViewById<ViewGroup>(R.id.bannerView2))
    }


    override fun onAdClosed() {
        super.onAdClosed()
        // Posting to topBar runs the conversion on the main thread after the close callback
        // returns.
        topBar.post {
            startTransform()
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // Passing true stops the ticks without creating a new executor, before the player is
        // released.
        stopProgressTimer(true)
        ffmpegSubscriber?.dispose()
        player.release()
    }

    override fun onImageClick() {
        // Each of the first three image clicks posts its own page index (0, 1 or 2) and closes
        // this screen.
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
        // Applies the same format, length and permission checks as the tvSwitch button.
        if (!mMediaModel.path.endsWith(mTransformType.type, true)) {
            if (endTime - startTime >= 1000) {
                PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
                    override fun onGranted() {
                        showAd()
                    }
                }, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
            } else {
                showNormalTip(topBar, "裁剪时长最短1秒钟")
            }

        } else {
            showNormalTip(topBar, "未改变格式，无需转换")
        }
    }

    override fun onPause() {
        // The position is recorded even when paused, so onResume always seeks back to it.
        pausePosition = player.currentPosition
        if (player.isPlaying) {
            btnPlay.setImageResource(R.mipmap.ic_play)
            player.pause()
            stopProgressTimer(false)
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Playback resumes from where onPause left it.
        player.seekTo(pausePosition)
    }

    override fun onUpdateTime(start: Int, end: Int) {
        // The player only seeks when the start bound moves, so dragging just the end handle keeps
        // the current position. For example, start 2000 and end 9000 show formatTime(7000) and set
        // sb_music.max to 7000.
        if (startTime != start) {
            startTime = start
            player.seekTo(start)
        }
        if (endTime != end) {
            endTime = end
        }
        val duration = MediaScanner.formatTime(endTime - startTime)
        tv_time2.text = duration
        tv_crop.text = "已选：${tv_time2.text}"
        tv_play.text = "播放：${MediaScanner.formatTime(startTime)}"
        sb_music.max = endTime - startTime
    }
}
