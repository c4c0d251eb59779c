/*
 * Adapts the base status adapter to saved media, adding share and export buttons on each row and
 * an action button on the empty placeholder. Its own holder subclasses are created here, so the
 * base class casts to DataViewHolder succeed. The list is replaced by diffing against the current
 * contents, falling back to a full refresh when the placeholder row appears or disappears.
 */
package com.dalnonia.transfer.status.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import java.io.File
import unnamed.SaveStatusMedia

class SaveStatusAdapter(items: ArrayList<SaveStatusMedia>) :
    AbstractStatusAdapter<SaveStatusMedia>(items) {

    private var onShareClick: ((Int) -> Unit)? = null
    private var onExportClick: ((Int) -> Unit)? = null
    private var onEmptyActionClick: (() -> Unit)? = null

    fun setOnShareClick(block: (Int) -> Unit) {
        onShareClick = block
    }

    private fun handleShareClick(holder: RecyclerView.ViewHolder) {
        onShareClick?.invoke((holder as DataViewHolder).layoutPosition)
    }

    private fun handleExportClick(holder: RecyclerView.ViewHolder) {
        onExportClick?.invoke((holder as DataViewHolder).layoutPosition)
    }

    private fun handleEmptyActionClick() {
        onEmptyActionClick?.invoke()
    }

    /**
     * Unlike the base version this runs in any mode; the count is still stored, but only reported
     * while selection mode is on.
     */
    override fun selectAll(selected: Boolean) {
        getItems().forEach { it.isSelected = selected }
        updateSelectedCount(if (selected) itemCount else 0)
        notifyItemRangeChanged(0, itemCount, 0)
    }

    override fun replaceItems(list: List<SaveStatusMedia>) {
        // The diff is computed before the list is cleared, because the callback holds the same
        // list object that clear and addAll change.
        val result = DiffUtil.calculateDiff(DiffSavedMedia(getItems(), list))
        // The placeholder row stands in for an empty list, which the diff does not know of.
        val placeholderShown = getItems().isEmpty()
        getItems().clear()
        getItems().addAll(list)
        // Example: going from empty to 3 items, the adapter showed 1 placeholder row but the diff
        // would report 3 inserts onto 0 rows, leaving the counts out of step; the reverse is the
        // same, so both cases refresh everything.
        if (placeholderShown || list.isEmpty()) notifyDataSetChanged() else result.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The base bind sets the checkbox, duration and click handlers; this adds the thumbnail
        // and buttons.
        super.onBindViewHolder(holder, position)

        when (holder) {
            is DataViewHolder -> {
                val item = getItems()[position]
                // Type 3 items show the audio icon instead of a file thumbnail
                if (item.type() != 3) {
                    Glide.with(holder.thumbnail.context)
                        .load(File(item.directory, item.fileName()).absolutePath)
                        .into(holder.thumbnail)

                    // Padding is reset because a recycled holder may still carry an audio row's
                    // padding.
                    holder.thumbnail.setPadding(0, 0, 0, 0)
                    holder.mask.setBackgroundResource(R.drawable.gradient_gray)
                } else {
                    Glide.with(holder.thumbnail.context)
                        .load(R.mipmap.audio).into(holder.thumbnail)

                    // 170 pixels on each side shrink the icon inside the tile.
                    holder.thumbnail.setPadding(170, 170, 170, 170)
                    holder.thumbnail.setBackgroundColor(0xFFEDFAFC.toInt())
                    holder.mask.setBackgroundResource(R.drawable.gradient_blue)
                }

                // 1 is MODE_SELECTION; share and export are hidden while selecting, and their
                // listeners are set only when shown.
                if (getSelectionMode() == 1) {
                    holder.shareButton.visibility = View.GONE
                    holder.exportButton.visibility = View.GONE
                } else {
                    holder.shareButton.visibility = View.VISIBLE
                    holder.exportButton.visibility = View.VISIBLE
                    holder.shareButton.setOnClickListener { handleShareClick(holder) }
                    holder.exportButton.setOnClickListener { handleExportClick(holder) }
                }
            }

            is EmptyViewHolder -> {
                holder.button.text = holder.button.context.getString(R.string.goto_download)
                holder.button.setOnClickListener { handleEmptyActionClick() }
            }
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // VIEW_TYPE_EMPTY comes from the base getItemViewType when the list is empty; every other
        // type gets a data row.
        val itemView = when (viewType) {
            VIEW_TYPE_EMPTY -> {

                val emptyView = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_status_empty_new, parent, false
                )

                EmptyViewHolder(
                    parent.context, emptyView
                )
            }

            else -> {
                val itemView = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_status_save_media, parent, false
                )
                DataViewHolder(itemView)
            }
        }

        return itemView
    }

    fun setOnEmptyActionClick(block: (() -> Unit)?) {
        onEmptyActionClick = block
    }

    fun setOnExportClick(block: (Int) -> Unit) {
        onExportClick = block
    }

    class DataViewHolder(itemView: View) : AbstractStatusAdapter.DataViewHolder(itemView) {
        val shareButton: ImageView = itemView.findViewById(R.id.status_share)
        val exportButton: ImageView = itemView.findViewById(R.id.status_export)
    }

    class EmptyViewHolder(context: Context, emptyView: View) :
        AbstractStatusAdapter.EmptyViewHolder(context, emptyView) {
        /**
         * Found in the inflated empty view, which the base holder wraps in a FrameLayout.
         */
        val button: Button = emptyView.findViewById<Button>(R.id.to_browser_status)
    }
}
