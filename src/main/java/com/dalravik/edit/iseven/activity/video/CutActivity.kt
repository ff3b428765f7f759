/*
 * Trims a video to a span chosen on a CutVideoView and exports that span with FFmpeg into the
 * app's movies directory. initPlayer reads the player's duration, sets the bounds to the whole
 * clip and registers a listener that keeps startTime, endTime and the two time labels in step with
 * the selection. exportVideo skips the work when nothing was loaded or nothing was trimmed.
 * Otherwise it runs an RxFFmpeg command with the base class's export subscriber. showErrorDialog
 * and onExportSuccess override base-class hooks that report the outcome.
 */
package com.dalravik.edit.iseven.activity.video

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.util.FileNameUtil
import com.dalravik.edit.iseven.view.CutVideoView
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.MediaScanner
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import kotlinx.android.synthetic.main.activity_fun_cut.*
import org.jetbrains.anko.startActivity
import premiere.audio.video.editing.R

@SuppressLint("SetTextI18n")
class CutActivity : BaseFunctionActivity() {

    /**
     * Selection bounds in the player's duration units; exportVideo divides them by 1000 to hand
     * seconds to ffmpeg.
     */
    private var startTime = 0
    private var endTime = 0
    private var duration = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_fun_cut
    }

    override fun initViews() {
        super.initViews()
        topBar.setTitle("视频剪辑")
        showBannerAd(fl_container1, fl_container2)

        // Deferred with post so refreshView runs on a later UI pass, after the view has been laid
        // out.
        cut_video_view.post {
            cut_video_view.refreshView(videoPath)
        }
    }

    override fun exportVideo() {
        // Both bounds are still zero when initPlayer has not run or the reported duration was 0.
        if (startTime == 0 && endTime == 0) {
            showNormalTip(topBar, "视频加载失败")
            return
        }
        if (startTime == 0 && endTime == duration) {
            showNormalTip(topBar, "未裁剪，无需导出")
            return
        }
        showLoading("正在导出")
        val moviesDir = App.getInstance().moviesDir
        val timeStamp = FileNameUtil.timeStamp()
        // The output keeps the source extension, so for "clip.mp4" the suffix is ".mp4" and ffmpeg
        // chooses the same container.
        val suffixPosition = videoPath.lastIndexOf(".")
        val suffix = videoPath.substring(suffixPosition)
        val savePath = "$moviesDir/VID_" + timeStamp + suffix

        val commandList = RxFFmpegCommandList()
        commandList.append("-i").append(videoPath)
        // With -ss after -i the seek applies to the output, so ffmpeg decodes up to the start
        // point. For start 1500 and end 4000 this gives -ss 1.5 -t 2.5.
        commandList.append("-ss")
            .append((startTime / 1000f).toString())
            .append("-t")
            .append(((endTime - startTime) / 1000f).toString())
        commandList.append(savePath)

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(createExportSubscriber(savePath))
    }

    override fun showErrorDialog(message: String?) {
        val builder = QMUIDialog.MessageDialogBuilder(mContext)
        // A null or empty message falls back to a fixed failure text.
        val msg = if (message.isNullOrEmpty()) {
            "裁剪失败，视频有误或格式不支持！"
        } else {
            message
        }
        builder.setMessage(msg)
        // The dialog can only be closed through its single button.
        builder.setCancelable(false)
        builder.setCanceledOnTouchOutside(false)
        builder.addAction("确定", DismissListener)
        builder.show()
    }

    override fun onExportSuccess(savePath: String) {
        MediaScanner.scanFile(mContext, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    override fun initPlayer() {
        // Both bounds start at the full length, so an untouched selection matches the skip check
        // in exportVideo.
        duration = video_player.getDuration().toInt()
        startTime = 0
        endTime = duration
        cut_video_view.setListener(duration, object : CutVideoView.Listener {
            override fun onUpdateTime(start: Int, end: Int) {
                if (startTime != start) {
                    startTime = start
                }
                if (endTime != end) {
                    endTime = end
                }
                tv_time1.text = MediaScanner.formatTime(start)
                tv_time2.text = MediaScanner.formatTime(end)
            }
        })
    }

    /**
     * A single stateless listener shared by every error dialog; it only dismisses the dialog it is
     * given.
     */
    private object DismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(
            dialog: QMUIDialog,
            index: Int
        ) {
            dialog.dismiss()
        }
    }

    companion object {

        /**
         * With a null context nothing is started.
         */
        fun start(context: Context?, media: String) {
            context?.startActivity<CutActivity>(
                EXTRA_VIDEO to media
            )
        }
    }
}
