package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.b;

/**
 * Shared stateless listener for the missing-permission notice; it only dismisses.
 */
final class ConfirmDialogListener implements b.b_2 {
    public static final ConfirmDialogListener INSTANCE = new ConfirmDialogListener();

    @Override
    public final void a(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
