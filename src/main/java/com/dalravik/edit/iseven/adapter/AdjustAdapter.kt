package com.dalravik.edit.iseven.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import premiere.audio.video.editing.R

/**
 * One choice per row (a sample rate or a bitrate); the selected row is shown in the accent
 * colour. The first row is selected until selectPosition picks another.
 */
class AdjustAdapter(list: List<String>) :
    BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_adjust, list.toMutableList()) {

    /**
     * An index into data, not an adapter position. Header rows are added only when notifying.
     */
    private var selected = 0

    override fun convert(holder: BaseViewHolder, item: String) {
        // layoutPosition counts header rows, so they are subtracted before comparing with
        // selected.
        val isSelected = holder.layoutPosition - headerLayoutCount == selected
        holder.setText(R.id.tv_item, item)
        holder.setTextColor(
            R.id.tv_item,
            if (isSelected) ContextCompat.getColor(context, R.color.colorPrimary) else 0xFF222222.toInt()
        )
    }

    fun selectPosition(position: Int) {
        // An index outside data is ignored, and the selection stays as it was.
        if (position == selected || position !in data.indices) return
        val old = selected
        selected = position
        notifyItemChanged(old + headerLayoutCount)
        notifyItemChanged(position + headerLayoutCount)
    }

    fun getSelectedPosition(): Int = selected

    /**
     * Throws on an empty list, since selected stays 0.
     */
    fun getSelectedItem(): String = data[selected]
}
