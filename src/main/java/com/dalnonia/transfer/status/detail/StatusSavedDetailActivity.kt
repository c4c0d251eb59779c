/*
 * Shows saved items, with delete, share and export buttons that hide along with the overlay,
 * except on type-3 pages where they stay visible. Share and export pass the current page straight
 * to shareModel. Delete first shows a confirmation dialog and then calls shareModel.delete. The
 * deleteResult observer stops playback, tells the adapter that the page was removed and loads
 * whatever item now sits at that index. A denied permission for request code 100, where no
 * rationale is to be shown, opens a storage permission bottom sheet.
 */
package com.dalnonia.transfer.status.detail

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.dialog.ConfirmDialogFragment
import com.dalnonia.transfer.status.dialog.StorePermissionBottomDialog
import unnamed.Analytics

class StatusSavedDetailActivity : AbstractStatusDetailActivity() {

    override val layoutId = R.layout.activity_status_detail_saved

    private lateinit var delete: ImageView

    private lateinit var share: ConstraintLayout

    private lateinit var export: ConstraintLayout

    override var controlsVisible
        get() = super.controlsVisible
        set(value) {
            super.controlsVisible = value
            if (controlsVisible) {
                delete.visibility = View.VISIBLE
                share.visibility = View.VISIBLE
                export.visibility = View.VISIBLE
            } else if (shareModel.items[pageIndex].type == 3) {
                delete.visibility = View.VISIBLE
                share.visibility = View.VISIBLE
                export.visibility = View.VISIBLE
            } else {
                delete.visibility = View.GONE
                share.visibility = View.GONE
                export.visibility = View.GONE
            }
        }

    override fun initListeners() {
        super.initListeners()
        // This runs after the base callback and swaps in a dark delete icon on type-3 pages, just
        // as the base does for close.
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if (shareModel.items[position].type == 3) {
                    delete.setImageResource(R.mipmap.status_detail_delete_black)
                } else {
                    delete.setImageResource(R.mipmap.status_detail_delete)
                }
            }
        })
        delete.setOnClickListener(this::onDeleteClick)
        share.setOnClickListener(this::onShareClick)
        export.setOnClickListener(this::onExportClick)
    }

    private fun onDeleteClick(view: View) {
        "clickEvent: ${adapter.itemCount}, position:$pageIndex"
        Analytics.logEvent(this, "DownloadedDelete_Click")
        val message = getString(R.string.delete_confirm)
        val fragment = ConfirmDialogFragment.create(message)
        fragment.setConfirmCallback {
            Analytics.logEvent(this, "DownloadedConfirmDelete_Click")
            // pageIndex is read when the user confirms, not when the dialog opens.
            shareModel.delete(this, pageIndex)
            fragment.dismiss()
        }
        fragment.show(supportFragmentManager, null)
    }

    private fun onShareClick(view: View) {
        Analytics.logEventWithValue(this, "DownloadedShare_Click", "Detail")
        shareModel.share(this, pageIndex)
    }

    private fun onExportClick(view: View) {
        Analytics.logEventWithValue(this, "DownloadedExport_Click", "Detail")
        shareModel.export(this, pageIndex)
    }

    override fun initViews() {
        super.initViews()
        delete = findViewById(R.id.status_detail_delete)
        share = findViewById(R.id.share_layout)
        export = findViewById(R.id.export_layout)
        // Set directly, because the controlsVisible setter has not run yet at this point.
        delete.visibility = View.VISIBLE
    }

    override fun observeData() {
        super.observeData()
        shareModel.deleteResult.observe(this, Observer {
            setResult(RESULT_OK, Intent().putExtra("modified", true))
            playerModel.stop()
            adapter.notifyItemRemoved(pageIndex)
            // Rebinds every page from the removed position to the end, so their positions shift
            // down; for example, with 4 items left and pageIndex 1, 3 pages are rebound.
            adapter.notifyItemRangeChanged(pageIndex, adapter.itemCount - pageIndex)
            // When pageIndex equals itemCount, for example 4 of 4, no item sits at that index, so
            // nothing is loaded here.
            if (pageIndex != adapter.itemCount)
                playerModel.setDataSource(this, shareModel.items[pageIndex].id())
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 100) {
            for (index in permissions.indices) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    // shouldShowRequestPermissionRationale exists from API 23. A false value after
                    // a denial means the system will no longer ask, so the bottom sheet is shown
                    // instead, once for each such permission.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(
                            permissions[index]
                        )
                    ) {
                        StorePermissionBottomDialog().show(supportFragmentManager, null)
                    }
                }
            }
        }
    }

}
