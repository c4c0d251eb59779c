/*
 * Hosts a paged screen of saved status items and wires its delete, share, export and premium
 * buttons to a shared view model, always acting on the page the pager currently shows. The base
 * activity drives setup through the overridden hooks, and findViews has to assign the button
 * fields before any other hook touches them. Results flow back through observed LiveData: the
 * progress value turns the action buttons on or off, and the delete and export status codes open,
 * advance and close a progress dialog. An interstitial may be shown on creation for users who are
 * not subscribed.
 */
package com.dalnonia.transfer.status

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.dialog.ConfirmDialogFragment
import com.dalnonia.transfer.status.detail.dialog.DoingDialog
import com.dalnonia.transfer.status.dialog.StorePermissionBottomDialog
import com.dalnonia.transfer.status.view.StatusSavedPageAdapter
import com.dalnonia.transfer.status.vm.StatueSavedShareViewModel
import com.dalnonia.transfer.subs.SubscribeIosActivity

import unnamed.Analytics
import unnamed.AdUnitIds
import unnamed.FeatureFlags
import unnamed.InterstitialController
import unnamed.SubRepository
import unnamed.AdEventCallback

class StatusSavedActivity : AbstractStatusActivity() {
    /**
     * Scoped to this activity through ViewModelProvider, so the same instance is kept across
     * configuration changes, and it is handed to the base class through statusViewModel.
     */
    private val viewModel: StatueSavedShareViewModel by lazy {
        ViewModelProvider(this).get(StatueSavedShareViewModel::class.java)
    }

    override val statusViewModel: StatueSavedShareViewModel
        get() = viewModel
    override fun getLayoutId(): Int = R.layout.activity_status_d
    override val adUnitId: String = AdUnitIds.getAppOpen()

    /**
     * Assigned in findViews; reading these before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var delete: ImageView
    lateinit var shareButton: ConstraintLayout
    lateinit var exportButton: ConstraintLayout

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED; both subscription entry points launch through it.
     */
    private val activityLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { onActivityResultReceived(it) }

    override fun findViews() {
        super.findViews()
        delete = findViewById(R.id.status_delete)
        shareButton = findViewById(R.id.share_layout)
        exportButton = findViewById(R.id.export_layout)
    }

    override fun bindClickListeners() {
        super.bindClickListeners()

        delete.setOnClickListener(::onDeleteClick)
        shareButton.setOnClickListener(::onShareClick)
        exportButton.setOnClickListener(::onExportClick)
        subscribeButton.setOnClickListener(::onPremiumClick)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show the interstitial for the downloaded page when allowed
        showDownloadedTipIfNeeded()
    }

    private fun onActivityResultReceived(result: ActivityResult?){

    }

    private fun onDeleteClick(view: View) {
        // Logs how many items are selected on the current page when the delete button is tapped.
        Analytics.logEventWithValue(this, "DownloadedBatchDelete_Click",  viewModel.countSelected(viewPager.currentItem))
        val dialog = ConfirmDialogFragment.create(getString(R.string.delete_confirm))
        // The page index is read again when the user confirms, so the delete applies to whichever
        // page is shown at that moment.
        dialog.setConfirmCallback {
            Analytics.logEvent(ICareFoneApp.getInstance(), "DownloadedBatchConfirmDelete_Click")
            viewModel.delete(this, viewPager.currentItem)
            dialog.dismiss()
        }
        dialog.show(supportFragmentManager, null)
    }

    private fun onShareClick(view: View) {
        viewModel.checkShare(this, viewPager.currentItem)
    }

    private fun onExportClick(view: View) {
         viewModel.checkExport(this@StatusSavedActivity, viewPager.currentItem)

    }

    private fun onPremiumClick(view: View) {
        Analytics.logEventWithValue(this, "DownloadedPremium_Click", "")
        val params = mutableMapOf(
            "eventKey_enter" to "Downloaded"
        )
        SubscribeIosActivity.start(this, activityLauncher, params)
    }

    private fun showDownloadedTipIfNeeded() {
        // conditions: user not subscribed; sp_downloaded allows it
        val isSubscribed = SubRepository.isSubscribed
        // Both conditions must hold: a subscribed user never sees the ad, and the sp_downloaded
        // flag has to be enabled for this context.
        if (!isSubscribed && FeatureFlags.getInstance().isEnabled(this, "sp_downloaded")) {
            val ic = InterstitialController.getInstance()
            ic.showInterstitial(this, object : AdEventCallback {
                override fun onFinished() {
                    // The show is recorded under the same sp_downloaded key only after the ad
                    // reports it has finished.
                    InterstitialController.getInstance().recordShow(this@StatusSavedActivity, "sp_downloaded")
                }
            })
        }
    }

    override fun observeViewModel() {
        super.observeViewModel()

        viewModel.premiumClicked.observe(this) {
            val params = mutableMapOf(
                "eventKey_enter" to "DownloadedBatchDialogue"
            )
            SubscribeIosActivity.start(this, activityLauncher, params)
        }

        viewModel.progress.observe(this) {
            // The buttons are disabled only when progress is exactly 0, and a null value keeps
            // them enabled, so a selection count of 3 enables all three buttons.
            shareButton.isEnabled = it == null || it != 0
            exportButton.isEnabled = it == null || it != 0
            delete.isEnabled = it == null || it != 0
        }

        // Status codes: any value of 0 or more advances the dialog by one step, -3 completes it,
        // -4 closes it without completing, and values below -4 open a new dialog; -1 and -2 have
        // no effect here.
        viewModel.deleteStatus.observe(this) {
            if (it >= 0) {
                doingDialog?.incrementProgress()
            } else if (it == -3) {
                doingDialog?.completeAndDismiss()
                doingDialog = null
            } else if (it == -4) {
                doingDialog?.close()
                doingDialog = null
            } else if (it < -4) {
                // The total is carried in a negative value and recovered by clearing the sign bit;
                // for example, Int.MIN_VALUE or 5 gives -2147483643, which becomes 5 after the
                // mask.
                doingDialog = DoingDialog.newInstance(
                    getString(R.string.deleting),
                    it and Integer.MAX_VALUE
                )
                doingDialog?.show(supportFragmentManager, null)
            }
        }

        // Uses the same status code scheme as deleteStatus, but with the exporting label.
        viewModel.exportStatus.observe(this) {
            if (it >= 0) {
                doingDialog?.incrementProgress()
            } else if (it == -3) {
                doingDialog?.completeAndDismiss()
            } else if (it == -4) {
                doingDialog?.close()
            } else if (it < -4) {
                doingDialog = DoingDialog.newInstance(
                    getString(R.string.exporting),
                    it and Integer.MAX_VALUE
                )
                doingDialog?.show(supportFragmentManager, null)
            }
        }
    }

    override fun updateMode(type: Int) {
        super.updateMode(type)

        // Type 0 hides the actions and sets the toolbar title; any other type shows them disabled
        // until the progress observer enables them.
        if (type == 0) {
            delete.visibility = View.GONE
            shareButton.visibility = View.GONE
            exportButton.visibility = View.GONE
            titleView.text = getString(R.string.main_toolbar_title_2)
        } else {
            delete.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            exportButton.visibility = View.VISIBLE
            shareButton.isEnabled = false
            exportButton.isEnabled = false
            delete.isEnabled = false
        }
    }

    override fun setupHeader() {
        // A new adapter is created each time the header is set up and bound directly to the pager.
        adapter = StatusSavedPageAdapter(this)
        viewPager.adapter = adapter
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 100 is handled here.
        if (requestCode == 100) {
            for (i in permissions.indices) {
                // A dialog opens for each permission that is denied on API 23 or later and whose
                // rationale is suppressed, so two such permissions open two dialogs.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !shouldShowRequestPermissionRationale(permissions[i])
                ) {
                    val dialog = StorePermissionBottomDialog()
                    dialog.show(supportFragmentManager, null)
                }
            }
        }
    }
}
