/*
 * A base screen that pages through shareModel's items in a ViewPager2, plays the selected item
 * through playerModel and shows or hides an overlay of a close button and a mask. onCreate sets
 * the subclass's layoutId, then calls initViews, initListeners and observeData in that order, and
 * then jumps to the page given by the "index" extra. Each page change stops the player, loads the
 * new item and reapplies controlsVisible, so subclass overrides of that property refresh too. A
 * tap asks the player for the opposite playing state, and the observed playing state is what sets
 * controlsVisible.
 */
package com.dalnonia.transfer.status.detail

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.view.StatusDetailPageAdapter
import com.dalnonia.transfer.status.detail.vm.StatusDetailPlayerViewModel
import com.dalnonia.transfer.status.detail.vm.StatusDetailShareViewModel
import com.dalnonia.transfer.status.detail.vm.StatusDetailShareViewModelFactory

abstract class AbstractStatusDetailActivity : BaseActivity() {

    protected abstract val layoutId: Int

    protected lateinit var rootView: ConstraintLayout
    protected lateinit var viewPager: ViewPager2
    protected lateinit var adapter: StatusDetailPageAdapter

    protected var pageIndex = 0

    protected val playerModel: StatusDetailPlayerViewModel by lazy {
        ViewModelProvider(this).get(StatusDetailPlayerViewModel::class.java)
    }

    /**
     * Built on first access from the "statusType" (default 1) and "mediaType" (default 0) extras.
     */
    protected open val shareModel: StatusDetailShareViewModel by lazy {
        val statusType = intent.getIntExtra("statusType", 1)
        val mediaType = intent.getIntExtra("mediaType", 0)
        ViewModelProvider(this, StatusDetailShareViewModelFactory(statusType, mediaType))
            .get(StatusDetailShareViewModel::class.java)
    }

    private lateinit var close: ImageView
    private lateinit var mask: View

    // Items of type 3 keep the close button shown and never show the mask
    protected open var controlsVisible = true
        set(value) {
            // The setter uses close, mask and items[pageIndex], so it throws if assigned before
            // initViews has run.
            field = value
            if (field) {
                close.visibility = View.VISIBLE
                mask.visibility = if (shareModel.items[pageIndex].type == 3) View.GONE else View.VISIBLE
            } else {
                close.visibility = if (shareModel.items[pageIndex].type == 3) View.VISIBLE else View.GONE
                mask.visibility = View.GONE
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)
        "onCreate: $shareModel"
        initViews()
        initListeners()
        observeData()

        // This runs after the listeners are registered, so they see the jump to the requested
        // page.
        val index = intent.getIntExtra("index", 0)
        viewPager.setCurrentItem(index, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        playerModel.stop()
    }

    override fun onPause() {
        super.onPause()
        playerModel.pause()
    }

    private fun toggleControls() {
        // Visibility does not change here; it follows later, when the player's playing state is
        // observed.
        playerModel.setPlaying(!controlsVisible)
    }

    protected open fun initListeners() {
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // With no items left there is nothing to show, so the screen closes.
                if (adapter.itemCount == 0) {
                    onBackPressed()
                    return
                }
                pageIndex = position
                // The previous item's control and playback are ended before the new item's id is
                // loaded.
                playerModel.cancelControl()
                playerModel.stop()
                playerModel.setDataSource(this@AbstractStatusDetailActivity, shareModel.items[position].id())
                if (shareModel.items[position].type == 3) {
                    close.setImageResource(R.mipmap.status_detail_close_black)
                } else {
                    close.setImageResource(R.mipmap.status_detail_close)
                    if (controlsVisible) mask.visibility = View.VISIBLE
                }
                // The self-assignment reruns the setter and any override, so the overlay matches
                // the new page's type.
                controlsVisible = controlsVisible
            }
        })
        adapter.setClickListener { toggleControls() }
        close.setOnClickListener(this::onBackClick)
    }

    protected open fun initViews() {
        rootView = findViewById(R.id.root_view)
        viewPager = findViewById(R.id.detail_view_pager)
        close = findViewById(R.id.status_detail_close)
        mask = findViewById(R.id.status_detail_mask)
        adapter = StatusDetailPageAdapter(this, shareModel.items)
        viewPager.adapter = adapter
    }

    protected open fun observeData() {
        playerModel.getPlayingState().observe(this) { controlsVisible = it!! }
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

}
