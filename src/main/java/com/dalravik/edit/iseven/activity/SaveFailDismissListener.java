package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.b;

/**
 * Shared stateless listener for the save-failed dialog's button; it only dismisses.
 */
final class SaveFailDismissListener implements b.b_2 {
    public static final SaveFailDismissListener INSTANCE = new SaveFailDismissListener();

    @Override
    public final void a(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
