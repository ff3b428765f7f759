/*
 * Video tool menu: a tap on one of six tiles records which tool was chosen and shows an ad; when
 * the ad closes, a video picker opens, and the picked video is handed to the matching editor
 * screen. selectedTool carries the choice across that ad round-trip and also serves as the
 * picker's request code, which comes back in the result to choose the editor. The picker launcher
 * is registered in onAttach, before any launch can happen.
 */
package com.dalravik.edit.iseven.fragment;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import butterknife.BindView;
import butterknife.OnClick;

import com.dalravik.edit.iseven.activity.video.CropVideoActivity;
import com.dalravik.edit.iseven.activity.video.CutActivity;
import com.dalravik.edit.iseven.activity.video.GraffitiActivity;
import com.dalravik.edit.iseven.activity.video.SplicingActivity;
import com.dalravik.edit.iseven.ad.AdFragment;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.quexin.pickmedialib.PickerMediaContract;
import com.quexin.pickmedialib.PickerMediaParameter;
import com.quexin.pickmedialib.PickerMediaResult;

import premiere.audio.video.editing.R;

public class ToolFrament extends AdFragment {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;

    @BindView(R.id.fl)
    FrameLayout fl;

    /**
     * -1 means no pending choice; launchPicker resets it to this after each attempt.
     */
    private int selectedTool = -1;
    private ActivityResultLauncher<PickerMediaParameter> pickerLauncher;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tool;
    }

    @Override
    protected void initViews() {
        // The title size is converted from 20 dp to pixels for the current screen.
        topBar.setTitle("视频").setTextSize(QMUIDisplayHelper.dp2px(mActivity, 20));
        showFeedAd(fl);
    }

    @Override
    protected void onAdClosed() {
        // Posting runs the launch on a later pass of the main thread's queue, after this callback
        // has returned.
        topBar.post(() -> {
            launchPicker();
        });
    }


    @OnClick({
            R.id.qib1,
            R.id.qib2,
            R.id.qib3,
            R.id.qib4,
            R.id.qib5,
            R.id.qib6
    })
    public void onClick(View view) {
        // The tap only records the tool; the picker is opened from onAdClosed, after the ad shown
        // below.
        switch (view.getId()) {
            case R.id.qib1:
                //视频裁剪
                selectedTool = 1;
                break;
            case R.id.qib2:
                //视频拼接
                selectedTool = 2;
                break;
            case R.id.qib3:
                //视频剪切
                selectedTool = 3;
                break;
            case R.id.qib4:
                //视频涂鸦
                selectedTool = 4;
                break;
            case R.id.qib5:
                selectedTool = 5;
                break;
            case R.id.qib6:
                selectedTool = 6;
                break;
        }
        showAd();
    }

    private void launchPicker() {


        // An ad closing without a preceding tile tap finds -1 and opens nothing, and resetting
        // afterwards makes each tap open at most one picker.
        if (selectedTool != -1) {
            PickerMediaParameter parameter = new PickerMediaParameter();
            parameter.video();
            parameter.requestCode(selectedTool);
            pickerLauncher.launch(parameter);


        }
        selectedTool = -1;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The Activity Result API requires registration before the fragment is started, which is
        // why the launcher is created here rather than on click.
        pickerLauncher = registerForActivityResult(new PickerMediaContract(), this::onPickResult);
    }

    /**
     * Only the first picked item's path is used. Request codes 1 to 4 each open their own editor;
     * a code outside that range matches no case and starts nothing.
     */
    private void onPickResult(PickerMediaResult result) {
        if (result.isPicked()) {
            switch (result.getRequestCode()) {
                case 1:
                   CropVideoActivity.Companion.launch(mActivity,result.getResultData().get(0).getPath());
                    break;
                case 2:
                    SplicingActivity.companion.start(mActivity, result.getResultData().get(0).getPath());
                    break;
                case 3:
                   CutActivity.Companion.start(mActivity,result.getResultData().get(0).getPath());
                    break;
                case 4:
                    GraffitiActivity.start(mActivity, result.getResultData().get(0).getPath());
                    break;
            }
        }
    }
}
