/*
 * Fills HomeFrament's two bound fields from the inflated view; findRequiredViewAsType throws if an
 * id is missing or has the wrong type. unbind does nothing, so the fields keep their views.
 */
package com.dalravik.edit.iseven.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import premiere.audio.video.editing.R;

public class HomeFrament_ViewBinding implements Unbinder {
  @UiThread
  public HomeFrament_ViewBinding(HomeFrament target, View source) {
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'relativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {}
}
