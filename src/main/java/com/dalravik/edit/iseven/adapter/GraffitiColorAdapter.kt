package com.dalravik.edit.iseven.adapter

import android.graphics.Color
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import premiere.audio.video.editing.R

/**
 * The brush colours. The first, red (the graffiti view's starting colour), is selected at first;
 * the selected swatch has a dark frame.
 */
class GraffitiColorAdapter : BaseQuickAdapter<Int, BaseViewHolder>(
    R.layout.item_graffiti_color,
    mutableListOf(
        Color.RED,
        Color.WHITE,
        Color.BLACK,
        Color.parseColor("#FF9800"),
        Color.YELLOW,
        Color.parseColor("#4CAF50"),
        Color.parseColor("#2196F3"),
        Color.parseColor("#9C27B0")
    )
) {
    /**
     * An index into the colour list. Header rows are added only when notifying.
     */
    private var selected = 0

    override fun convert(holder: BaseViewHolder, item: Int) {
        val isSelected = holder.layoutPosition - headerLayoutCount == selected
        holder.setBackgroundColor(R.id.v_color, item)
        // fl_color is the frame around v_color. A transparent frame means the swatch is
        // unselected.
        holder.setBackgroundColor(R.id.fl_color, if (isSelected) Color.DKGRAY else Color.TRANSPARENT)
    }

    /**
     * Selects the colour at position; true when the selection changed.
     */
    fun selectPosition(position: Int): Boolean {
        // Choosing the current colour again, or an index outside the list, returns false and
        // redraws nothing.
        if (position == selected || position !in data.indices) return false
        val old = selected
        selected = position
        notifyItemChanged(old + headerLayoutCount)
        notifyItemChanged(position + headerLayoutCount)
        return true
    }
}
