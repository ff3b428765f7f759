package com.dalravik.edit.iseven.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bytedance.sdk.openadsdk.R;

public class HomeFrament_ViewBinding implements Unbinder {
  @UiThread
  public HomeFrament_ViewBinding(HomeFrament target, View source) {
    // This binding reads the image id from the ad SDK's resource class and the layout id from the
    // app's. Both ids must exist in the inflated view.
    target.imageView = Utils.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.relativeLayout = Utils.findRequiredViewAsType(source, premiere.audio.video.editing.R.id.layout, "field 'relativeLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {}
}
