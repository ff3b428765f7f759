package com.dalravik.edit.iseven.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalravik.edit.iseven.entity.ArticleModel
import premiere.audio.video.editing.R

/**
 * The article list: each row shows the article's image, title and summary.
 */
class ArticleAdapter(list: MutableList<ArticleModel>) :
    BaseQuickAdapter<ArticleModel, BaseViewHolder>(R.layout.item_article, list) {

    override fun convert(holder: BaseViewHolder, item: ArticleModel) {
        // into() on a recycled row's ImageView replaces that view's earlier Glide request, so an
        // old image does not land in the new row.
        Glide.with(context).load(item.img).into(holder.getView<ImageView>(R.id.iv_img))
        holder.setText(R.id.tv_title, item.title)
        holder.setText(R.id.tv_summary, item.summary)
    }
}
