/*
 * Lets the user browse status items page by page in the saved-detail layout, toggling a checkbox
 * per item while a title shows how many are selected. initViews finds the views and starts the
 * count from shareModel.countSelected(). The page callback and checkbox listener added in
 * initListeners then read and write isSelected on the item at pageIndex. Every user toggle pushes
 * the new count into the activity result under "selectedCount".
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

class StatusSelectSavedDetActivity : AbstractStatusDetailActivity() {

    private lateinit var checkBox: CheckBox

    private lateinit var selectedText: TextView

    override val layoutId: Int =
        R.layout.activity_status_sel_detail_saved

    /**
     * Tracks the selected total incrementally after the initial count; it stays correct only while
     * every selection change on this screen goes through the checkbox listener.
     */
    private var selectedCount: Int = 0

    override fun initListeners() {
        super.initListeners()
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Assigning isChecked here also fires the change listener, but the isPressed check
                // there keeps it from altering the count.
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
                // Each tap overwrites the previous result, leaving the most recent count for the
                // caller.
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
        // The superclass value is applied first and read back, so these two views follow the same
        // visibility as the rest of the controls.
        if (controlsVisible) {
            checkBox.visibility = View.VISIBLE
            selectedText.visibility = View.VISIBLE
        } else {
            checkBox.visibility = View.GONE
            selectedText.visibility = View.GONE
        }

    }
}
