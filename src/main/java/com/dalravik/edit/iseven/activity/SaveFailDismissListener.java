/*
 * Dialog action that only dismisses its dialog; its shared INSTANCE closes the save notice shown
 * after the recorder reported a failed write.
 */
package com.dalravik.edit.iseven.activity;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class SaveFailDismissListener implements QMUIDialogAction.ActionListener {
    public static final SaveFailDismissListener INSTANCE = new SaveFailDismissListener();

    @Override
    public final void onClick(QMUIDialog dialog, int which) {
        dialog.dismiss();
    }
}
