/*
 * Runs the status-saving screen: it pages through content with a StatusPageAdapter and turns
 * view-model signals into a progress dialog, a document-tree picker and the download button state.
 * On create it asks the view model to check permission, and the needPermission observer then
 * either launches the folder picker, whose result feeds loadWithPermission, or calls
 * onPermissionGranted directly. Downloads go through vm.download for the visible page, and
 * progress2 codes drive the DoingDialog. When the saved-items screen or a new intent reports a
 * modification, the selected count is set to -1.
 */
package com.dalnonia.transfer.status

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.dialog.DoingDialog
import com.dalnonia.transfer.status.fragment.StatusDialogFragment
import com.dalnonia.transfer.status.view.StatusPageAdapter
import com.dalnonia.transfer.status.vm.StatusShareViewModel
import com.dalnonia.transfer.subs.SubscribeIosActivity
import java.util.LinkedHashMap
import unnamed.AdEventCallback
import unnamed.AdUnitIds
import unnamed.Analytics
import unnamed.FeatureFlags
import unnamed.InterstitialController
import unnamed.SubRepository

class StatusSaveActivity : AbstractStatusActivity() {
    /**
     * Obtained lazily through ViewModelProvider, so the same instance survives configuration
     * changes; statusViewModel hands this same instance to the base class.
     */
    private val vm: StatusShareViewModel by lazy {
        ViewModelProvider(this).get(StatusShareViewModel::class.java)
    }
    override val statusViewModel: StatusShareViewModel get() = vm
    override val adUnitId: String =AdUnitIds.instance.interstitial
    private lateinit var downloadBtn: ConstraintLayout
    private lateinit var downloadedAct: ImageView
    private lateinit var help: ImageView
    /**
     * Launchers are created as property initializers because registerForActivityResult must be
     * called before the activity is started.
     */
    private val premiumLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onEmptyResult(it) }

    private fun onEmptyResult(result: ActivityResult) {
    }

    private val savedLauncher: ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onSubscribeResult(it) }

    /**
     * A result without RESULT_OK, without data, or without a true "modified" extra leaves the
     * selection untouched.
     */
    private fun onSubscribeResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val intent = result.data
            if (intent != null && intent.getBooleanExtra("modified", false)) {
                vm.setSelectedCount(-1)
            }
        }
    }

    private val directoryLauncher : ActivityResultLauncher<Intent> =
        this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { onDirectoryResult(it) }

    override fun getLayoutId(): Int {
        return R.layout.activity_status
    }

    /**
     * The lateinit fields set here must exist before bindClickListeners or updateMode touch them,
     * or Kotlin throws on access.
     */
    override fun findViews() {
        super.findViews()
        this.downloadBtn = findViewById(R.id.download_layout)
        this.downloadedAct = findViewById(R.id.download_page)
        this.help = findViewById(R.id.help)
    }

    override fun bindClickListeners() {
        super.bindClickListeners()
        this.downloadBtn.setOnClickListener { onDownloadClick(it) }
        this.help.setOnClickListener { onHelpClick(it) }
        this.downloadedAct.setOnClickListener { onDownloadedClick(it) }
        this.subscribeButton.setOnClickListener { onPremiumClick(it) }
    }

    override fun observeViewModel() {
        super.observeViewModel()
        // progress2 is a code: non-negative values advance the open dialog by one step, -3
        // finishes and dismisses it, -4 closes it, -1 and -2 do nothing here, and anything below
        // -4 opens a new dialog.
        vm.progress2.observe(this) {
            if (it >= 0) {
                doingDialog?.incrementProgress()
            } else if (it == -3) {
                doingDialog?.completeAndDismiss()
                doingDialog = null
            } else if (it == -4) {
                doingDialog?.close()
                doingDialog = null
            } else if (it < -4) {
                // Values below -4 carry the total in their lower 31 bits
                doingDialog = DoingDialog.newInstance(getString(R.string.downloading), (it and 0x7fffffff))
                doingDialog?.show(supportFragmentManager, null)
            }
        }
        // True means the picker is needed to get folder access; false lets the view model continue
        // with the access it already has.
        vm.needPermission.observe(this) {
            if (it) {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                // EXTRA_INITIAL_URI is honoured from API 26, so older versions open the picker at
                // its default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val uri :Uri? = when {
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                            // Android 11 及更高版本
                            Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia")
                        }
                        else -> {
                            // Android 8 到 10 版本（包括 API 26 到 29）
                            Uri.parse("content://com.android.externalstorage.documents/document/primary%3A")
                        }
                    }
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                }
                // Read, write and persistable grants are requested so the returned tree URI can be
                // used by loadWithPermission.
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                            or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                )
                directoryLauncher.launch(intent)
            } else {
                vm.onPermissionGranted(this)
            }
        }
        vm.progress.observe(this) {
            // A value of 0 disables downloading; any other value, negatives included, enables the
            // button.
            downloadBtn.isEnabled = it != 0
        }
    }

    override fun updateMode(mode: Int) {
        super.updateMode(mode)
        // Mode 0 is the browsing layout; any other mode shows the download button disabled until a
        // non-zero progress value enables it.
        if (mode == 0) {
            this.downloadedAct.visibility = View.VISIBLE
            this.help.visibility = View.VISIBLE
            this.downloadBtn.visibility = View.GONE
            this.titleView.text = getString(com.dalnonia.transfer.R.string.status_download)
        } else {
            this.downloadedAct.visibility = View.GONE
            this.help.visibility = View.GONE
            this.downloadBtn.visibility = View.VISIBLE
            this.downloadBtn.isEnabled = false
        }
    }

    override fun setupHeader() {
        this.adapter = StatusPageAdapter(this)
        this.viewPager.adapter = this.adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Starts the permission flow whose outcome arrives through needPermission.
        vm.checkPermission(this)
        showAdIfNeeded()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Mirrors onSubscribeResult for when this activity is brought back with a new intent
        // instead of a launcher result.
        if (intent != null && intent.getBooleanExtra("modified", false)) {
            vm.setSelectedCount(-1)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    // Handles the download button for the current page
    private fun onDownloadClick(view: View) {
        // Uses the ViewPager's current index, so the download targets whichever page is visible.
        vm.download(this, viewPager.currentItem)
    }

    // Method to handle help action
    private fun onHelpClick(view: View) {
        Analytics.logEventWithValue(this, "StatusTutorial_Click", "")
        val dialog = StatusDialogFragment()
        dialog.show(supportFragmentManager, null)
    }

    // Method to navigate to downloaded acts
    private fun onDownloadedClick(view: View) {
        Analytics.logEventWithValue(this, "StatusDownloaded_Click", "")
        val intent = Intent(this, StatusSavedActivity::class.java)
        savedLauncher.launch(intent)
    }

    private fun onPremiumClick(view: View) {
        Analytics.logEventWithValue(this, "StatusPremium_Click", "")
        // The map tags the subscription entry point as "Status" for the subscription screen.
        SubscribeIosActivity.start(
            this,
            premiumLauncher,
            LinkedHashMap<String, String>().apply {
                put("eventKey_enter", "Status")
            }
        )
    }

    /**
     * If the picker is cancelled or returns no tree URI, nothing is loaded and no further request
     * is made here.
     */
    private fun onDirectoryResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            if (data != null) {
                val treeUri = data.data
                if (treeUri != null)
                    vm.loadWithPermission(this, treeUri)
            }
        }
    }

    private fun showAdIfNeeded() {
        // The interstitial is shown only to unsubscribed users while the "sp_status" flag is
        // enabled.
        if (!SubRepository.isSubscribed && FeatureFlags.get().isEnabled(this, "sp_status")) {
            InterstitialController.getInstanceHolder().showInterstitial(this, object : AdEventCallback {
                override fun onEvent() {
                    // The show is recorded under the same "sp_status" key that gates it.
                    InterstitialController.getInstanceHolder().recordShow(this@StatusSaveActivity, "sp_status")
                }
            })
        }

    }
}
