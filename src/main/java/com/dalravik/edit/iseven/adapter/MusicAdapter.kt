package com.dalravik.edit.iseven.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quexin.pickmedialib.MediaModel
import premiere.audio.video.editing.R

/**
 * The saved audio files. Tapping a row selects it and reports the file to the
 * OnItemSelectListener; tapping the selected row again clears the selection and reports null.
 * Each row has a `load` button for child clicks.
 */
class MusicAdapter : BaseQuickAdapter<MediaModel, BaseViewHolder>(R.layout.item_work) {

    interface OnItemSelectListener {
        fun onItemSelect(item: MediaModel?)
    }

    /**
     * -1 means nothing is selected.
     */
    private var selected = -1
    private var onItemSelectListener: OnItemSelectListener? = null

    init {
        // Set in init, so a later setOnItemClickListener call on this adapter would replace the
        // toggling.
        setOnItemClickListener { _, _, position -> toggle(position) }
    }

    fun setOnItemSelectListener(listener: OnItemSelectListener?) {
        onItemSelectListener = listener
    }

    override fun convert(holder: BaseViewHolder, item: MediaModel) {
        val isSelected = holder.layoutPosition - headerLayoutCount == selected
        holder.setText(R.id.tv_name, item.name)
        holder.setTextColor(
            R.id.tv_name,
            if (isSelected) ContextCompat.getColor(context, R.color.colorPrimary) else 0xFF222222.toInt()
        )
    }

    /**
     * A new list clears the selection.
     */
    override fun setNewInstance(list: MutableList<MediaModel>?) {
        // Cleared before the list changes, so an old index cannot point into the new list.
        selected = -1
        super.setNewInstance(list)
    }

    private fun toggle(position: Int) {
        val old = selected
        selected = if (position == selected) -1 else position
        // Only indices inside data are redrawn, so -1 is skipped whether it is the old or the new
        // selection.
        if (old in data.indices) notifyItemChanged(old + headerLayoutCount)
        if (selected in data.indices) notifyItemChanged(selected + headerLayoutCount)
        // Reports null when the tap cleared the selection.
        onItemSelectListener?.onItemSelect(if (selected in data.indices) data[selected] else null)
    }
}
