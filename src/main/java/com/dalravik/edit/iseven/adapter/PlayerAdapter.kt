package com.dalravik.edit.iseven.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quexin.pickmedialib.MediaModel
import premiere.audio.video.editing.R
import java.io.File

/**
 * The local videos: each cell shows a frame of the video as its thumbnail and the file's name.
 */
class PlayerAdapter : BaseQuickAdapter<MediaModel, BaseViewHolder>(R.layout.item_player) {

    override fun convert(holder: BaseViewHolder, item: MediaModel) {
        // Glide decodes a frame of the video file itself for the thumbnail.
        Glide.with(context).load(File(item.path)).into(holder.getView<ImageView>(R.id.iv_thumb))
        holder.setText(R.id.tv_name, item.name)
    }
}
