/*
 * Shows the local-play tab: a two-column grid of at most six scanned media files, loaded on a
 * background thread once storage permission is held. Without permission, an empty view offers a
 * button that opens an explanation dialog. Accepting the dialog requests the permission and passes
 * a retry of the load as callback. Item taps and the more button both show an ad first. onAdClosed
 * then plays the tapped item or, with no item, opens PlayerActivity if pendingAction has been set.
 */
package com.dalravik.edit.iseven.fragment;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.dalravik.edit.iseven.util.PermissionHelper;
import com.dalravik.edit.iseven.activity.PlayerActivity;
import com.dalravik.edit.iseven.activity.SimplePlayer;
import com.dalravik.edit.iseven.ad.AdFragment;
import com.dalravik.edit.iseven.adapter.PlayerAdapter;
import com.dalravik.edit.iseven.decoration.GridSpaceItemDecoration;
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.MediaScanner;

import lib.permissions.core.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

import premiere.audio.video.editing.R;

public class PlayFrament extends AdFragment
{

    @BindView(R.id.rv1) RecyclerView rv1;
    @BindView(R.id.empty_view) QMUIEmptyView emptyView;
    @BindView(R.id.topBar) QMUITopBarLayout topBar;
    @BindView(R.id.fl_feed) FrameLayout flFeed;
    @BindView(R.id.qtv_more) QMUIAlphaTextView qtvMore;

    private PlayerAdapter adapter;
    /**
     * Set to 1 by the more button and not reset in this class, so once set, any later ad close
     * with no selected item also opens PlayerActivity.
     */
    private int pendingAction = -1;
    private MediaModel selectedItem;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_play;
    }

    @Override
    protected void initViews() {
        topBar.setTitle("本地播放");
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 2);
        rv1.setLayoutManager(layoutManager);
        // Two columns, with spacings of 18 dp and 12 dp converted to pixels.
        rv1.addItemDecoration(new GridSpaceItemDecoration(2, QMUIDisplayHelper.dp2px(mContext, 18), QMUIDisplayHelper.dp2px(mContext, 12)));
        adapter = new PlayerAdapter();
        rv1.setAdapter(adapter);
        adapter.setOnItemClickListener((quickAdapter, view, position) -> {
            selectedItem = adapter.getItem(position);
            showAd();
        });

        showFeedAd(flFeed);

       qtvMore.setOnClickListener(this::onMoreClicked);

       checkStoragePermission(); // 检查存储权限
    }

    @Override
    protected void onAdClosed() {
        // Posted to rv1 so the dispatch runs on the main thread. selectedItem is cleared
        // afterwards so the next close without a tap does not replay it.
        rv1.post(() -> {
            if (selectedItem != null) { // 播放选中的条目
                SimplePlayer.Companion.start(mContext, selectedItem.getName(), selectedItem.getPath());
            } else if (pendingAction != -1) { // 进入播放器界面
                startActivity(new Intent(mContext, PlayerActivity.class));
            }
            selectedItem = null;
        });

    }

    private void onMoreClicked(View view) {
        pendingAction = 1; // 标记为查看更多
        showAd();
    }


    private void checkStoragePermission() {
        // 已有存储权限时直接加载，否则提示去授权
        if (PermissionRequester.isGranted(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestMediaLoad();
        } else {
            emptyView.show(false, "",
                    "未授予储存权限，无法获取本地数据", "去授权", v -> showPermissionDialog(v));
        }
    }

    private void showPermissionDialog(View view) {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(mContext);
        builder.setTitle("授权提醒：使用该功能需要以下权限：");
        builder.setMessage("存储权限/照片权限说明:用于在添加本地书籍场景中读取和写入相册和文件内容");
        builder.addAction("否", (dialog, i) -> dialog.dismiss());
        // Only the second action requests the permission; either choice closes the dialog.
        builder.addAction("是", (dialog, i) -> requestStoragePermission(dialog, i));
        builder.show();
    }

    private void requestStoragePermission(QMUIDialog dialog, int i) {
        // The callback retries the scan through requestMediaLoad.
        PermissionHelper.requestPermissions(mActivity,() -> retryMediaLoad(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dialog.dismiss();
    }

    private void retryMediaLoad() {
        requestMediaLoad();
    }

    private void requestMediaLoad() {
        emptyView.hide();
        // A new thread runs the scan so it stays off the main thread.
        new Thread(() -> loadMediaFiles()).start();
    }

    private void loadMediaFiles() {
        // requireActivity throws if the fragment is detached by the time the thread runs.
        MediaScanner.loadMedia(requireActivity(),(list) -> showMediaList(list));
    }

    private void showMediaList(ArrayList list) {
        // With six or fewer items the scanned list is passed as is; with more, a subList view of
        // its first six is passed.
        if (list.size() > 0) {
            List mediaItems;
            // At most the first 6 items are shown; an empty scan shows the empty layout instead.
            if (list.size() > 6) {
                mediaItems = list.subList(0, 6);
            } else {
                mediaItems = list;
            }
            adapter.setNewInstance(mediaItems);
        } else {
            // An empty scan leaves the adapter data unchanged and sets the empty layout.
            adapter.setEmptyView(R.layout.empty_view);
        }
    }
}
