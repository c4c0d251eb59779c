/*
 * Binds banner items to one of two row layouts by view type. Type 0 shows a highlighted subscriber
 * text, and its three tap targets all call one callback supplied by the host. Type 1 opens a
 * tutorial web page and logs an analytics event. Each click reads the callback field at tap time,
 * so the host can set it before or after binding.
 */
package com.dalnonia.transfer.main.banner

import android.content.Context
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalnonia.transfer.R
import unnamed.AppLauncher
import unnamed.Analytics
import unnamed.BannerItem
import unnamed.Platform
import unnamed.SpanTextHelper

class BannerAdapter(private val mContext: Context, data: MutableList<BannerItem>) : BaseMultiItemQuickAdapter<BannerItem, BaseViewHolder>(data) {
    private var clickCallback: (() -> Unit)? = null

    /**
     * The keys 0 and 1 here must match the branches in convert, which attaches listeners only for
     * these two types.
     */
    init {
        addItemType(0, R.layout.item_banner_type1)
        addItemType(1, R.layout.item_banner_type2)
    }

    override fun convert(helper: BaseViewHolder, item: BannerItem) {
        when (helper.itemViewType) {
            0 -> {
                // Passes the count string as the part to highlight within the user text, and gives
                // the helper the target TextView directly.
                SpanTextHelper.setHighlightText(mContext, mContext.getString(R.string.subscribe_service_user_text),
                        arrayOf(mContext.getString(R.string.subscribe_service_user_count_text)),
                        helper.getView<TextView>(R.id.main_subscribe_user_tv))
                helper.getView<TextView>(R.id.main_subscribe_user_tv).setOnClickListener { onSubscribeUserClick(it) }
                helper.getView<TextView>(R.id.main_subscribe_sub_tv).setOnClickListener { onSubscribeSubClick(it) }
                helper.itemView.setOnClickListener { onItemClick(it) }
            }
            1 -> {
                helper.itemView.setOnClickListener { openTutorial(it) }
            }
        }
    }

    /**
     * Passing null clears the callback; the three type-0 tap targets then do nothing when tapped.
     */
    fun setClickCallback(clickCallback: (() -> Unit)?) {
        this.clickCallback = clickCallback
    }

    private fun onSubscribeUserClick(v: View) {
        clickCallback?.invoke()
    }

    private fun onSubscribeSubClick(v: View) {
        clickCallback?.invoke()
    }

    private fun onItemClick(v: View) {
        clickCallback?.invoke()
    }

    private fun openTutorial(v: View) {
        // Launches the page first and logs the tap afterwards, under the Home platform.
        AppLauncher.openWebPage(mContext, "https://www.youtube.com/watch?v=9vLDXCVxsfE", mContext.getString(R.string.ete_guide_backup_text))
        Analytics.logFunctionEvent(mContext, Platform.Home, "Banner_Click", "Tutorials")
    }
}
