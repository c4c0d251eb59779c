/*
 * Adds a download button to the base pager. The button shows only on ContentUriItem pages that are
 * not yet downloaded, and it hides with the other controls except on type-3 pages. A tap starts
 * shareModel.download for the current page, remembers that page in downloadIndex and sets
 * RESULT_OK with "modified" true. When downloadResult arrives, the observer hides the button only
 * if the same page is still shown.
 */
package com.dalnonia.transfer.status.detail

import android.content.Intent
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.dalnonia.transfer.R
import unnamed.Analytics
import unnamed.ContentUriItem

class StatusDetailActivity : AbstractStatusDetailActivity() {

    override val layoutId = R.layout.activity_status_detail

    private lateinit var download: ConstraintLayout

    /**
     * Stays -1 until the first download, so before that no page can match.
     */
    private var downloadIndex = -1

    override var controlsVisible: Boolean
        get() = super.controlsVisible
        set(value) {
            super.controlsVisible = value
            // When visible, and always on type-3 pages, the button follows the download state;
            // otherwise it is hidden.
            if (controlsVisible) {
                updateDownloadVisibility()
            } else if (shareModel.items[pageIndex].type == 3) {
                updateDownloadVisibility()
            } else {
                download.visibility = View.GONE
            }
        }

    private fun updateDownloadVisibility() {
        (shareModel.items[pageIndex] as? ContentUriItem)?.let {
            if (it.isDownloaded) {
                download.visibility = View.GONE
            } else {
                download.visibility = View.VISIBLE
            }
        }
    }

    override fun initListeners() {
        super.initListeners()
        // ViewPager2 runs callbacks in the order they were registered, so the base callback has
        // already set pageIndex when this one reads it.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (controlsVisible) {
                    updateDownloadVisibility()
                }
            }
        })
        download.setOnClickListener(this::onDownloadClick)
    }

    override fun initViews() {
        super.initViews()
        download = findViewById(R.id.download_layout)
        // This sets the state for page 0, before onCreate jumps to the requested index.
        updateDownloadVisibility()
    }

    private fun onDownloadClick(view: View) {
        Analytics.logEventWithValue(this, "StatusDownload_Click", "Detail")
        downloadIndex = pageIndex
        shareModel.download(this, pageIndex)
        // The result is set when the tap happens, before the download outcome is known.
        setResult(RESULT_OK, Intent().putExtra("modified", true))
    }

    override fun observeData() {
        super.observeData()
        shareModel.downloadResult.observe(this, Observer {
            // A non-negative result hides the button while the page it was started from is shown.
            // A negative result leaves it as it was.
            if (it!! >= 0 && downloadIndex == pageIndex) {
                download.visibility = View.GONE
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

}
