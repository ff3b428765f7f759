package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.b;

/**
 * Shared stateless listener for the permission dialog's cancel button; it only dismisses.
 */
final class CancelDialogListener implements b.b_2 {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void a(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
