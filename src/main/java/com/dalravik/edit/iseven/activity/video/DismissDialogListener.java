/*
 * Dialog action that only dismisses the dialog it is attached to; SplicingActivity passes the
 * shared, stateless INSTANCE as its error dialog's confirm action.
 */
package com.dalravik.edit.iseven.activity.video;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

final class DismissDialogListener implements QMUIDialogAction.ActionListener {
   public static final DismissDialogListener INSTANCE;

   @Override
   public final void onClick(QMUIDialog dialog, int index) {
      dialog.dismiss();
   }

   static {
      INSTANCE = new DismissDialogListener();
   }
}
