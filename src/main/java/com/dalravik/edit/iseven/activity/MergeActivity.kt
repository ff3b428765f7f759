/*
 * Lets the user pick up to two audio files, trim each one, set its volume and join them into one
 * MP3 in the music directory. A pick rebuilds mergeList from selectedMedia, and refreshMusicList
 * inflates one row per entry with its own MediaPlayer, crop view and volume bar. These controls
 * write the start, end and volume back to the row's MergeModel. Saving checks that every clip is
 * at least one second long, asks for storage permission and shows an ad, and startMerge runs only
 * once the ad closes. trimItem then renders the clips to temp files one after another through
 * FFmpeg, and the last one hands off to concatAndSave, which joins the temp files, deletes them
 * and closes the screen.
 */
package com.dalravik.edit.iseven.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.util.PermissionHelper
import com.dalravik.edit.iseven.ad.AdActivity
import com.dalravik.edit.iseven.entity.MergeModel
import com.dalravik.edit.iseven.entity.PageEvent
import com.dalravik.edit.iseven.entity.UpdateDataEvent
import com.dalravik.edit.iseven.view.CropView
import com.dalravik.edit.iseven.view.ImageLayout
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaScanner
import com.quexin.pickmedialib.PickerMediaContract
import com.quexin.pickmedialib.PickerMediaParameter
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import org.greenrobot.eventbus.EventBus
import premiere.audio.video.editing.R
import kotlin.concurrent.thread

/**
 * Also serves as ImageLayout's click listener. Three of its callbacks post a PageEvent and close
 * the screen, and the fourth runs the same checks as the save button.
 */
@SuppressLint("SetTextI18n")
class MergeActivity : AdActivity(), ImageLayout.OnItemClickListener {

    /**
     * Holds the FFmpeg job that is running now. Each trim and the final concat replace it, so
     * onDestroy can dispose only the latest job.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    /**
     * Holds the picker result in the same order as mergeList, so one index removes a row from
     * both. It is also handed back to the picker as the preselection.
     */
    private val selectedMedia: ArrayList<MediaModel> = ArrayList()
    private val mergeList: ArrayList<MergeModel> = ArrayList()

    /**
     * Lists the temp files written by trimItem in row order, and concatAndSave joins them in that
     * order.
     */
    private val pathList: ArrayList<String> = ArrayList()

    /**
     * Renders row position to its own temp MP3 with that row's trim range and volume. On success
     * it chains to the next row, or after the last row to concatAndSave, so the runs happen
     * strictly one after another.
     */
    private fun trimItem(position: Int) {
        val path = App.getInstance().getTempDir() + "/temp${position}.mp3"
        val model = mergeList[position]
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(model.mediaModel.path)
        commandList.append("-ss")
        // Times are in milliseconds and integer division drops the fraction, so the cut lands on
        // whole seconds. For example, startTime 2500 and endTime 7900 give -ss 2 and -t 5.
        commandList.append((model.startTime / 1000).toString())
        commandList.append("-t")
        commandList.append(((model.endTime - model.startTime) / 1000).toString())
        commandList.append("-af")
        // volume is the seek bar value divided by 100, so 80% becomes volume=0.8 in the audio
        // filter.
        commandList.append("volume=" + model.volume)
        commandList.append(path)

        subscriber = object : RxFFmpegSubscriber() {
            // A failed row stops the chain here, and concatAndSave is never reached.
            override fun onError(message: String?) {
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                // The path is added only on success, so pathList stays in row order.
                pathList.add(path)

                val index = position + 1
                // With two rows, position 0 finishes and calls trimItem(1). Position 1 then
                // finishes, index 2 equals the list size, and the concat starts.
                if (index >= mergeList.size) {
                    concatAndSave()
                } else {
                    trimItem(index)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    /**
     * Registers the picker contract and wires the add and save buttons. The AndroidX result API
     * requires this registration to happen before the activity is started.
     */
    private fun initPicker() {
        val launcher = registerForActivityResult(PickerMediaContract()) {
            if (it.isPicked) {
                // A new pick replaces the whole list rather than adding to it, so earlier trims
                // and volumes are reset.
                selectedMedia.clear()
                selectedMedia.addAll(it.resultData)
                // The old rows' players go with them.
                mergeList.forEach { model -> model.mediaPlayer?.release() }
                mergeList.clear()
                for (m in selectedMedia) {
                    mergeList.add(MergeModel(m))
                }
                refreshMusicList()
            }
        }
        findViewById<LinearLayout>(R.id.ll_add).setOnClickListener {
            val request = PickerMediaParameter()
            request.audio()
            // Allows at most two files. The save button needs at least two rows, so a merge always
            // joins exactly two clips.
            request.max(2)
            request.selectedData(selectedMedia)
            launcher.launch(request)
        }
        // Opens the picker as soon as the screen is set up.
        findViewById<LinearLayout>(R.id.ll_add).performClick()
        findViewById<QMUIAlphaTextView>(R.id.qib_save).setOnClickListener {
            if (selectedMedia.size == 0) {
                showErrorTip(findViewById(R.id.topBar), "")
                return@setOnClickListener
            }
            var flag = true
            // Any clip shorter than 1000 ms blocks the save; a start of 3000 and an end of 3800
            // leaves only 800 ms.
            for (model in mergeList) {
                if (model.endTime - model.startTime < 1000) {
                    flag = false
                }
            }
            if (flag) {
                // The ad is shown only after storage permission is granted, and the merge itself
                // starts from onAdClosed.
                PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
                    override fun onGranted() {
                        showAd()
                    }
                }, "android.permission.MANAGE_EXTERNAL_STORAGE")
            } else {
                showNormalTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
    }

    /**
     * Joins the temp files with FFmpeg's concat protocol into a file named by
     * FileNameUtil.generateFileName in the music directory. The audio stream is copied rather than
     * re-encoded.
     */
    private fun concatAndSave() {
        val path = App.getInstance()
            .getMusicDir() + "/" + FileNameUtil.generateFileName() + ".mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        // With temp0.mp3 and temp1.mp3 this builds concat:…/temp0.mp3|…/temp1.mp3| before the last
        // bar is cut off.
        val buffer = StringBuffer("concat:")
        for (tempPath in pathList) {
            buffer.append(tempPath)
            buffer.append("|")
        }
        // drop the trailing "|"
        commandList.append(buffer.substring(0, buffer.length - 1))
        commandList.append("-acodec")
        commandList.append("copy")
        commandList.append(path)
        subscriber = object : RxFFmpegSubscriber() {

            override fun onError(message: String?) {
                // Temp files are deleted off the UI thread whether the concat fails or succeeds.
                thread {
                    for (tempPath in pathList) {
                        FileNameUtil.deleteFile(tempPath)
                    }
                }
                hideLoading()
                showErrorTip(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                thread {
                    for (tempPath in pathList) {
                        FileNameUtil.deleteFile(tempPath)
                    }
                    // UI work moves back to the main thread only after all the deletes are done.
                    runOnUiThread {
                        hideLoading()
                        // Registers the new file with the media store, and the UpdateDataEvent
                        // lets EventBus subscribers reload their data.
                        MediaScanner.scanFile(mContext, path)
                        EventBus.getDefault().post(UpdateDataEvent())
                        Toast.makeText(this@MergeActivity, "已保存", Toast.LENGTH_SHORT)
                            .show()
                        this@MergeActivity.finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: $progress")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    /**
     * Rebuilds every row from mergeList. Each row gets a fresh MediaPlayer, and its crop view,
     * play, delete and volume controls are bound to that row's MergeModel.
     */
    private fun refreshMusicList() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        mergeList.forEachIndexed { index, it ->
            val view = LayoutInflater
                .from(this)
                .inflate(R.layout.item_music, findViewById(R.id.ll_music_list), false)
            // Odd rows (the second, fourth and so on) get the alternate wave art, slider art and
            // colour, so neighbouring clips look different.
            if (index % 2 == 1) {
                view.findViewById<CropView>(R.id.cropView)
                    .setCropMusicResource(R.mipmap.ic_wave)
                view.findViewById<CropView>(R.id.cropView)
                    .setCropLeftResource(R.mipmap.ic_crop_slider_left2)
                view.findViewById<CropView>(R.id.cropView)
                    .setCropRightResource(R.mipmap.ic_crop_slider_right2)
                view.findViewById<CropView>(R.id.cropView)
                    .setViewColor(Color.parseColor("#FB476A"))
            }
            // refreshView is posted so it runs once the row is attached.
            view.findViewById<CropView>(R.id.cropView).post {
                view.findViewById<CropView>(R.id.cropView).refreshView()
            }
            view.findViewById<TextView>(R.id.tv_title1)
                .text = it.mediaModel.name
            val mediaPlayer = MediaPlayer().apply {
                setDataSource(it.mediaModel.path)
                isLooping = false
                prepare()
                setOnPreparedListener { player ->
                    if (!it.isPrepared) {
                        view.findViewById<TextView>(R.id.tv_time1)
                            .text = "00:00:00"
                        view.findViewById<TextView>(R.id.tv_time2)
                            .text = MediaScanner.formatTime(player.duration)
                        view.findViewById<CropView>(R.id.cropView).setListener(
                            player.duration,
                            object : CropView.Listener {
                                // The player seeks only when the left handle moves, so playback
                                // starts from the new trim start. The labels always show the
                                // handles' current times.
                                override fun onUpdateTime(startTime: Int, endTime: Int) {
                                    if (it.startTime != startTime) {
                                        it.startTime = startTime
                                        it.mediaPlayer?.seekTo(startTime)
                                    }
                                    if (it.endTime != endTime) {
                                        it.endTime = endTime
                                    }
                                    view.findViewById<TextView>(R.id.tv_time1)
                                        .text = MediaScanner.formatTime(startTime)
                                    view.findViewById<TextView>(R.id.tv_time2)
                                        .text = MediaScanner.formatTime(endTime)
                                }
                            })
                        // Until the right handle is dragged, the clip runs to the end of the file.
                        it.endTime = player.duration
                        it.isPrepared = true
                    }
                }
                setOnCompletionListener {
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                        .setImageResource(R.mipmap.ic_play1)
                }
            }
            // The player is stored on the model so onPause, onDestroy, a new pick and the other
            // rows' play buttons can reach it.
            it.mediaPlayer = mediaPlayer
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_delete).setOnClickListener { _ ->
                if (it.mediaPlayer?.isPlaying == true) {
                    it.mediaPlayer?.pause()
                }
                it.mediaPlayer?.release()
                // The index is looked up at click time because earlier deletes shift positions.
                // The same index fits selectedMedia, mergeList and the row container, since all
                // three are built in the same order.
                val index = mergeList.indexOf(it)
                selectedMedia.removeAt(index)
                mergeList.removeAt(index)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(index)
                // With fewer than two rows there is nothing to join, so the save button is hidden.
                if (findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2) {
                    findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.GONE
                }
            }
            view.findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener { _ ->
                mergeList.forEachIndexed { index, other ->
                    if (other != it) {
                        if (other.mediaPlayer?.isPlaying == true) {
                            other.mediaPlayer?.pause()
                            val row = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                            row.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                                .setImageResource(R.mipmap.ic_play1)
                        }
                    }
                }
                if (it.mediaPlayer?.isPlaying == true) {
                    it.mediaPlayer?.pause()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                        .setImageResource(R.mipmap.ic_play1)
                } else {
                    it.mediaPlayer?.start()
                    view.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                        .setImageResource(R.mipmap.ic_pause1)
                }
            }
            view.findViewById<SeekBar>(R.id.sb_volume)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {

                        // Progress is divided by 100, so 50 gives 0.5, which trimItem later passes
                        // to the volume filter.
                        it.volume = progress.toFloat() / 100
                        view.findViewById<TextView>(R.id.tv_volume_p1)
                            .text = "${progress}%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {

                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {

                    }
                })
            findViewById<LinearLayout>(R.id.ll_music_list)
                .addView(view)
        }
        // The save button appears only when there are at least two rows.
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<QMUIAlphaTextView>(R.id.qib_save)
                .visibility = View.VISIBLE
        } else {
            findViewById<QMUIAlphaTextView>(R.id.qib_save)
                .visibility = View.GONE
        }
    }

    /**
     * Clears pathList so temp files from an earlier attempt are not joined again, then starts the
     * chain at row 0.
     */
    private fun startMerge() {
        showLoading("合并中")
        pathList.clear()
        trimItem(0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_merge
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("拼接")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // 禁用侧滑返回
        val decorView = findViewById<View>(android.R.id.content) as? ViewGroup
        // Swipe-back is turned off only when the content view's first child is QMUI's
        // SwipeBackLayout; other layouts are left alone.
        if (decorView?.getChildAt(0) is com.qmuiteam.qmui.arch.SwipeBackLayout) {
            (findViewById<View>(android.R.id.content) as? ViewGroup)
                ?.getChildAt(0)?.let {
                    (it as com.qmuiteam.qmui.arch.SwipeBackLayout).setEnableSwipeBack(false)
                }
        }

        initPicker()

        showBannerAd(
            findViewById(R.id.bannerView),
            findViewById(R.id.bannerView2)
        )
    }

    override fun onAdClosed() {
        super.onAdClosed()
        // Posting queues the merge on the main thread, so it runs after this callback returns.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            startMerge()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes only the latest FFmpeg job, then releases every row's player.
        subscriber?.dispose()
        mergeList.forEach { it.mediaPlayer?.release() }
    }

    /**
     * Each of the first three image callbacks posts a PageEvent with its own index (0, 1 or 2) and
     * closes this screen.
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
        // Runs the same checks as the save button in the same order: first that something is
        // picked, then that no clip is under one second, before asking for permission and showing
        // the ad.
        if (selectedMedia.size == 0) {
            showErrorTip(findViewById(R.id.topBar), "未选择音频")
            return
        }
        var flag = true
        for (model in mergeList) {
            if (model.endTime - model.startTime < 1000) {
                flag = false
            }
        }
        if (flag) {
            PermissionHelper.requestPermissions(this, object : PermissionHelper.PermissionCallback {
                override fun onGranted() {
                    showAd()
                }
            }, "android.permission.MANAGE_EXTERNAL_STORAGE")
        } else {
            showNormalTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses any playing row when the screen leaves the foreground and resets its play icon so
        // the button matches the player.
        mergeList.forEachIndexed { index, it ->
            if (it.mediaPlayer?.isPlaying == true) {
                it.mediaPlayer?.pause()
                val row = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                row.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(R.mipmap.ic_play1)
            }
        }
    }
}
