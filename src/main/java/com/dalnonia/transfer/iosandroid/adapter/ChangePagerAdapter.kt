/*
 * Shows a list of ChangeAppItem entries as cards inflated from item_change_app, each with the app
 * name and a RippleView animated from the item's rippleCenter. items must be assigned before the
 * RecyclerView asks for the count, because getItemCount and the ripple center use non-null
 * assertions.
 */
package com.dalnonia.transfer.iosandroid.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.RippleView
import unnamed.ChangeAppItem

class ChangePagerAdapter : RecyclerView.Adapter<ChangePagerAdapter.CardViewHolder>() {

    var items: MutableList<ChangeAppItem>? = null

    /**
     * Each bind restarts the ripple animation from this item's center.
     */
    override fun onBindViewHolder(holder: ChangePagerAdapter.CardViewHolder, position: Int) {
        holder.selectedText.text = items?.get(position)?.appName
        holder.ripple.setRippleCenter(items?.get(position)?.rippleCenter!!)
        holder.ripple.startAnimations()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ChangePagerAdapter.CardViewHolder {
       return CardViewHolder(
           LayoutInflater.from(parent.context).inflate(
               R.layout.item_change_app,parent,false
           )
       )
    }

    override fun getItemCount(): Int {
        return items?.size!!
    }

    /**
     * Finds the name text and the ripple view once per inflated card, so each later bind reuses
     * them.
     */
    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val selectedText: TextView = itemView.findViewById(R.id.tv_app_selected)
        val ripple: RippleView = itemView.findViewById(R.id.ripple_change)
    }

}
