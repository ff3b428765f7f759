package com.dalravik.edit.iseven.base;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

/**
 * Base of every screen: sets the layout from getLayoutId, binds ButterKnife, keeps mContext and
 * activity, then calls initViews. Offers a loading dialog and short tips shown on a view.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * How long a tip stays on screen.
     */
    private static final long TIP_DURATION_MS = 1500L;

    /**
     * Both refer to this activity. They are set in onCreate before the layout and initViews.
     */
    protected Context mContext;
    protected AppCompatActivity activity;

    private QMUITipDialog loadingDialog;

    protected abstract int getLayoutId();

    protected void initViews() {
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        activity = this;
        // Order matters here. The layout must be set before ButterKnife binds its views, and both
        // must happen before initViews uses them.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initViews();
    }

    /**
     * Shows a loading dialog the user cannot dismiss, replacing one already shown. Safe to call
     * from any thread.
     */
    public void showLoading(CharSequence text) {
        // The earlier dialog is dismissed first, so at most one loading dialog is ever held. None
        // is created once the screen is finishing.
        runOnUiThread(() -> {
            dismissLoadingDialog();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            loadingDialog = new QMUITipDialog.Builder(this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(text)
                    .create(false);
            loadingDialog.show();
        });
    }

    /**
     * Closes the loading dialog, if one is shown. Safe to call from any thread.
     */
    public void hideLoading() {
        runOnUiThread(this::dismissLoadingDialog);
    }

    public void showNormalTip(View view, CharSequence text) {
        showTipDialog(view, text, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    public void showErrorTip(View view, CharSequence text) {
        showTipDialog(view, text, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    public void showSuccessTip(View view, CharSequence text) {
        showTipDialog(view, text, QMUITipDialog.Builder.ICON_TYPE_SUCCESS);
    }

    /**
     * Shows a short tip with the given icon and closes it after TIP_DURATION_MS, timed on the
     * view (the window's decor view when none is given).
     */
    private void showTipDialog(View view, CharSequence text, int iconType) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(iconType)
                    .setTipWord(text)
                    .create();
            tipDialog.show();
            // Without a view, the decor view times the dismissal, so null is accepted.
            View anchor = view != null ? view : getWindow().getDecorView();
            anchor.postDelayed(() -> {
                // The tip may outlive the screen. Dismissing it after the activity is destroyed is
                // skipped.
                if (tipDialog.isShowing() && !isDestroyed()) {
                    tipDialog.dismiss();
                }
            }, TIP_DURATION_MS);
        });
    }

    /**
     * Runs only on the main thread. Clearing the field makes a later hideLoading do nothing.
     */
    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through handleBackPressed, so screens override one method. Its default is
        // the platform's back.
        handleBackPressed();
    }

    /**
     * What back does; a screen overrides this to handle back itself first.
     */
    protected void handleBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy, so its window is not left attached to a
        // destroyed activity.
        dismissLoadingDialog();
        super.onDestroy();
    }
}
