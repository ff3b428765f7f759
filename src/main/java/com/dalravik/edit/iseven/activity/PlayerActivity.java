/*
 * Shows the device's videos in a two-column grid and plays one after an ad. Setup checks the
 * storage permission. With it, a new thread asks MediaScanner for media and the callback fills the
 * adapter. Without it, the empty view offers a dialog that requests the permission and reloads on
 * grant. A tap stores the chosen item in pendingVideo and shows an ad, and when the ad closes the
 * stored video opens in SimplePlayer.
 */
package com.dalravik.edit.iseven.activity;

import android.Manifest;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.dalravik.edit.iseven.ad.AdActivity;
import com.dalravik.edit.iseven.adapter.PlayerAdapter;
import com.dalravik.edit.iseven.decoration.GridSpaceItemDecoration;
import com.dalravik.edit.iseven.util.PermissionHelper;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.MediaScanner;

import lib.permissions.core.PermissionRequester;

import java.util.ArrayList;

import premiere.audio.video.editing.R;

/**
 * 本地视频列表界面
 */
public class PlayerActivity extends AdActivity {
    @BindView(R.id.rv1)
    RecyclerView rv1;
    @BindView(R.id.empty_view)
    QMUIEmptyView emptyView;
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    private PlayerAdapter adapter;
    /**
     * Video picked by the last tap, held until the ad closes; null when nothing is waiting.
     */
    private MediaModel pendingVideo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_player;
    }

    @Override
    protected void initViews() {
        topBar.setTitle("全部视频");
        topBar.addLeftBackImageButton().setOnClickListener(view -> onBackClick(view));
        rv1.setLayoutManager(new GridLayoutManager(mContext, 2));
        // Two columns, with spacing given in dp and converted to pixels for this screen's density.
        rv1.addItemDecoration(new GridSpaceItemDecoration(2, QMUIDisplayHelper.dp2px(mContext, 18), QMUIDisplayHelper.dp2px(mContext, 12)));
        adapter = new PlayerAdapter();
        rv1.setAdapter(adapter);
        adapter.setOnItemClickListener((baseAdapter, itemView, position) -> onItemClick(baseAdapter, itemView, position));
        // Runs last, after the adapter is attached, because loading fills that adapter.
        checkStoragePermission();
    }

    private void checkStoragePermission() {
        if (PermissionRequester.isGranted(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            loadVideos();
        } else {
            emptyView.show(false, "", "未授予储存权限，无法获取本地数据", "去授权", view -> showPermissionDialog(view));
        }
    }

    private void showPermissionDialog(View view) {
        new QMUIDialog.MessageDialogBuilder(mContext).setTitle("授权提醒：使用该功能需要以下权限：")
                .setMessage("存储权限/照片权限说明:用于在添加本地书籍场景中读取和写入相册和文件内容")
                .addAction("否", (dialog, which) -> dialog.dismiss()).addAction("是", (dialog, which) -> {
            // Passes a callback that reloads the list; the dialog is dismissed right after the
            // request is made, without waiting for the result.
            PermissionHelper.requestPermissions(activity, () -> {
                reloadVideos();
            }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            dialog.dismiss();
        }).show();
    }

    private void reloadVideos() {
        loadVideos();
    }

    private void loadVideos() {
        // Hides the permission prompt before scanning so it does not stay over the list.
        emptyView.hide();
        // loadMedia is started from a new thread, and its results come back through
        // onVideosLoaded.
        new Thread(() -> this.queryVideos()).start();
    }

    private void onItemClick(BaseQuickAdapter baseAdapter, View itemView, int position) {
        pendingVideo = adapter.getItem(position);
        showAd();
    }

    @Override
    protected void onAdClosed() {
        super.onAdClosed();
        // post defers playback to the list's UI message queue, so it starts after the ad-closing
        // callback has returned.
        rv1.post(() -> playPendingVideo());
    }

    private void playPendingVideo() {
        if (pendingVideo != null) {
            SimplePlayer.Companion.start(mContext, pendingVideo.getName(), pendingVideo.getPath());
        }
        // Cleared even when already null, so a later ad close without a new tap plays nothing.
        pendingVideo = null;
    }

    private void queryVideos() {
        MediaScanner.loadMedia(activity, medias -> onVideosLoaded(medias));
    }

    private void onVideosLoaded(ArrayList medias) {
        // An empty result leaves the adapter's data as it is and shows the empty layout instead.
        if (medias.size() > 0) {
            adapter.setNewInstance(medias);
        } else {
            adapter.setEmptyView(R.layout.empty_view);
        }
    }

    private void onBackClick(View view) {
        finish();
    }
}
