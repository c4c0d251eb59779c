/*
 * Tells DiffUtil how two country lists differ: rows count as the same item when their id fields
 * match, and as unchanged only when the whole objects are equal under equals.
 */
package com.dalnonia.transfer.chat.adapter

import androidx.recyclerview.widget.DiffUtil
import com.dalnonia.transfer.ios.model.Country

class DiffCountry(private val oldList: List<Country>, private val newList: List<Country>) : DiffUtil.Callback() {
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition].id == newList[newItemPosition].id

    override fun getNewListSize(): Int = newList.size

    override fun getOldListSize(): Int = oldList.size

}
