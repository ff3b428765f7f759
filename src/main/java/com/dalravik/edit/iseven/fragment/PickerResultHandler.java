package com.dalravik.edit.iseven.fragment;

import android.content.Context;

import androidx.activity.result.ActivityResultCallback;

import com.dalravik.edit.iseven.activity.AdjustActivity;
import com.dalravik.edit.iseven.activity.AudioActivity;
import com.dalravik.edit.iseven.activity.CropActivity;
import com.dalravik.edit.iseven.activity.FadeActivity;
import com.dalravik.edit.iseven.activity.SpeedActivity;
import com.dalravik.edit.iseven.activity.TextActivity;
import com.dalravik.edit.iseven.activity.TransformActivity;
import com.dalravik.edit.iseven.activity.VoiceActivity;
import com.quexin.pickmedialib.MediaItem;
import com.quexin.pickmedialib.PickerResult;

/**
 * Routes a picker result to an editor screen by the type tag that AudioFragment put on the
 * request. The context is the one given at attach time.
 */
final class PickerResultHandler<O> implements ActivityResultCallback<PickerResult> {
   final Context context;

   PickerResultHandler(Context context) {
      this.context = context;
   }

   @Override
   public final void onActivityResult(PickerResult result) {
      // Results that are not successful are ignored. On success only the first picked item is
      // used, and an empty result list would throw here.
      if(result.isSuccess()) {
         MediaItem pickerData = (MediaItem)result.getResultData().get(0);
         // Type codes with no case here, such as 9 to 11, produce no navigation.
         switch(result.getType()) {
         case 1:
            CropActivity.Companion.start4(this.context, pickerData);
            break;
         case 2:
            TransformActivity.Companion.start7(this.context, pickerData);
            break;
         case 3:
            TextActivity.Companion.start(this.context, pickerData);
            break;
         case 4:
            AudioActivity.Companion.start(this.context, pickerData);
            break;
         case 5:
            VoiceActivity.Companion.start(this.context, pickerData);
            break;
         case 6:
            SpeedActivity.Companion.start6(this.context, pickerData);
            break;
         case 7:
            FadeActivity.Companion.start(this.context, pickerData);
            break;
         case 8:
            AdjustActivity.Companion.start2(this.context, pickerData);
         }
      }

   }
}
