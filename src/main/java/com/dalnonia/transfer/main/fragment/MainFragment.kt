/*
 * Builds the main screen: a two-page ViewPager2 whose tab headers are restyled whenever a page is
 * selected, plus a banner that opens the subscription flow when clicked. onCreateView inflates the
 * layout, then onViewCreated runs setupViews, which sets the lateinit fields that onDestroy later
 * uses. Each onResume checks premium status on a background thread and then hides or shows the
 * banner on the main thread.
 */
package com.dalnonia.transfer.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.DataMergeFragment
import com.dalnonia.transfer.main.DataTransferFragment
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.main.MainTabView
import com.dalnonia.transfer.main.MainViewPagerAdapter
import com.dalnonia.transfer.main.banner.BannerAdapter
import com.to.aboomy.pager2banner.Banner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BannerItem
import unnamed.PremiumStatusRepository

class MainFragment : Fragment() {

    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var mediator: TabLayoutMediator

    /**
     * The mediator calls this once per page position, so titles needs at least as many entries as
     * the adapter has pages; here there are two of each.
     */
    private fun createTabView(titles: IntArray,tab: TabLayout.Tab, pos: Int) {
        val tabView = MainTabView(requireContext(), null)
        val text = getString(titles[pos])
        tabView.setText(text)
        tab.customView = tabView
    }

    private fun setupViews(view: View) {
        tabLayout = view.findViewById(R.id.main_tab)
        viewPager = view.findViewById(R.id.main_pager)

        // 1. Setup ViewPager2
        val titles =
            intArrayOf(R.string.data_transfer_text,R.string.data_merge_text)
        val pages = listOf(DataTransferFragment(), DataMergeFragment())
        val adapter = MainViewPagerAdapter(this, pages)
        // A limit equal to the page count (2) keeps both pages alive instead of recreating them
        // when the user swipes back and forth.
        viewPager.offscreenPageLimit = pages.size
        viewPager.adapter = adapter

        // 2. Sync ViewPager with other view
        viewPager.registerOnPageChangeCallback(pageChangeCallback)

        // 3. Sync other view with ViewPager
        mediator = TabLayoutMediator(tabLayout, viewPager) { tab, pos ->
            createTabView(titles,tab,pos)
        }
        // attach() builds one tab per adapter item by calling the lambda, so it has to run after
        // the adapter is set.
        mediator.attach()

        val banner = view.findViewById<Banner>(R.id.main_banner_bg)
        val context = requireContext()
        val dataList = mutableListOf(BannerItem(0), BannerItem(1))
        val bannerAdapter = BannerAdapter(context,dataList)
        // Requires the host activity to be MainActivity, because the cast fails for any other
        // host.
        bannerAdapter.setClickCallback {
            (activity as MainActivity).openSubscribeFromBanner()
        }
        banner.setAdapter(bannerAdapter)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.act_main, container, false)
    }

    /**
     * Walks every tab on each selection. For example, with two tabs and position 1 selected, tab 0
     * gets text_content text and an INVISIBLE indicator, and tab 1 gets black text and a VISIBLE
     * indicator. INVISIBLE keeps the indicator's space so the tabs do not shift.
     */
    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            for (pos in 0 until tabLayout.tabCount) {
                val tab = tabLayout.getTabAt(pos)!!
                // A tab without a custom view yields null, and the safe calls below skip it.
                val view = tab.customView as MainTabView?
                if (tab.position == position) {
                    view?.let{
                        it.tv?.setTextColor(resources.getColor(R.color.black))
                        it.indicator?.visibility = View.VISIBLE
                    }
                }else{
                    view?.let{
                        it.tv?.setTextColor(resources.getColor(R.color.text_content))
                        it.indicator?.visibility = View.INVISIBLE
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        mediator.detach()
    }

    override fun onResume() {
        super.onResume()

        // The premium lookup runs on IO. Only the visibility change moves back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            // 查询是否买支付
            val context = context?:return@launch
            val repository = PremiumStatusRepository.instance
            val  isPremium = repository.isPremium(context)
            withContext(Dispatchers.Main) {
                // 如果买了支付，则不显示广告
                val parent = view?.findViewById<Banner>(R.id.main_banner_bg)
                parent?.visibility = if (isPremium) View.GONE else View.VISIBLE
            }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }
}
