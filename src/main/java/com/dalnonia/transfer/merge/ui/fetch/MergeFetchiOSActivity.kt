package com.dalnonia.transfer.merge.ui.fetch

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.BottomVerifyDialog
import com.dalnonia.transfer.ios.connect.BaseConnectActivity
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import com.dalnonia.transfer.iosandroid.model.OnRestoreEventListener
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.merge.ui.decrypt.MergePhoneActivity
import com.dalnonia.transfer.merge.ui.fmt.MergeFetchFailureFragment
import com.dalnonia.transfer.merge.ui.fmt.MergeFetchProgressFragment
import com.dalnonia.transfer.merge.vm.MergeFetchiOSVM
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.Platform
import unnamed.ScreenBrightness

/**
 * Copies the iPhone's messenger data into the merge folder with MergeFetchiOSVM, showing
 * MergeFetchProgressFragment while it runs and MergeFetchFailureFragment when it fails. Success
 * opens MergePhoneActivity.
 */
class MergeFetchiOSActivity : BaseConnectActivity(), OnRestoreEventListener {

    private lateinit var fetchVM: MergeFetchiOSVM
    private var verifyDialog: BottomVerifyDialog? = null

    /**
     * Index 0 is the progress fragment and index 1 the failure fragment.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_fetch_ios, true, getString(R.string.merge_fetch_title))
        addFragments()
        observeViewModel()
        Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_View", "")
    }

    private fun addFragments() {
        val restoredProgress = supportFragmentManager.fragments.filterIsInstance<MergeFetchProgressFragment>().firstOrNull()
        val restoredFailure = supportFragmentManager.fragments.filterIsInstance<MergeFetchFailureFragment>().firstOrNull()
        if (restoredProgress != null && restoredFailure != null) {
            restoredFailure.setOnEventListener(this)
            fragments.add(restoredProgress)
            fragments.add(restoredFailure)
            if (!restoredProgress.isHidden) ScreenBrightness.enableKeepScreenOn(this)
            return
        }
        fragments.add(MergeFetchProgressFragment())
        val failureFragment = MergeFetchFailureFragment()
        failureFragment.setOnEventListener(this)
        fragments.add(failureFragment)
        for (fragment in fragments) {
            supportFragmentManager.beginTransaction()
                .add(R.id.merge_fetch_fmt_container, fragment)
                .commitAllowingStateLoss()
        }
    }

    private fun switchFragment(position: Int) {
        for (i in fragments.indices) {
            val transaction = supportFragmentManager.beginTransaction()
            if (i == position) transaction.show(fragments[i]) else transaction.hide(fragments[i])
            transaction.commitAllowingStateLoss()
        }
    }

    private fun observeViewModel() {
        fetchVM = ViewModelProvider(this).get(MergeFetchiOSVM::class.java)
        fetchVM.resultCode.observe(this) { result ->
            verifyDialog?.dismiss()
            ScreenBrightness.resetBrightness(this)
            when (result) {
                0 -> {
                    LogReporter.submitMergeLog("fetch ios data success")
                    Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_Success", "")
                    launchActivity(MergePhoneActivity::class.java)
                }
                -99 -> {
                    LogReporter.submitMergeLog("fetch ios data: space not enough")
                    switchFragment(1)
                    DialogHelper.showNoticeDialog(this, getString(R.string.size_not_enough_title, ""))
                    Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_NoMemory", "")
                }
                else -> {
                    LogReporter.submitMergeLog("fetch ios data fail:$result")
                    switchFragment(1)
                    Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_Failure", result.toString())
                }
            }
        }
        // iOS 16.1 and later ask for the iPhone's passcode before a backup starts.
        fetchVM.iosVersionSupported.observe(this) { supported ->
            if (supported == true) {
                if (verifyDialog == null) verifyDialog = BottomVerifyDialog()
                if (verifyDialog?.isAdded != true) verifyDialog?.show(supportFragmentManager, "BottomVerifyDialog")
            } else {
                verifyDialog?.dismiss()
            }
        }
        fetchVM.progress.observe(this) {
            (fragments[0] as MergeFetchProgressFragment).setProgress(it)
        }
        // A recreated activity keeps its view model, so the fetch starts only if that has not run.
        if (fetchVM.progress.value == null && fetchVM.resultCode.value == null) startFetch()
    }

    private fun startFetch() {
        switchFragment(0)
        (fragments[0] as MergeFetchProgressFragment).setProgress(0)
        fetchVM.startTransfer(this)
        ScreenBrightness.enableKeepScreenOn(this)
        LogReporter.submitMergeLog("start fetch ios data")
    }

    override fun onRetry() {
        if (!UsbConnectManager.instance.isConnected) {
            showToastResource(R.string.usb_connect_failed)
            return
        }
        startFetch()
        Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_Retry", "")
    }

    override fun onExit() {
        showBackDialog()
    }

    private fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_merge_fetch_back, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<View>(R.id.merge_fetch_back_no).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.merge_fetch_back_ok).setOnClickListener {
            dialog.dismiss()
            launchActivity(MainActivity::class.java)
            Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_BackDialogue", "")
        }
        dialog.show()
    }

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onUsbDetached(name: String) {
        switchFragment(1)
        ScreenBrightness.resetBrightness(this)
        Analytics.logFunctionEvent(this, Platform.Merge, "Fetch_NoConnect", "")
    }

    override fun onDeviceReady() {}

    override fun onDeviceChanged(uuid1: String, uuid2: String, connected: Boolean) {}

    override fun onUsbAttached() {}

    override fun onConnectSuccess(uuid: String, isCharging: Boolean) {}

    override fun onConnectFailed(errorCode: Int) {}

    override fun onConnectRefused() {}

    override fun onConnectRequested() {}
}
