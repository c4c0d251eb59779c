/*
 * Tells DiffUtil how two lists of content-URI items differ: rows match by id, and a matched row
 * counts as changed when its content key differs, so the same id with a new key is dispatched as a
 * change rather than a removal and insert.
 */
package com.dalnonia.transfer.status.view

import androidx.recyclerview.widget.DiffUtil
import unnamed.ContentUriItem

class DiffMedia(var oldList: List<ContentUriItem>, var newList: List<ContentUriItem>) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].contentKey() == newList[newItemPosition].contentKey()
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return oldList[oldItemPosition].id() == newList[newItemPosition].id()
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }
}
