/*
 * Binds each Country to an item_search_country row, showing its name and its code as a dialing
 * prefix.
 */
package com.dalnonia.transfer.ios.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.model.Country

class CountryAdapter(
    data: MutableList<Country>
) : BaseQuickAdapter<Country, BaseViewHolder>(R.layout.item_search_country, data) {

    override fun convert(holder: BaseViewHolder, item: Country) {
        holder.setText(R.id.item_search_country_name, item.name)
        // Formats the code as "(+code)", so code 44 shows as (+44).
        holder.setText(R.id.item_search_country_code, "(+" + item.code + ")")
    }

}
