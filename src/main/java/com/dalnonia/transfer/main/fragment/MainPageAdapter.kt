/*
 * Supplies the two top-level pages for an activity's ViewPager2: MainFragment at position 0 and
 * ToolFragment at 1, with MainFragment returned for any other position.
 */
package com.dalnonia.transfer.main.fragment

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainPageAdapter(
    fragmentActivity: FragmentActivity,
) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> MainFragment()
            1 -> ToolFragment()
            else -> MainFragment()
        }
    }

}
