/*
 * Receives the media picker result and starts the editor that matches the request code, passing
 * the first picked item and the context given at construction.
 */
package com.dalravik.edit.iseven.fragment;

import android.content.Context;

import androidx.activity.result.ActivityResultCallback;

import com.dalravik.edit.iseven.activity.AdjustActivity;
import com.dalravik.edit.iseven.activity.CropActivity;
import com.dalravik.edit.iseven.activity.SpeedActivity;
import com.dalravik.edit.iseven.activity.TransformActivity;
import com.quexin.pickmedialib.MediaModel;
import com.quexin.pickmedialib.PickerMediaResult;

final class PickerResultHandler implements ActivityResultCallback<PickerMediaResult> {
   final Context context;

   PickerResultHandler(Context context) {
      this.context = context;
   }

   @Override
   public final void onActivityResult(PickerMediaResult result) {
      // A cancelled pick does nothing.
      if(result.isPicked()) {
         // Only the first item is used, even if several were picked.
         MediaModel pickerData = result.getResultData().get(0);
         // Request codes without a case here, such as 3, start nothing.
         switch(result.getRequestCode()) {
         case 1:
            CropActivity.Companion.start(this.context, pickerData);
            break;
         case 2:
            TransformActivity.Companion.start(this.context, pickerData);
            break;
         case 6:
            SpeedActivity.Companion.start(this.context, pickerData);
            break;
         case 8:
            AdjustActivity.Companion.start(this.context, pickerData);
         }
      }

   }
}
