/*
 * Feeds a ViewPager2 with four saved-status pages, and each StatusSavedFragment is built by
 * createInstance from its page position alone.
 */
package com.dalnonia.transfer.status.view

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dalnonia.transfer.status.fragment.StatusSavedFragment

class StatusSavedPageAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

    override fun createFragment(position: Int): Fragment {
        return StatusSavedFragment.createInstance(position)
    }


    override fun getItemCount(): Int {
        return 4
    }
}
