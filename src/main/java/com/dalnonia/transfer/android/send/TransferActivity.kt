/*
 * Hosts the sending side of a transfer, swapping a running-transfer, success and fail fragment in
 * one container as the TransferCallback fires. Success shows the success screen and asks for an
 * in-app review. Failure shows the fail screen and may schedule a review dialog once per activity
 * instance. Retry puts the transfer fragment back. Back presses never finish the activity
 * directly; they open a confirmation dialog whose yes button moves to BackupListActivity.
 */
package com.dalnonia.transfer.android.send

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.BackupListActivity
import com.dalnonia.transfer.common.widget.ReviewDialog
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.MessengerType
import unnamed.Platform
import unnamed.ReviewHelper
import unnamed.TransferCallback

class TransferActivity : BaseActivity() {

    private var reviewPrompted: Boolean = false
    /**
     * The three fragments are created once per activity instance and reused on every swap, so
     * retry shows the same TransferFragment object again.
     */
    private val transferFragment = TransferFragment()
    private val successFragment = SuccessFragment()
    private val failFragment = FailFragment()
    private val transferCallback = object : TransferCallback {
        override fun onRetry() {
            showFragment(transferFragment)
        }

        override fun onFailed() {
            showFragment(failFragment)
            scheduleReview()
        }

        override fun onSuccess() {
            showFragment(successFragment)
            requestReview()
            Analytics.logAppsFlyerEvent(this@TransferActivity, "android_android_finish")
        }
    }

    /**
     * Does not call super, so the dialog replaces the system back action.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display from sleeping while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_transfer)
        findViewById<ImageButton>(R.id.transfer_back).setOnClickListener(::onBackClick)
        transferFragment.setOnTransferCallback(transferCallback)
        failFragment.setOnTransferCallback(transferCallback)
        // A recreated activity keeps its success or fail screen; a transfer that was running starts
        // again, as the restored transfer fragment's view model was cancelled with it.
        when (val restored = supportFragmentManager.findFragmentById(R.id.transfer_fragment_container)) {
            is SuccessFragment -> Unit
            is FailFragment -> restored.setOnTransferCallback(transferCallback)
            else -> showFragment(transferFragment)
        }
        val sendApp = AppPrefs.getLazyInstance().getSendApp(this)
        if (sendApp == MessengerType.WhatsApp.value || sendApp == MessengerType.WABusiness.value) {
        } else if (sendApp == MessengerType.GBWhatsApp.value) {
        }
    }

    fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.transfer_fragment_container, fragment)
            .commitAllowingStateLoss()
    }

    private fun onBackClick(view: View) {
        onBackPressed()
    }

    private fun onDialogNoClick(dialog: BaseDialog, view: View) {
        dialog.dismiss()
    }

    private fun onDialogYesClick(dialog: BaseDialog, view: View) {
        dialog.dismiss()
        // Leaves the transfer for BackupListActivity and finishes this activity.
        launchActivity(BackupListActivity::class.java)
        Analytics.logFunctionEvent(this, Platform.Android, "Transfer_BackDialogue", "")
        finish()
    }

    private fun showReviewDialog() {
        ReviewDialog()
            .setCallback(Platform.Android)
            .setPage("Transfer").show2(this)
    }

    fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_bg_display_back, null)
        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()

        view.findViewById<TextView>(R.id.btn_display_back_no).setOnClickListener {
            onDialogNoClick(dialog, it)
        }
        view.findViewById<TextView>(R.id.btn_display_back_yes).setOnClickListener {
            onDialogYesClick(dialog, it)
        }
        dialog.show()
    }

    private fun scheduleReview() {
        if (AppPrefs.getLazyInstance().shouldShowReview(this).not())
            return
        if (reviewPrompted) return
        // The dialog appears 3000 ms after the failure. reviewPrompted limits this to one dialog
        // per activity instance, even across several failures and retries.
        getMainHandler().postDelayed({
            showReviewDialog()
        }, 3000)
        reviewPrompted = true
    }

    private fun requestReview() {
        if (AppPrefs.getLazyInstance().shouldShowReview(this).not())
            return
        ReviewHelper.requestReview(this)
        // Every success that passes shouldShowReview increments the stored success-review count
        // and logs Review_show, with no once-only guard like the failure path's.
        AppPrefs.getLazyInstance().incrementSuccessReview(this)
        Analytics.logSuffixedEvent(this, Platform.Android, "Rate_In_App", "Review_show", "")
    }
}
