/*
 * Launch screen that leads to LauncherActivity through the privacy dialog. When
 * PrivacyDialog.showPrivacy returns false, LauncherActivity opens and this screen finishes at
 * once. Otherwise the listener decides: accepting opens LauncherActivity, and declining only
 * finishes.
 */
package com.dalravik.edit.iseven.activity;

import com.dalravik.edit.iseven.base.BaseActivity;
import com.dalravik.edit.iseven.view.PrivacyDialog;

import kotlin.Pair;

import org.jetbrains.anko.internals.AnkoInternals;

import premiere.audio.video.editing.R;

public final class StartActivity extends BaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void initViews() {
        if (!PrivacyDialog.showPrivacy(StartActivity.this, new PrivacyDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // The empty Pair array starts LauncherActivity with no extras.
                AnkoInternals.internalStartActivity(StartActivity.this, LauncherActivity.class, new Pair[0]);
                finish();
            }

            @Override
            public void onNegtiveClick() {
                finish();
            }
        })) {
            AnkoInternals.internalStartActivity(this, LauncherActivity.class, new Pair[0]);
            finish();
        }
    }
}
