/*
 * Binds PlayerActivity's list, empty view and top bar by looking each id up in the given root view
 * and casting it to the field's type. A missing or mistyped view makes the lookup fail, so the
 * layout must contain all three ids.
 */
package com.dalravik.edit.iseven.activity;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import premiere.audio.video.editing.R;

public class PlayerActivity_ViewBinding implements Unbinder {

    @UiThread
    public PlayerActivity_ViewBinding(PlayerActivity playerActivity, View view) {
        playerActivity.rv1 = Utils.findRequiredViewAsType(view, R.id.rv1, "field 'rv1'", RecyclerView.class);
        playerActivity.emptyView = Utils.findRequiredViewAsType(view, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
        playerActivity.topBar = Utils.findRequiredViewAsType(view, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
    }
}
