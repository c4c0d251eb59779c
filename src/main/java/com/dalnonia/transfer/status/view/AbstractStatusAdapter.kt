/*
 * Backs a RecyclerView of media items, showing one placeholder row when the list is empty and a
 * selection mode entered by long press. Subclasses create the holders, replace the list in place
 * and bind their extra views after this bind. Each item's isSelected flag holds the selection,
 * selectedCount follows it, and changes are reported through the count listener.
 */
package com.dalnonia.transfer.status.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.AbstractStatusActivity
import unnamed.FormatUtils
import unnamed.MediaItem

abstract class AbstractStatusAdapter<E : MediaItem>(private val items: ArrayList<E>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectionMode: Int = MODE_EXIT
    var selectedCount = 0
        private set
    private var onItemClick: ((Int) -> Unit)? = null
    private var onItemCheck: ((Int) -> Unit)? = null
    private var onItemLongClick: ((Int) -> Unit)? = null
    private var onSelectedCountChanged: ((Int) -> Unit)? = null

    fun getItems(): ArrayList<E> = items

    fun getSelectionMode(): Int = selectionMode

    fun getOnItemLongClick(): ((Int) -> Unit)? = onItemLongClick

    abstract fun replaceItems(list: List<E>)

    override fun getItemCount(): Int {
        // An empty list still yields one row so the placeholder holder can be shown;
        // getItemViewType makes the same check, so the two must stay in agreement.
        return if (items.isEmpty()) 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.isEmpty()) VIEW_TYPE_EMPTY else VIEW_TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is DataViewHolder) {
            holder.checkBox.visibility = if (selectionMode == MODE_SELECTION) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Detached first because a recycled holder still carries the previous item's listener,
            // and setting isChecked would run it and change the count for the wrong item.
            holder.checkBox.setOnCheckedChangeListener(null)
            val time = items[position]
            holder.checkBox.isChecked = time.isSelected

            holder.checkBox.setOnCheckedChangeListener { _, checked ->
                time.isSelected = checked
                // Counts one step per toggle, e.g. three checked plus one more ticked gives 4; the
                // checkbox only fires on a real change, so nothing is counted twice.
                updateSelectedCount(if (checked) selectedCount + 1 else selectedCount - 1)
            }

            holder.durationView.text = time.duration()?.let { FormatUtils.format(it.toLong()) }
            // Handlers read the holder's position at click time, so they stay right after rows
            // move without a rebind.
            holder.itemView.setOnClickListener { handleItemClick(holder) }
            holder.itemView.setOnLongClickListener { handleItemLongClick(holder) }
        }
    }

    open fun setSelectionMode(mode: Int) {
        if (selectionMode == mode) return
        selectionMode = mode
        // The mode is already MODE_EXIT here, so updateSelectedCount stores 0 without calling the
        // count listener.
        if (mode == MODE_EXIT) {
            items.forEach { it.isSelected = false }
            updateSelectedCount(0)
        }
        // Rebinds every row so checkboxes appear or hide; the non-null payload lets the default
        // item animator reuse the same holder.
        notifyItemRangeChanged(0, itemCount, 0)
    }

    open fun selectAll(selected: Boolean) {
        if (selectionMode == MODE_EXIT) return

        items.forEach {
            it.isSelected = selected
        }
        updateSelectedCount(if (selected) itemCount else 0)
        notifyItemRangeChanged(0, itemCount, 0)
    }

    fun notifyAllChanged() {
        notifyItemRangeChanged(0, itemCount)
    }

    fun updateItemById(id: Int) {
        for (i in 0 until items.size) {
            if (id == items[i].id()) {
                "updateById: i:$i,${items[i]}"
                notifyItemChanged(i)
                break
            }
        }
    }

    fun updateSelectedCount(count: Int) {
        selectedCount = count
        if (selectionMode == MODE_SELECTION) {
            // Example: with 5 rows and 5 selected the listener gets 5 or Int.MIN_VALUE, a negative
            // number, and clearing bit 31 gives back 5; outside selection mode nothing is
            // reported.
            if (this.selectedCount != this.itemCount) {
                onSelectedCountChanged?.invoke(selectedCount)
            } else {
                // The high bit marks that every item is selected
                onSelectedCountChanged?.invoke(selectedCount or Int.MIN_VALUE)
            }
        }
    }

    fun setOnItemClick(block: (Int) -> Unit) {
        onItemClick = block
    }

    fun setOnItemCheck(block: (Int) -> Unit) {
        onItemCheck = block
    }

    fun setOnItemLongClick(block: (Int) -> Unit) {
        onItemLongClick = block
    }

    fun setOnSelectedCountChanged(block: (Int) -> Unit) {
        this.onSelectedCountChanged = block
    }

    private fun handleItemClick(holder: RecyclerView.ViewHolder) {
        when (selectionMode) {
            MODE_SELECTION -> onItemCheck?.invoke((holder as DataViewHolder).layoutPosition)

            else -> onItemClick?.invoke((holder as DataViewHolder).layoutPosition)
        }
    }

    private fun handleItemLongClick(holder: RecyclerView.ViewHolder): Boolean {
        val context = holder.itemView.context
        // While the host activity has a refresh pending, the press is left unconsumed and the mode
        // stays unchanged; the context must be an AbstractStatusActivity.
        if ((context as AbstractStatusActivity).refreshPending) return false

        return when (selectionMode) {
            MODE_SELECTION -> {
                false
            }

            else -> {
                // The mode is switched first, so the long-click callback receives MODE_SELECTION.
                setSelectionMode(MODE_SELECTION)
                onItemLongClick?.invoke(selectionMode)
                true
            }
        }
    }

    /**
     * Each lookup is asserted non-null, so a layout lacking one of these ids throws when the
     * holder is built.
     */
    open class DataViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val thumbnail = itemView.findViewById<ImageView>(R.id.image)!!
        val checkBox = itemView.findViewById<CheckableImageView>(R.id.checkbox)!!
        val durationView = itemView.findViewById<TextView>(R.id.status_duration)!!
        val mask = itemView.findViewById<View>(R.id.mask)!!
    }

    open class EmptyViewHolder(
        context: Context,
        emptyView: View,
        itemView: FrameLayout = FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )

            addView(emptyView)
        }

    ) : RecyclerView.ViewHolder(itemView)


    companion object {
        const val VIEW_TYPE_EMPTY = 0
        const val VIEW_TYPE_ITEM = 1

        const val MODE_EXIT = 0
        const val MODE_SELECTION = 1
    }

}
