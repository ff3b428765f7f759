/*
 * On click, opens the media picker through the given launcher with a parameter set to audio; the
 * result returns to the launcher's registered callback.
 */
package com.dalravik.edit.iseven.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.quexin.pickmedialib.PickerMediaParameter

/** 点击后打开媒体选择*/
class PickMediaClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>):
    View.OnClickListener {

    override fun onClick(v: View?) {
        val config = PickerMediaParameter()
        config.audio()
        launcher.launch(config)
    }
}
