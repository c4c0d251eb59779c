/*
 * Tells DiffUtil how two lists of saved media differ, matching rows by id.
 */
package com.dalnonia.transfer.status.view

import androidx.recyclerview.widget.DiffUtil
import unnamed.SaveStatusMedia

class DiffSavedMedia(var oldList: List<SaveStatusMedia>, var newList: List<SaveStatusMedia>) :
    DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Matched rows always count as unchanged, so the diff yields only inserts, removals and
        // moves, never change notifications.
        return true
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
