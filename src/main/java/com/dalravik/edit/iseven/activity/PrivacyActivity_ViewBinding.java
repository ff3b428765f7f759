/*
 * Binds PrivacyActivity's WebView and top bar from the given root view. initViews uses both, so
 * the layout must provide both ids or the lookup fails.
 */
package com.dalravik.edit.iseven.activity;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import premiere.audio.video.editing.R;

public class PrivacyActivity_ViewBinding implements Unbinder {

    @UiThread
    public PrivacyActivity_ViewBinding(PrivacyActivity privacyActivity, View view) {
        privacyActivity.webView = Utils.findRequiredViewAsType(view, R.id.webView, "field 'webView'", WebView.class);
        privacyActivity.topBar = Utils.findRequiredViewAsType(view, R.id.topbar, "field 'topBar'", QMUITopBarLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
    }
}
