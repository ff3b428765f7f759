/*
 * Opens the media picker when a view is clicked, asking for audio through a fresh
 * PickerMediaParameter each time; whoever registered the launcher handles the picked result.
 */
package com.dalravik.edit.iseven.activity

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.quexin.pickmedialib.PickerMediaParameter

/**
 * 选取界面跳转的点击器
 */
internal class LaunchPickerClickListener(
    private val launcher: ActivityResultLauncher<PickerMediaParameter>
) : View.OnClickListener {
    override fun onClick(v: View) {
        val input = PickerMediaParameter().apply {
            audio()
        }
        launcher.launch(input)
    }
}
