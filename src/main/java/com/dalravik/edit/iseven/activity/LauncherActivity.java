package com.dalravik.edit.iseven.activity;

import android.content.Intent;
import android.widget.FrameLayout;

import butterknife.BindView;

import com.dalravik.edit.iseven.MainActivity;
import com.dalravik.edit.iseven.ad.AdManager;
import com.dalravik.edit.iseven.base.BaseActivity;

import premiere.audio.video.editing.R;

/**
 * The splash: shows the splash ad in mSplashContainer, then opens the main screen and closes.
 */
public class LauncherActivity extends BaseActivity {
    @BindView(R.id.splash_container)
    FrameLayout mSplashContainer;

    /**
     * Set on the first openMain, so a repeated close callback cannot start MainActivity twice.
     */
    private boolean mMainOpened;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_launcher;
    }

    @Override
    protected void initViews() {
        // showSplash runs the callback before returning, so openMain, with its startActivity and
        // finish, can run inside onCreate.
        AdManager.getInstance().showSplash(this, mSplashContainer, this::openMain);
    }

    /**
     * Runs once, when the splash ad is closed.
     */
    private void openMain() {
        if (mMainOpened || isFinishing()) {
            return;
        }
        mMainOpened = true;
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
