/*
 * Lists the audio files in the app's music folder, plays a track when it is selected, and copies a
 * track when its load button is tapped. initViews builds the adapter and its listeners, then scans
 * the folder through MediaScanner only when all-files storage permission is granted. Playback is
 * set up on a background thread that releases the previous player and prepares a new one. The
 * player is also released when a selection is cleared and when the view is destroyed. Each
 * non-null UpdateDataEvent received on the main thread schedules a rescan of the folder.
 */
package com.dalravik.edit.iseven.fragment

import android.Manifest
import android.media.MediaPlayer
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.dalravik.edit.iseven.App
import com.dalravik.edit.iseven.ad.AdFragment
import com.dalravik.edit.iseven.adapter.MusicAdapter
import com.dalravik.edit.iseven.entity.UpdateDataEvent
import com.dalravik.edit.iseven.util.FileNameUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemChildClickListener
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaScanner
import kotlinx.android.synthetic.main.fragment_work.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import lib.permissions.core.PermissionRequester
import premiere.audio.video.editing.R
import java.io.IOException
import java.util.ArrayList

class WorkFragment : AdFragment() {

    private var workAdapter: MusicAdapter? = null
    private var musicAdapter: MusicAdapter? = null
    /**
     * Current player, replaced on each playback request; it must be released before it is replaced
     * or dropped.
     */
    private var mediaPlayer: MediaPlayer = MediaPlayer()

    init {
        /**
         * 文件保存的路径
         */
        val path = App.getInstance().musicDir + "/" + FileNameUtil.generateFileName() + ".wav"
    }

    override fun getLayoutId(): Int = R.layout.fragment_work

    override fun initViews() {
        // The adapter and its listeners are built only on the first call.
        if (musicAdapter == null) {
            setupList()
        }
        if (PermissionRequester.isGranted(mContext, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            loadWorks()
        } else {
            // Without permission nothing is scanned, so the loading view is hidden and the empty
            // image is shown directly.
            empty_view.hide()
            iv_empty.visibility = View.VISIBLE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A track still playing stops when the page goes.
        releasePlayer()
    }

    private fun setupList() {
        musicAdapter = MusicAdapter()
        musicAdapter?.setOnItemSelectListener(object: MusicAdapter.OnItemSelectListener{
            override fun onItemSelect(item: MediaModel?) {
                if (item != null) {
                    releasePlayer()//载入前清空正在播放的
                    showLoading("正在加载")
                    preparePlayback(item.path)//播放音频
                } else {
                    releasePlayer()
                }
            }
        })
        musicAdapter?.addChildClickViewIds(R.id.load)
        musicAdapter?.setOnItemChildClickListener(object : OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                showLoading("正在下载...")
                // The item is read now, before the 2000 ms delay, so the copy uses the row that
                // was tapped.
                val work = musicAdapter!!.getItem(position) as MediaModel?
                topBar.postDelayed({
                    if (work != null) {
                        // The copy goes into the same music folder under a newly generated name
                        // with a .wav extension, and the source is looked up there by the item's
                        // name.
                        val copyPath = App.getInstance().musicDir + "/" + FileNameUtil.generateFileName() + ".wav"
                        FileNameUtil.copyFile(
                            App.getInstance().musicDir + "/" + work.name,
                            copyPath
                        )

                        Log.d("RO123", "path:" + copyPath)

                        // Asks the media scanner to index the copy so other apps see it.
                        MediaScanner.scanFile(mContext, copyPath)
                    }
                    // Loading is hidden and the done message shown even when the item was null and
                    // nothing was copied.
                    hideLoading()
                    Toast.makeText(mContext, "下载完成", Toast.LENGTH_SHORT).show()
                }, 2000)
            }
        })
        recycler_work.layoutManager = LinearLayoutManager(mContext)
        (recycler_work.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_work.adapter = musicAdapter
    }

    /**
     * 刷新空显示
     */
    private fun refreshEmptyState() {
        //设置空的显示和隐藏
        if (musicAdapter == null) {
            // With no adapter there is nothing to list, so the empty image is shown.
            iv_empty.visibility = View.VISIBLE
            return
        }
        // For example, 3 loaded tracks hide the empty image, while 0 tracks show it.
        iv_empty.visibility = if (musicAdapter!!.itemCount > 0) View.GONE else View.VISIBLE
    }

    /**
     * Runs on every permitted initViews call and on each update event. The callback replaces the
     * whole list with the scan result, then hides the loading view and updates the empty image.
     */
    private fun loadWorks() {
        MediaScanner.loadMedia(mActivity, App.getInstance().musicDir, object : MediaScanner.OnLoadListener {
            override fun onLoaded(list: ArrayList<MediaModel>?) {
                musicAdapter?.setNewInstance(list)
                empty_view.hide()
                refreshEmptyState()
            }
        })
    }

    private fun preparePlayback(url: String) {
        // Setup runs on a plain background thread, so the prepared callback and the loading
        // dismissal do not run on the main thread. One setup or release runs at a time, so each
        // player made here is released by the next.
        object : Thread() {
            override fun run() {
                super.run()
                // This locks the same monitor as the synchronized releasePlayer, so a release from
                // the main thread cannot run in the middle of this setup.
                synchronized(this@WorkFragment) {
                    releasePlayer()
                    mediaPlayer = MediaPlayer()
                    try {
                        mediaPlayer.reset()
                        mediaPlayer.setDataSource(url)
                        mediaPlayer.prepareAsync() //准备
                    } catch (e: IOException) {
                        e.printStackTrace()
                        hideLoading()
                        mActivity.runOnUiThread { Toast.makeText(mContext, "播放失败", Toast.LENGTH_SHORT).show() }
                    }
                    // Playback starts only after asynchronous preparation finishes, on the player
                    // that was prepared.
                    mediaPlayer.setOnPreparedListener {
                        //播放
                        it.start()
                        hideLoading()
                    }
                }
            }
        }.start()
    }

    /**
     * A playing track is stopped before release. An IllegalStateException, such as one from
     * calling isPlaying on a player that was already released, is swallowed, so repeated calls do
     * nothing harmful.
     */
    @Synchronized
    private fun releasePlayer() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.stop()
                }
                mediaPlayer.release()
            }
        } catch (ignore: IllegalStateException) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun upDateEvent(event: UpdateDataEvent?) {
        if (event != null) {
            // The rescan waits 500 ms after the event.
            recycler_work.postDelayed({ loadWorks() }, 500)
        }
    }

}
