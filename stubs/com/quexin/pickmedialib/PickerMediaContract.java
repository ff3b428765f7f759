// Stand-in for the media picker library's PickerMediaContract (com.quexin.pickmedialib, not
// served): opens PickerMediaActivity with the parameter and reads its answer.
package com.quexin.pickmedialib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;

public class PickerMediaContract extends ActivityResultContract<PickerMediaParameter, PickerMediaResult> {

    @Override
    public Intent createIntent(Context context, PickerMediaParameter input) {
        return new Intent(context, PickerMediaActivity.class)
                .putExtra(PickerMediaActivity.EXTRA_VIDEO, input.video)
                .putExtra(PickerMediaActivity.EXTRA_MAX, input.max)
                .putParcelableArrayListExtra(PickerMediaActivity.EXTRA_SELECTED, input.selected)
                .putExtra(PickerMediaActivity.EXTRA_REQUEST_CODE, input.requestCode);
    }

    @Override
    public PickerMediaResult parseResult(int resultCode, Intent intent) {
        ArrayList<MediaModel> data = null;
        int requestCode = 0;
        if (intent != null) {
            data = intent.getParcelableArrayListExtra(PickerMediaActivity.EXTRA_RESULT);
            requestCode = intent.getIntExtra(PickerMediaActivity.EXTRA_REQUEST_CODE, 0);
        }
        if (data == null) data = new ArrayList<>();
        return new PickerMediaResult(resultCode == Activity.RESULT_OK && !data.isEmpty(), data, requestCode);
    }
}
