/*
 * Shows status media items, plus a single placeholder row when there are none, in a RecyclerView
 * on top of AbstractStatusAdapter, which holds the item list, the selection mode and the
 * long-click callback. onCreateViewHolder picks a row layout by view type. onBindViewHolder loads
 * thumbnails with Glide and routes download taps, long presses and the empty-row button to
 * listeners set from outside. replaceItems swaps the list and chooses between a DiffUtil update
 * and a full refresh.
 */
package com.dalnonia.transfer.status.view

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.AbstractStatusActivity
import unnamed.ContentUriItem

class StatusAdapter(arrayList: ArrayList<ContentUriItem>) : AbstractStatusAdapter<ContentUriItem>(arrayList) {

    /**
     * Receives the adapter position of the row whose download icon was tapped, and is set through
     * setOnItemClickListener.
     */
    private var onItemClick2: ((/* position */ Int) -> Unit)? = null

    private var onEmptyClick: (() -> Unit)? = null

    /* Data */

    fun setOnEmptyClickListener(listener: (() -> Unit)?) {
        onEmptyClick = listener
    }


    fun setOnItemClickListener(block: (/* position */ Int) -> Unit) {
        onItemClick2 = block
    }

    class DataViewHolder(itemView: View) : AbstractStatusAdapter.DataViewHolder(itemView) {
        val downloadView: ImageView = itemView.findViewById<ImageView>(R.id.download)
    }

    class EmptyViewHolder(context: Context, emptyView: View) : AbstractStatusAdapter.EmptyViewHolder(context, emptyView) {
        val toBrowserButton: Button = emptyView.findViewById<Button>(R.id.to_browser_status)
    }
    /* Event */

    private fun handleItemLongClick(context: Context, view: View): Boolean {
        // A long press only acts while at least one item is not yet downloaded, and the first such
        // item is looked up just to test that.
        val downloadMedia = getItems().firstOrNull { !it.isDownloaded }

        // 1.every item is already downloaded
        if (downloadMedia == null) {
            Toast.makeText(context, context.getString(R.string.all_status_downloaded), Toast.LENGTH_SHORT).show()
            return false
        }

        // 2.activity is refreshing
        if ((context as AbstractStatusActivity).refreshPending) {
            return false
        }

        // 3.enter the selection mode
        if (getSelectionMode() != 1) {
            // True is returned, consuming the long press, only when this press switched the
            // adapter into selection mode, and the host callback receives the new mode value.
            setSelectionMode(1)
            getOnItemLongClick()?.invoke(getSelectionMode())

            return true
        }

        return false
    }

    private fun onDownloadClick(holder: RecyclerView.ViewHolder, view: View) {
        // layoutPosition is read at tap time rather than captured at bind time, so the index
        // matches the row as it is now laid out.
        onItemClick2?.invoke((holder as DataViewHolder).layoutPosition)
    }

    private fun onEmptyButtonClick(view: View) {
        onEmptyClick?.invoke();
    }

    /* Other */

    override fun replaceItems(list: List<ContentUriItem>) {
        // The diff is computed before the clear below, because getItems() is the same list that
        // gets emptied and refilled.
        val itemDiff = DiffMedia(getItems(), list)
        val result = DiffUtil.calculateDiff(itemDiff)
        // The placeholder row stands in for an empty list, which the diff does not know of.
        val placeholderShown = getItems().isEmpty()
        getItems().clear()
        getItems().addAll(list)
        // For example, going from 0 items (one placeholder row on screen) to 3 items, the diff
        // would report 3 inserts and leave the placeholder row in place, so a full refresh is used
        // instead; the same holds when going from 3 items to 0.
        if (placeholderShown || list.isEmpty()) notifyDataSetChanged() else result.dispatchUpdatesTo(this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)

        val context = holder.itemView.context
        if (holder is DataViewHolder) {
            // Listeners are attached on every bind because view holders are reused across
            // positions.
            holder.itemView.setOnLongClickListener { handleItemLongClick(context, it) }

            val item = getItems()[position]

            // type 3 is audio, which has no thumbnail of its own
            if (item.type != 3) {
                Glide.with(context).load(item.uri).into(holder.thumbnail)

                // set background white to better show the thumbnail
                holder.thumbnail.setPadding(0, 0, 0, 0)
                holder.thumbnail.setBackgroundColor(Color.WHITE)
                holder.mask.setBackgroundResource(R.drawable.gradient_gray)
            } else {
                // setPadding takes pixels, so the 170 inset around the audio icon does not scale
                // with screen density.
                Glide.with(context).load(R.mipmap.audio).into(holder.thumbnail)

                // padded audio icon on a light background
                holder.thumbnail.setPadding(170, 170, 170, 170)
                holder.thumbnail.setBackgroundColor(0xffedfafcL.toInt())
                holder.mask.setBackgroundResource(R.drawable.gradient_blue)
            }

            // The download icon's visibility follows the download state first, and the
            // selection-mode check below can hide it again but never show it.
            if (item.isDownloaded) {
                (holder as DataViewHolder).downloadView.visibility = View.GONE
            } else {
                (holder as DataViewHolder).downloadView.visibility = View.VISIBLE
            }

            // selection mode hides the download button
            if (getSelectionMode() == 1) {
                (holder as DataViewHolder).downloadView.visibility = View.GONE
            } else {
                (holder as DataViewHolder).downloadView.setOnClickListener { onDownloadClick(holder, it) }
            }
        } else if (holder is EmptyViewHolder) {
            (holder as EmptyViewHolder).toBrowserButton.setOnClickListener { onEmptyButtonClick(it) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type 0 is the empty placeholder row, and any other type inflates a media row.
        return if (viewType == 0) {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_status_empty_new, parent, false)
            EmptyViewHolder(parent.context, view)
        } else {
            val view = LayoutInflater.from(parent?.context).inflate(R.layout.item_status_media, parent, false)
            DataViewHolder(view)
        }
    }
}
