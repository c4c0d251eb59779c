/*
 * Shows countries as rows of name and dial code, and reports taps by adapter position to the
 * callback stored by setOnItemClick, doing nothing until one is set. New lists arrive through
 * setData, which diffs them against the current list on a background dispatcher inside the owner's
 * lifecycle scope, then swaps the list and dispatches the changes on the main thread.
 */
package com.dalnonia.transfer.chat.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.model.Country
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RegionAdapter(private val lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<RegionAdapter.ViewHolder>() {
    /**
     * Replaced only on the main thread inside setData, so binding and item counts see the list
     * that the last dispatched diff described.
     */
    private var countries: List<Country> = arrayListOf()
    private var job: Job? = null
    private var onItemClick: ((Int) -> Unit)? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.item_region_name)
        val codeView: TextView = itemView.findViewById(R.id.item_region_code)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_region, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val transition = countries[position]
        holder.nameView.text = transition.name
        // A dialCode of 44 is shown as (+44).
        holder.codeView.text = "(+${transition.dialCode})"
        holder.itemView.setOnClickListener {
            // layoutPosition is read at click time, so the index stays right after later diffs
            // have moved this row.
            onItemClick?.invoke(holder.layoutPosition)
        }
    }

    fun setData(list: List<Country>) {
        // Cancelling the previous job keeps a diff made against a superseded list from being
        // applied after a newer one.
        job?.cancel()
        // Diff is computed off the main thread, then applied on the main thread
        job = lifecycleOwner.lifecycleScope.launch(Dispatchers.Default) {
            // false turns off move detection, so a reordered row is reported as a removal plus an
            // insertion.
            val result = DiffUtil.calculateDiff(DiffCountry(countries, list), false)
            withContext(Dispatchers.Main) {
                countries = list
                result.dispatchUpdatesTo(this@RegionAdapter)
            }
        }
    }

    override fun getItemCount(): Int {
        return countries.size
    }

    fun setOnItemClick(block: (Int) -> Unit) {
        onItemClick = block
    }
}
