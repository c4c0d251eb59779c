/*
 * Supplies ViewPager2 with one fragment per MediaItem, choosing a video, audio or image fragment
 * from the item's type() and passing only the page position. Pages are keyed by item id through
 * getItemId and containsItem, which FragmentStateAdapter uses to decide which saved fragments
 * still match the list. A single click listener is handed to each fragment as it is created.
 */
package com.dalnonia.transfer.status.detail.view

import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.dalnonia.transfer.status.detail.fragment.StatusDetailAudioFragment
import com.dalnonia.transfer.status.detail.fragment.StatusDetailImageFragment
import com.dalnonia.transfer.status.detail.fragment.StatusDetailVideoFragment
import unnamed.MediaItem

class StatusDetailPageAdapter(
    activity: FragmentActivity,
    private val items: List<MediaItem>
) : FragmentStateAdapter(activity) {

    private var clickListener: ((View) -> Unit)? = null

    /**
     * Linear scan over items; it must agree with getItemId, or the adapter can drop or keep the
     * wrong fragment state.
     */
    override fun containsItem(itemId: Long): Boolean {
        for (item in items) {
            if (itemId == item.id().toLong()) return true
        }
        return false
    }

    /**
     * The listener is captured when a fragment is built, so pages created before setClickListener
     * keep a null one. Type 2 gives a video page, 3 an audio page, and any other value an image
     * page.
     */
    override fun createFragment(position: Int): Fragment {
        return when (items[position].type()) {
            2 -> StatusDetailVideoFragment
                .newInstance(position)
                .apply { setClickListener(clickListener) }

            3 -> StatusDetailAudioFragment
                .newInstance(position)
                .apply { setClickListener(clickListener) }

            else -> {
                StatusDetailImageFragment
                    .newInstance(position)
                    .apply { setClickListener(clickListener) }
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        // Each page is identified by its item's id rather than its position
        return items[position].id().toLong()
    }

    fun setClickListener(block: (View) -> (Unit)) {
        clickListener = block
    }
}
