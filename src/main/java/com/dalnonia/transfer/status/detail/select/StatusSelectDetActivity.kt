/*
 * Shows status items full screen in a pager, with a checkbox that marks the current page as
 * selected and a title that counts the selected items. initViews binds both views and seeds the
 * count from shareModel.countSelected(). initListeners then keeps the checkbox and the title
 * colour in step with the item at pageIndex, and turns user taps into changes to that item's
 * isSelected flag and to the running count. Each change is returned as the activity result under
 * "selectedCount". Both views are lateinit, so initViews must run before the listeners or the
 * controlsVisible setter touch them.
 */
package com.dalnonia.transfer.status.detail.select

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.AbstractStatusDetailActivity

class StatusSelectDetActivity : AbstractStatusDetailActivity() {

    private lateinit var checkBox: CheckBox

    private lateinit var selectedText: TextView

    override val layoutId: Int = R.layout.activity_status_sel_detail

    /**
     * Running total of selected items, seeded in initViews and then moved up or down by one per
     * tap instead of being recounted.
     */
    private var selectedCount: Int = 0

    override fun initListeners() {
        super.initListeners()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                checkBox.isChecked = shareModel.items[pageIndex].isSelected
                val current = shareModel.items[pageIndex].type()
                // Audio pages have a light background, so the title is drawn dark there
                if (current == 3) {
                    selectedText.setTextColor(Color.BLACK)
                } else {
                    selectedText.setTextColor(Color.WHITE)
                }
            }
        })
        checkBox.setOnCheckedChangeListener { button, clickEvent ->
            if (button.isPressed) {
                shareModel.items[pageIndex].isSelected = clickEvent
                selectedCount = if (clickEvent) selectedCount + 1 else selectedCount - 1
                selectedText.text = getString(R.string.selected, selectedCount)
                // The result is replaced on every tap, so the caller gets the latest count
                // whenever this screen finishes.
                setResult(Activity.RESULT_OK, Intent().putExtra("selectedCount", selectedCount))
            }
        }
    }

    override fun initViews() {
        super.initViews()
        selectedText = findViewById(R.id.detail_title)
        checkBox = findViewById(R.id.detail_checkbox)
        checkBox.isChecked = shareModel.items[pageIndex].isSelected
        selectedCount = shareModel.countSelected()
        selectedText.text = getString(R.string.selected, selectedCount)
    }

    override var controlsVisible: Boolean
        get() = super.controlsVisible
        set(visible) {
        super.controlsVisible = visible
        // This reads back through the getter, which returns the value just stored in the
        // superclass, so the checkbox and title show and hide together with the inherited
        // controls.
        if (controlsVisible) {
            checkBox.visibility = View.VISIBLE
            selectedText.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
            selectedText.visibility = View.GONE
        }
    }
}
