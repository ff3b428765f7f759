/*
 * Sets and clears the layouPoints field of an ImageLayout2. The constructor looks the view up by
 * id under a source view, and unbind nulls both the field and the binding's own target. A second
 * unbind throws because the target is already gone.
 */
package com.dalravik.edit.iseven.view;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import premiere.audio.video.editing.R;

public class ImageLayout2_ViewBinding implements Unbinder {
    private ImageLayout2 target;

    @UiThread
    public ImageLayout2_ViewBinding(ImageLayout2 target) {
        // Uses the target itself as the view to search.
        this(target, target);
    }

    @UiThread
    public ImageLayout2_ViewBinding(ImageLayout2 target, View source) {
        this.target = target;
        target.layouPoints = Utils.findRequiredViewAsType(source, R.id.layouPoints, "field 'layouPoints'", ConstraintLayout.class);
    }

    /**
     * Clearing this.target first makes any later unbind call hit the IllegalStateException.
     */
    @CallSuper
    public void unbind() {
        ImageLayout2 target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        target.layouPoints = null;
    }
}
