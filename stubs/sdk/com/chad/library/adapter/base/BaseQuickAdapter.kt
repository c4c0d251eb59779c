// Stand-in for BaseRecyclerViewAdapterHelper 3 (com.chad.library.adapter.base), which no registry
// serves: a RecyclerView adapter over a list, inflating one row layout and handing each row to
// convert(). Only the members the app calls.
package com.chad.library.adapter.base

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(
    private val layoutResId: Int,
    data: MutableList<T>? = null
) : RecyclerView.Adapter<VH>() {

    var data: MutableList<T> = data ?: arrayListOf()
        internal set

    private var recyclerContext: Context? = null

    private var onItemClickListener: OnItemClickListener? = null

    /** The context of the RecyclerView this adapter is attached to. */
    val context: Context
        get() = recyclerContext ?: throw IllegalStateException("the adapter is not attached to a RecyclerView")

    protected abstract fun convert(holder: VH, item: T)

    protected open fun getLayoutId(viewType: Int): Int = layoutResId

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerContext = recyclerView.context
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        recyclerContext = recyclerContext ?: parent.context
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(viewType), parent, false)
        val holder = BaseViewHolder(view) as VH
        view.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClickListener?.onItemClick(this, v, position)
        }
        return holder
    }

    /** Called with the row's position when a row is tapped. */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onBindViewHolder(holder: VH, position: Int) = convert(holder, data[position])

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    @SuppressLint("NotifyDataSetChanged")
    open fun setList(list: Collection<T>?) {
        data = list?.toMutableList() ?: arrayListOf()
        notifyDataSetChanged()
    }
}

/** An adapter whose rows take the layout registered for their item's type. */
abstract class BaseMultiItemQuickAdapter<T : com.chad.library.adapter.base.entity.MultiItemEntity, VH : BaseViewHolder>(
    data: MutableList<T>? = null
) : BaseQuickAdapter<T, VH>(0, data) {
    private val layouts = HashMap<Int, Int>()

    protected fun addItemType(type: Int, layoutResId: Int) {
        layouts[type] = layoutResId
    }

    override fun getItemViewType(position: Int): Int = data[position].itemType

    override fun getLayoutId(viewType: Int): Int =
        layouts[viewType] ?: throw IllegalArgumentException("no layout for item type $viewType")
}
