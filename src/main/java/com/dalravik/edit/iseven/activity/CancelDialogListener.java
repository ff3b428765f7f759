/*
 * Dialog action that only dismisses its dialog; its shared INSTANCE is the cancel button of the
 * recording-permission prompt.
 */
package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class CancelDialogListener implements QMUIDialogAction.ActionListener {
    public static final CancelDialogListener INSTANCE = new CancelDialogListener();

    @Override
    public final void onClick(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
