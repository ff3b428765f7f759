/*
 * Dialog action that only dismisses its dialog; its shared INSTANCE closes the notice shown when
 * recording starts without permission.
 */
package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class ConfirmDialogListener implements QMUIDialogAction.ActionListener {
    public static final ConfirmDialogListener INSTANCE = new ConfirmDialogListener();

    @Override
    public final void onClick(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
