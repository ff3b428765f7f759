/*
 * Fills PlayFrament's five bound fields from the inflated view. Each lookup throws if the id is
 * absent or the view is not of the requested type, naming the field in the message, so a layout
 * change that drops an id fails here rather than as a null later. unbind leaves the fields set.
 */
package com.dalravik.edit.iseven.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import premiere.audio.video.editing.R;

public class PlayFrament_ViewBinding implements Unbinder {
  @UiThread
  public PlayFrament_ViewBinding(PlayFrament target, View source) {
    target.rv1 = Utils.findRequiredViewAsType(source, R.id.rv1, "field 'rv1'", RecyclerView.class);
    target.emptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'emptyView'", QMUIEmptyView.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    target.flFeed = Utils.findRequiredViewAsType(source, R.id.fl_feed, "field 'flFeed'", FrameLayout.class);
    target.qtvMore = Utils.findRequiredViewAsType(source, R.id.qtv_more, "field 'qtvMore'", QMUIAlphaTextView.class);
  }

  @Override
  public void unbind() {}
}
