/*
 * Looks up the launcher's splash container in the given root view and stores it in the activity's
 * field, so the activity can use it once binding has run.
 */
package com.dalravik.edit.iseven.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import premiere.audio.video.editing.R;

public class LauncherActivity_ViewBinding implements Unbinder {

    @UiThread
    public LauncherActivity_ViewBinding(LauncherActivity launcherActivity, View view) {
        launcherActivity.mSplashContainer = Utils.findRequiredViewAsType(view, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
    }
}
