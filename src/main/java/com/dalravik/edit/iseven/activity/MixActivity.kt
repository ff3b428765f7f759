/*
 * Lets the user pick up to five audio files, trim each with a crop bar, set its volume and preview
 * it, then mixes them into one MP3 with FFmpeg. Picking fills pickedMedia and mergeList one-to-one
 * and rebuilds one row per entry, and each row's listeners write start, end and volume back into
 * its MergeModel. Saving checks that every trim is at least one second, asks for storage
 * permission and shows an ad, and the mix itself starts from onAdClosed. Each MergeModel is first
 * encoded alone to a temp MP3, in list order, then all temp files go into one amix command whose
 * result is saved to the music folder.
 */
package com.dalravik.edit.iseven.activity

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Color
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.R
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
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaScanner
import com.quexin.pickmedialib.PickerMediaContract
import com.quexin.pickmedialib.PickerMediaParameter
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import org.greenrobot.eventbus.EventBus
import kotlin.concurrent.thread

/**
 * Besides the mixing screen, it serves as the ImageLayout click listener, whose four callbacks
 * either switch pages through EventBus or start a save.
 */
@SuppressLint("SetTextI18n")
class MixActivity : AdActivity(),
    ImageLayout.OnItemClickListener {

    /**
     * Holds only the subscriber of the command started most recently, because each encode or mix
     * step replaces it; onDestroy disposes whichever one is current.
     */
    private var commandSubscriber: RxFFmpegSubscriber? = null

    /**
     * Kept at the same positions as mergeList, because the delete handler removes the same index
     * from both lists.
     */
    private val pickedMedia = arrayListOf<MediaModel>()
    private val mergeList = arrayListOf<MergeModel>()
    /**
     * Filled by encodeSegment in mergeList order, so its size is the amix input count and its
     * entries are deleted once the mix finishes.
     */
    private val tempFiles = arrayListOf<String>()

    override fun getLayoutId(): Int {
        return premiere.audio.video.editing.R.layout.activity_mix
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("混合")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        // Edge swipes no longer close the screen when the content's first child is a
        // SwipeBackLayout; with any other layout nothing changes.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }

        // Registers the picker launcher here, during view setup, as the Activity Result API
        // requires registration before the activity is started.
        initPicker()

        showBannerAd(
            findViewById<FrameLayout>(R.id.bannerView),
            findViewById<ViewGroup>(premiere.audio.video.editing.R.id.bannerView2)
        )
    }

    override fun onAdClosed() {
        super.onAdClosed()

        // Posting defers the mix until the view's message queue runs, after the ad-closing
        // callback has returned.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            startMixing()
        }
    }

    private fun startMixing() {
        showLoading("混合中")

        // Clearing first keeps paths from an earlier run out of the next amix input list.
        tempFiles.clear()

        // Needs mergeList to be non-empty, because encodeSegment reads mergeList[index] directly.
        encodeSegment(0)
    }

    /**
     * Encodes one trimmed, volume-adjusted segment, then calls itself from onFinish for the next
     * index. The steps therefore run one after another, and after the last one mixTracks runs. An
     * error stops the chain and leaves mixTracks uncalled.
     */
    private fun encodeSegment(index: Int) {
        val tempPath = App.getInstance().tempDir + "/temp" + index + ".mp3"
        tempFiles.add(tempPath)

        val mergeModel = mergeList[index]

        val commandList = RxFFmpegCommandList()

        commandList.append("-i") // Input flag
        commandList.append(mergeModel.mediaModel.path) // Input file path

        commandList.append("-ss") // Start time flag
        // Milliseconds are turned into whole seconds by integer division, so a trim from 2500 to
        // 9800 ms passes -ss 2 and -t 7, dropping the fractions.
        commandList.append((mergeModel.startTime / 1000).toString()) // Crop start time

        commandList.append("-t") // Duration flag (from start to end)
        commandList.append(((mergeModel.endTime - mergeModel.startTime) / 1000).toString()) // Crop duration

        commandList.append("-af") // Audio filter flag
        // The volume comes from the SeekBar as progress / 100f, so a slider at 50 gives the filter
        // volume=0.5.
        commandList.append("volume=${mergeModel.volume}") // Set volume (100% = 1.0, 50% = 0.5, etc.)

        commandList.append(tempPath) // Output file path


        commandSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                val next = index + 1
                if (next >= mergeList.size) {
                    // Runs only after the segment at the last index has been written, so tempFiles
                    // by then holds one path per row.
                    mixTracks()
                } else {
                    encodeSegment(next)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }

            override fun onError(message: String?) {
                hideLoading()

                showErrorTip(
                    findViewById(R.id.topBar),
                    "音频有误或已被处理过！"
                )
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(commandSubscriber)
    }

    private fun initPicker() {
        val launcher = registerForActivityResult(PickerMediaContract())
        { results ->
            if (results.isPicked) {
                // The picker receives pickedMedia as its preselection, so the returned list is the
                // whole new selection and replaces the old one.
                pickedMedia.clear()
                pickedMedia.addAll(results.resultData)

                // The old rows' players go with them.
                mergeList.forEach { it.mediaPlayer?.release() }
                mergeList.clear()
                // One MergeModel per picked file, in the same order, which the delete handler
                // relies on when it removes the same index from both lists.
                for (model in pickedMedia) {
                    val mergeModel = MergeModel(model)
                    mergeList.add(mergeModel)
                }

                populateMusicList()
            }
        }

        findViewById<LinearLayout>(R.id.ll_pick_music).setOnClickListener {
            launcher.launch(PickerMediaParameter().apply {
                audio()
                max(5)
                selectedData(pickedMedia)
            })
        }
        // Opens the picker as soon as the screen is set up, so the user starts by choosing audio.
        findViewById<LinearLayout>(R.id.ll_pick_music)
            .performClick()

        findViewById<QMUIAlphaTextView>(R.id.qib_save).setOnClickListener {
            // 检查是否有任何项的裁剪时长小于 1 秒
            var flag = true
            // Every row is checked, and a single trim shorter than 1000 ms blocks saving and shows
            // the too-short tip instead.
            for (model in mergeList) {
                if (model.endTime - model.startTime < 1000) {
                    flag = false
                }
            }

            if (flag) {
                PermissionHelper.requestPermissions(
                    this@MixActivity,
                    PermissionHelper.PermissionCallback {
                        showAd()
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            } else {
                showNormalTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
            }
        }
    }

    /**
     * Builds one FFmpeg command with every temp segment as an input and amix as the filter,
     * writing an MP3 under the music directory named by FileNameUtil.
     */
    private fun mixTracks() {
        val outputPath = App.getInstance().musicDir + "/" +
                FileNameUtil.generateFileName() + ".mp3"

        val commandList = RxFFmpegCommandList()

        tempFiles.forEach {
            commandList.append("-i")  // Input file flag
            commandList.append(it)  // Input file path
        }

        commandList.append("-filter_complex")  // Complex filter flag

        // The first radio button makes the output as long as the longest segment; otherwise it
        // stops at the end of the shortest one.
        val filter = if (findViewById<RadioButton>(R.id.rb_mix1).isChecked) {
            "amix=inputs=${tempFiles.size}:duration=longest"
        } else {
            "amix=inputs=${tempFiles.size}:duration=shortest"
        }
        commandList.append(filter)  // Mix all inputs into one output

        commandList.append("-f")  // Output format flag
        commandList.append("mp3")  // Output MP3 format

        commandList.append(outputPath)  // Output file path

        commandSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // Temp files are deleted on a background thread, and the UI work then runs back on
                // the main thread.
                thread {
                    // clean cache
                    for (file in tempFiles) {
                        FileNameUtil.deleteFile(file)
                    }

                    runOnUiThread {
                        hideLoading()
                        // 更新媒体库
                        MediaScanner.scanFile(
                            mContext,
                            outputPath
                        )
                        EventBus.getDefault().post(UpdateDataEvent())

                        // 提示一下
                        Toast.makeText(
                            this@MixActivity,
                            "已保存",
                            Toast.LENGTH_SHORT
                        ).show()

                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }

            // Any failure hides the loading state and shows the same tip as a failed encode, and
            // the temp files stay on disk.
            override fun onError(message: String?) {
                hideLoading()

                showErrorTip(
                    findViewById(R.id.topBar),
                    "音频有误或已被处理过！"
                )
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(commandSubscriber)
    }

    /**
     * Rebuilds every row from mergeList, creating a MediaPlayer for each and wiring crop, play,
     * delete and volume handlers. The save area is shown only when there are at least two rows.
     */
    private fun populateMusicList() {
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()

        for ((index, mergeModel) in mergeList.withIndex()) {
            val musicView = LayoutInflater.from(this).inflate(
                premiere.audio.video.editing.R.layout.item_music1,
                findViewById(R.id.ll_music_list),
                false
            )

            // Rows at odd positions (the second, fourth, and so on) get different wave and slider
            // images and a different color, so neighbouring rows look different.
            if (index % 2 == 1) {
                musicView.findViewById<CropView>(R.id.crop_view)
                    .setCropMusicResource(premiere.audio.video.editing.R.mipmap.icon_wave)
                musicView.findViewById<CropView>(R.id.crop_view)
                    .setCropLeftResource(premiere.audio.video.editing.R.mipmap.ic_crop_slider_left)
                musicView.findViewById<CropView>(R.id.crop_view)
                    .setCropRightResource(premiere.audio.video.editing.R.mipmap.ic_crop_slider_right)
                musicView.findViewById<CropView>(R.id.crop_view)
                    .setViewColor(Color.parseColor("#FB476A"))
            }

            // refreshView is posted so that it runs after the new row has been laid out.
            musicView.findViewById<CropView>(R.id.crop_view).post {
                musicView.findViewById<CropView>(R.id.crop_view).refreshView()
            }

            musicView.findViewById<TextView>(R.id.tv_title1).text =
                mergeModel.mediaModel.name

            // 设置播放器
            val mediaPlayer = MediaPlayer().apply {
                setDataSource(mergeModel.mediaModel.path)
                isLooping = false
                // prepare() is synchronous and reads the file on the calling thread, here the main
                // thread.
                prepare()
            }

            mediaPlayer.setOnPreparedListener {
                // The isPrepared flag makes this setup run once per MergeModel: it shows the full
                // length, attaches the crop listener, and sets endTime to the whole duration.
                if (!mergeModel.isPrepared) {
                    musicView.findViewById<TextView>(R.id.tv_time1).text = "00:00:00"

                    musicView.findViewById<TextView>(R.id.tv_time2).text =
                        MediaScanner.formatTime(it.duration)

                    musicView.findViewById<CropView>(R.id.crop_view)
                        .setListener(it.duration, object : CropView.Listener {
                            override fun onUpdateTime(startTime: Int, endTime: Int) {
                                // When the left handle moves, the player seeks to the new start,
                                // so the next play begins at the trimmed start.
                                if (mergeModel.startTime != startTime) {
                                    mergeModel.startTime = startTime
                                    mergeModel.mediaPlayer?.seekTo(mergeModel.startTime)
                                }
                                if (mergeModel.endTime != endTime) {
                                    mergeModel.endTime = endTime
                                }

                                musicView.findViewById<TextView>(R.id.tv_time1).text =
                                    MediaScanner.formatTime(startTime)

                                musicView.findViewById<TextView>(R.id.tv_time2).text =
                                    MediaScanner.formatTime(endTime)
                            }
                        })

                    mergeModel.endTime = it.duration

                    mergeModel.isPrepared = true
                }
            }

            mediaPlayer.setOnCompletionListener {
                // 重置图标
                musicView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play1)
            }

            // Stored on the model so that the play, delete, pause and destroy code can reach every
            // player through mergeList.
            mergeModel.mediaPlayer = mediaPlayer

            musicView.findViewById<QMUIAlphaImageButton>(R.id.qib_delete).setOnClickListener {
                if (mergeModel.mediaPlayer?.isPlaying == true) {
                    mergeModel.mediaPlayer?.pause()
                }
                mergeModel.mediaPlayer?.release()

                // The position is looked up again instead of using the loop index, because earlier
                // deletions shift every later row down.
                val tempIndex = mergeList.indexOf(mergeModel)
                pickedMedia.removeAt(tempIndex)
                mergeList.removeAt(tempIndex)
                findViewById<LinearLayout>(R.id.ll_music_list).removeViewAt(tempIndex)

                // Fewer than two rows leaves nothing to mix, so the mix options and save button
                // are hidden.
                if (findViewById<LinearLayout>(R.id.ll_music_list).childCount < 2) {
                    findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE

                    // 混合按钮
                    findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.GONE
                }

                // Recomputed because removing the first row would otherwise leave the new first
                // row showing a divider.
                updateDividers()
            }

            musicView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                .setOnClickListener {
                    // Only one track plays at a time: any other playing row is paused and its icon
                    // reset, found by its index in mergeList, which matches its child index in the
                    // list.
                    for ((tempIndex, tempMergeModel) in mergeList.withIndex()) {
                        if (tempMergeModel != mergeModel) {
                            if (tempMergeModel.mediaPlayer?.isPlaying == true) {
                                tempMergeModel.mediaPlayer?.pause()

                                findViewById<LinearLayout>(R.id.ll_music_list)
                                    .getChildAt(tempIndex)
                                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                                    .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play1)
                            }
                        }
                    }

                    // Toggles this row between playing and paused and swaps the icon to match.
                    if (mergeModel.mediaPlayer?.isPlaying == true) {
                        mergeModel.mediaPlayer?.pause()

                        musicView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play1)
                    } else {
                        mergeModel.mediaPlayer?.start()

                        musicView.findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                            .setImageResource(premiere.audio.video.editing.R.mipmap.ic_pause1)
                    }
                }

            // SeekBar 监听器
            musicView.findViewById<SeekBar>(R.id.sb_volume)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // 将音量百分比转换为 0-1 之间的值
                        mergeModel.volume = progress / 100f

                        musicView.findViewById<TextView>(R.id.tv_volume_p1).text =
                            "${progress}%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
                })

            // The divider is hidden for the first row and shown for all later rows; updateDividers
            // applies the same rule after a delete.
            musicView.findViewById<View>(R.id.v_line)
                .visibility = if (index > 0) View.VISIBLE else View.GONE

            findViewById<LinearLayout>(R.id.ll_music_list).addView(musicView)
        }

        // Mixing needs at least two tracks, so the save area appears only at two rows or more.
        if (findViewById<LinearLayout>(R.id.ll_music_list).childCount >= 2) {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.VISIBLE

            // 混合按钮
            findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.ll_mix_save).visibility = View.GONE

            // 混合按钮
            findViewById<QMUIAlphaTextView>(R.id.qib_save).visibility = View.GONE
        }
    }

    /**
     * Walks the current child views, not mergeList, so it reflects the rows after a removal.
     */
    private fun updateDividers() {
        for (i in 0 until findViewById<LinearLayout>(R.id.ll_music_list).childCount) {
            findViewById<LinearLayout>(R.id.ll_music_list)
                .getChildAt(i)
                .findViewById<View>(R.id.v_line)
                .visibility = if (i > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stops the FFmpeg command still subscribed when the screen closes, and releases the players.
     */
    override fun onDestroy() {
        super.onDestroy()
        commandSubscriber?.dispose()
        mergeList.forEach { it.mediaPlayer?.release() }
    }

    /**
     * Each of the first three callbacks posts a PageEvent with its own page number and closes this
     * screen.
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
        // Same trim and permission flow as the save button, except that an empty selection first
        // shows the no-audio tip.
        if (pickedMedia.size != 0) {
            // 检查是否有任何项的裁剪时长小于 1 秒
            var flag = true
            for (model in mergeList) {
                if (model.endTime - model.startTime < 1000) {
                    flag = false
                }
            }

            if (flag) {
                PermissionHelper.requestPermissions(
                    this@MixActivity,
                    PermissionHelper.PermissionCallback {
                        showAd()
                    },
                    Manifest.permission.MANAGE_EXTERNAL_STORAGE
                )
            } else {
                showNormalTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
            }
        } else {
            showErrorTip(findViewById(R.id.topBar), "未选择音频")
        }
    }

    /**
     * Leaving the screen pauses every playing track and resets its icon; row views are found by
     * index, matching mergeList order.
     */
    override fun onPause() {
        super.onPause()
        // 遍历并暂停每个音频的播放
        for ((index, mergeModel) in mergeList.withIndex()) {
            if (mergeModel.mediaPlayer?.isPlaying == true) {
                mergeModel.mediaPlayer?.pause()

                findViewById<LinearLayout>(R.id.ll_music_list)
                    .getChildAt(index)
                    .findViewById<QMUIAlphaImageButton>(R.id.qib_play)
                    .setImageResource(premiere.audio.video.editing.R.mipmap.ic_play1)
            }
        }
    }

}
