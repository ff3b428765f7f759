/*
 * Opens the audio picker: each click launches the given result launcher with a media parameter
 * that has audio() applied.
 */
package com.dalravik.edit.iseven.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.quexin.pickmedialib.PickerMediaParameter

internal class PickerClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) :
    View.OnClickListener {
    override fun onClick(v: View) {
        launcher.launch(PickerMediaParameter().apply {
            audio()
        })
    }
}
