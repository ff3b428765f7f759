package com.dalravik.edit.iseven.adapter

import android.graphics.Color
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.edit.iseven.entity.TransformTypeModel
import premiere.audio.video.editing.R

/**
 * A grid of options, each a TransformTypeModel showing its type. checkData is the selected one;
 * the first is selected at first. With no list it offers the audio formats the converter writes:
 * each type is the output file's extension and each cmd the ffmpeg arguments that encode it.
 */
class TransformTypeAdapter(list: MutableList<TransformTypeModel>) :
    BaseQuickAdapter<TransformTypeModel, BaseViewHolder>(R.layout.item_transform_type, list) {

    /**
     * With no list given, the adapter offers audioFormats().
     */
    constructor() : this(audioFormats())

    /**
     * Null when the list starts empty.
     */
    var checkData: TransformTypeModel? = list.firstOrNull()

    override fun convert(holder: BaseViewHolder, item: TransformTypeModel) {
        // Compared by identity, so two models with equal content never both show as selected.
        val isSelected = item === checkData
        holder.setText(R.id.tv_type, item.type)
        holder.setTextColor(R.id.tv_type, if (isSelected) Color.WHITE else 0xFF222222.toInt())
        holder.setBackgroundColor(
            R.id.tv_type,
            if (isSelected) ContextCompat.getColor(context, R.color.colorPrimary) else 0xFFEEEEEE.toInt()
        )
    }

    /**
     * Selects the item at position; true when the selection changed.
     */
    fun selectPosition(position: Int): Boolean {
        val item = data.getOrNull(position) ?: return false
        if (item === checkData) return false
        // -1 when nothing was selected. In that case only the new row is redrawn.
        val old = data.indexOf(checkData)
        checkData = item
        if (old >= 0) notifyItemChanged(old + headerLayoutCount)
        notifyItemChanged(position + headerLayoutCount)
        return true
    }

    private companion object {
        /**
         * -vn drops the video stream so that only audio is encoded. AAC and M4A use the same aac
         * encoder, and only the extension differs.
         */
        fun audioFormats(): MutableList<TransformTypeModel> = mutableListOf(
            format("MP3", "-vn -acodec libmp3lame"),
            format("WAV", "-vn -acodec pcm_s16le"),
            format("AAC", "-vn -acodec aac"),
            format("M4A", "-vn -acodec aac"),
            format("FLAC", "-vn -acodec flac"),
            format("OGG", "-vn -acodec libvorbis")
        )

        fun format(type: String, cmd: String) = TransformTypeModel(type).apply { this.cmd = cmd }
    }
}
