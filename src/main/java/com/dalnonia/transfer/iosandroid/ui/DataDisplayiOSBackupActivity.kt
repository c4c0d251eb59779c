/*
 * Shows how many items of each kind an iOS backup holds, and lets the user go on to conversion
 * only after a paid check and a permission check. On creation the activity binds six count views,
 * observes DisplayVM's backupData, then asks it to query the iOS database. The next button runs
 * the billing check off the main thread. A paid user goes to proceedToConvert, while an unpaid
 * user goes to the subscription screen through paymentLauncher, whose OK result re-checks premium
 * status before continuing. Back presses always ask for confirmation before returning to the main
 * screen.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.iosandroid.vm.DisplayVM
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.ClientController
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.PermissionChecker
import unnamed.Platform
import unnamed.PremiumStatusRepository
import unnamed.PurchaseStatus

class DataDisplayiOSBackupActivity : BaseMenuActivity() {

    private lateinit var tvTextNum: TextView
    private lateinit var tvPhotoNum: TextView
    private lateinit var tvAudioNum: TextView
    private lateinit var tvVideoNum: TextView
    private lateinit var tvDocNum: TextView
    private lateinit var tvExpressionNum: TextView

    private lateinit var displayVM: DisplayVM

    /**
     * Only RESULT_OK triggers a fresh premium lookup on Dispatchers.Default, so the result code
     * alone does not count as payment; the code switches to Main before proceedToConvert because
     * that starts activities. A non-OK result or a non-premium status leaves the user on this
     * screen with no message.
     */
    private val paymentLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                lifecycleScope.launch(Dispatchers.Default) {
                    val isPaySuccess = PremiumStatusRepository.getInstance().isPremium(this@DataDisplayiOSBackupActivity)
                    if (isPaySuccess) {
                        withContext(Dispatchers.Main) {
                            proceedToConvert()
                        }
                    }
                }
            }
        }

    /**
     * Opens ConvertiOSActivity only on RESULT_OK plus a second authorization check; unlike
     * proceedToConvert, this path logs no Convert_View event.
     */
    private val authLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                if (PermissionChecker.isAuthorized(this)) {
                    launchActivity(ConvertiOSActivity::class.java)
                }
            }
        }

    /**
     * Sends the menu's back action through onBackPressed, so both routes show the confirmation
     * dialog.
     */
    override fun onBackAction() {
        onBackPressed()
    }

    // Checks the billing connection and the paid status before converting
    private fun checkBillingStatus() {
        lifecycleScope.launch(Dispatchers.Default) {
            // The connection is checked first, so a disconnected client yields DISCONNECT even for
            // a premium user, and isPremium is queried only when connected.
            val billingStatus = when {
                !ClientController.isConnect(this@DataDisplayiOSBackupActivity) -> PurchaseStatus.DISCONNECT
                PremiumStatusRepository.getInstance().isPremium(this@DataDisplayiOSBackupActivity) -> PurchaseStatus.GPAY
                else -> PurchaseStatus.NOTPAY
            }
            // Handling moves to Main because each branch starts an activity or shows a dialog.
            withContext(Dispatchers.Main) {
                when (billingStatus) {
                    PurchaseStatus.GPAY -> { proceedToConvert() }
                    PurchaseStatus.NOTPAY -> {
                        // Passing paymentLauncher routes the subscription screen's result back to
                        // the callback above; the map tags the request with the iOSA platform
                        // value.
                        SubscribeIosActivity.start(
                            this@DataDisplayiOSBackupActivity,
                            paymentLauncher,
                            mutableMapOf("function" to Platform.iOSA.value)
                        )
                    }
                    PurchaseStatus.DISCONNECT -> DialogHelper.showDisconnectGoogleDialog(this@DataDisplayiOSBackupActivity)
                }
            }
        }
    }

    private fun proceedToConvert() {
        LogReporter.submitIosAndroidLog("go to convert;")
        // On API 30 (R) and above, missing authorization is requested through
        // AuthPermissionActivity via authLauncher. Below that only storage permission is checked,
        // and when it is missing this method does nothing further.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!PermissionChecker.isAuthorized(this)) {
                val intent = Intent(this, AuthPermissionActivity::class.java)
                authLauncher.launch(intent)
            } else {
                launchActivity(ConvertiOSActivity::class.java)
                Analytics.logFunctionEvent(this, Platform.iOSA, "Convert_View","")
            }
        } else {
            if (PermissionChecker.isStorageAuthorized(this)) {
                launchActivity(ConvertiOSActivity::class.java)
                Analytics.logFunctionEvent(this, Platform.iOSA, "Convert_View","")
            }
        }
    }

    private fun observeBackupData() {
        // The ViewModel is scoped to this activity, and the observer is bound to its lifecycle, so
        // updates stop when it is destroyed.
        displayVM = ViewModelProvider(this)[DisplayVM::class.java]
        displayVM.backupData.observe(this) {
            tvTextNum.text = it.text.toString()
            // The selected state is true only for non-zero counts, e.g. photo 0 gives "0"
            // unselected and photo 12 gives "12" selected.
            tvTextNum.isSelected = (it.text != 0)
            tvPhotoNum.text = it.photo.toString()
            tvPhotoNum.isSelected = (it.photo != 0)
            tvAudioNum.text = it.audio.toString()
            tvAudioNum.isSelected = (it.audio != 0)
            tvVideoNum.text = it.video.toString()
            tvVideoNum.isSelected = (it.video != 0)
            tvDocNum.text = it.document.toString()
            tvDocNum.isSelected = (it.document != 0)
            tvExpressionNum.text = it.expression.toString()
            tvExpressionNum.isSelected = (it.expression != 0)
        }
        // The query starts after the observer is attached; results reach the views only through
        // backupData.
        displayVM.queryIosDb()
    }

    private fun showBackDialog() {
        // The layout is inflated without a parent and handed to the dialog builder, so its buttons
        // are looked up on that view.
        val view = View.inflate(this, com.dalnonia.transfer.R.layout.dialog_transfer_back, null)
        val dialog = BaseDialog.Builder(this).setView(view).build()
        val btnNo = view.findViewById<View>(com.dalnonia.transfer.R.id.btn_transfer_back_no)
        btnNo.setOnClickListener { dialog.dismiss() }
        val btnOk = view.findViewById<View>(com.dalnonia.transfer.R.id.btn_transfer_back_ok)
        // OK dismisses the dialog, then opens MainActivity and logs Media_BackDialogue; this
        // activity is not finished here.
        btnOk.setOnClickListener {
            dialog.dismiss()
            launchActivity(MainActivity::class.java)
            Analytics.logFunctionEvent(this, Platform.iOSA, "Media_BackDialogue","")
        }
        dialog.showDialog()
    }

    /**
     * Overridden so a system back press never leaves directly; the dialog decides.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(com.dalnonia.transfer.R.string.data_display)
        setLayoutWithTitle(com.dalnonia.transfer.R.layout.activity_data_display, true, title)
        // The attention text is formatted with the restore app name stored in AppPrefs.
        findViewById<TextView>(com.dalnonia.transfer.R.id.tv_attention1).text = getString(com.dalnonia.transfer.R.string.display_attention, AppPrefs.getInstance().getRestoreApp(this))

        findViewById<Button>(com.dalnonia.transfer.R.id.btn_display_next).setOnClickListener {

            // The billing check is asynchronous, so Media_Click is logged before its outcome is
            // known.
            checkBillingStatus()
            Analytics.logFunctionEvent(this, Platform.iOSA, "Media_Click","")
        }
        // These lateinit views must be bound before observeBackupData, whose observer writes to
        // them.
        tvTextNum = findViewById(com.dalnonia.transfer.R.id.tv_text_num)
        tvPhotoNum = findViewById(com.dalnonia.transfer.R.id.tv_photo_num)
        tvAudioNum = findViewById(com.dalnonia.transfer.R.id.tv_audio_num)
        tvVideoNum = findViewById(com.dalnonia.transfer.R.id.tv_video_num)
        tvDocNum = findViewById(com.dalnonia.transfer.R.id.tv_doc_num)
        tvExpressionNum = findViewById(com.dalnonia.transfer.R.id.tv_expression_num)
        observeBackupData()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 565 is handled, and an empty grantResults array is ignored. Denials
        // are collected by index, so any single denial shows the settings dialog, and only
        // all-granted opens ConvertiOSActivity.
        if (requestCode == 565) {
            if (grantResults.isNotEmpty()) {
                val deniedPermissions = mutableListOf<String>()
                for ((index, grantResult) in grantResults.withIndex()) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[index])
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    launchActivity(ConvertiOSActivity::class.java)
                } else {
                    DialogHelper.showPermissionSettingDialog(this)
                }
            }
        }
    }
}
