/*
 * Item click listener for the bitrate list: it marks the tapped row as selected in the adapter
 * given at construction, not the adapter passed to the callback.
 */
package com.dalravik.edit.iseven.activity

import android.view.View

import com.dalravik.edit.iseven.adapter.AdjustAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener

/** 比特率弹窗的列表点击*/
class BitrateItemClickListener(private val adapter: AdjustAdapter):
    OnItemClickListener {
    override fun onItemClick(
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        this.adapter.selectPosition(position)
    }
}
