/*
 * Opens the picker it is given on each click, with a new PickerMediaParameter configured by
 * audio().
 */
package com.dalravik.edit.iseven.activity

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.quexin.pickmedialib.PickerMediaParameter

internal class LaunchClickListener(private val launcher: ActivityResultLauncher<PickerMediaParameter>) : View.OnClickListener {
    override fun onClick(v: View) {
        val pickMediaConfig = PickerMediaParameter()
        pickMediaConfig.audio()
        launcher.launch(pickMediaConfig)
    }
}
