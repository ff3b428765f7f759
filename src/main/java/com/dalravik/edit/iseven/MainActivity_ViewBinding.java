/*
 * ButterKnife binder that fills MainActivity's three view fields from the inflated layout.
 */
package com.dalravik.edit.iseven;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.tab.QMUITabSegment;

import premiere.audio.video.editing.R;

public class MainActivity_ViewBinding implements Unbinder {
    @UiThread
    public MainActivity_ViewBinding(MainActivity activity, View source) {
        // findRequiredViewAsType throws when a view id is missing from source or has the wrong
        // type, and names the field in the message.
        activity.viewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'viewPager'", QMUIViewPager.class);
        activity.tabSegment = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'tabSegment'", QMUITabSegment.class);
        activity.bannerView = Utils.findRequiredViewAsType(source, R.id.bannerView, "field 'bannerView'", FrameLayout.class);
    }

    /**
     * Unbinding leaves the activity's fields set.
     */
    @Override
    public void unbind() {}
}
