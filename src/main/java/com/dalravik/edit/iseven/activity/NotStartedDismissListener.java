package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.b;

/**
 * Shared stateless listener for the not-started dialog's button; it only dismisses.
 */
final class NotStartedDismissListener implements b.b_2 {
    public static final NotStartedDismissListener INSTANCE = new NotStartedDismissListener();

    @Override
    public final void a(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
