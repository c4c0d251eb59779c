/*
 * Serves a fixed, caller-supplied fragment list to a fragment-hosted ViewPager2, one page per
 * entry, by position.
 */
package com.dalnonia.transfer.main

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class MainViewPagerAdapter(myView: Fragment, private val fragments: List<Fragment>) :
    FragmentStateAdapter(myView) {
    override fun getItemCount(): Int {
        return fragments.size
    }

    override fun createFragment(position: Int): Fragment {
        return fragments[position]
    }
}
