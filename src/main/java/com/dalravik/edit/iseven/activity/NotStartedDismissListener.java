/*
 * Dialog action that only dismisses its dialog; its shared INSTANCE closes the save notice shown
 * while no recording has reported a save.
 */
package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class NotStartedDismissListener implements QMUIDialogAction.ActionListener {
    public static final NotStartedDismissListener INSTANCE = new NotStartedDismissListener();

    @Override
    public final void onClick(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
