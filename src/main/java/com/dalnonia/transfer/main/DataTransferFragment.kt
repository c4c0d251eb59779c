/*
 * Presents three buttons for moving chat data between phones, and each button opens a three-option
 * bottom sheet whose choice is saved to AppPrefs before routing. Picking Android starts
 * WifiGuideActivity, picking iOSA starts UsbConnectiOSActivity, and the iOS route checks storage
 * access and then asks BackUpFileVM for the selected app's backup. Two LiveData observers drive
 * the rest in sequence: the file result triggers a history query, and the history result decides
 * the next screen. That screen is either decryption straight away or a backup dialog, followed by
 * a key-type picker for crypt15 files. The awaitingFile and awaitingHistory flags link each
 * request to its one observer response.
 */
package com.dalnonia.transfer.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.dalnonia.base.component.BaseFragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.WifiGuideActivity
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.ios.ui.parse.DecryptCryptActivity
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import com.dalnonia.transfer.ios.vm.BackUpFileVM
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import com.dalnonia.transfer.iosandroid.ui.UsbConnectiOSActivity
import com.dalnonia.transfer.main.dialog.BackupFileDialog
import com.dalnonia.transfer.main.dialog.BackupFileNotFoundDialog
import com.dalnonia.transfer.main.dialog.BottomSelectDialog

import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.BottomDialogListener
import unnamed.FormatUtils
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.MessengerType
import unnamed.PermissionChecker
import unnamed.Platform
import unnamed.RestoreSource

/**
 * Acts as the single click listener for the three layout buttons wired in onViewCreated, telling
 * them apart by view id.
 */
class DataTransferFragment : BaseFragment(),View.OnClickListener {

    /**
     * Scoped to this fragment and built on first access, which happens when observeViewModel runs
     * in onViewCreated.
     */
    private val backupFileVm: BackUpFileVM by lazy {
        ViewModelProvider(this).get(BackUpFileVM::class.java)
    }

    // Set while a requested backup lookup or history check has not yet been handled, so values
    // retained by the view model are not acted on again when the view is recreated.
    private var awaitingFile = false
    /**
     * awaitingHistory is raised only after a non-null file has been found and saved, so the
     * history observer acts only as the second step of a lookup.
     */
    private var awaitingHistory = false

    /**
     * The view event is logged before the null check, so it is recorded even when no file is
     * cached and no dialog appears. A missing update time is formatted as 0L.
     */
    private fun showBackupFileDialog() {
        Analytics.logFunctionEvent(context, Platform.iOS,"BackupDialogue_View", "")
        val file = backupFileVm.fileLiveData.value ?: return
        val dialog = BackupFileDialog.newInstance(FormatUtils.formatTime(file.update ?: 0L))
        // Going back to backup creation skips the type picker entirely. Continuing dismisses first
        // so the picker is not stacked over this dialog.
        dialog.setGoToBackupListener {
            Analytics.logFunctionEvent(context, Platform.iOS,"BackupDialogue_ReBackupClick", "")
            dialog.dismiss()
            startActivity(Intent(context, EteGuideActivity::class.java))
        }
        dialog.setContinueDecryptListener {
            Analytics.logFunctionEvent(context, Platform.iOS,"BackupDialogue_CountinueClick", "")
            dialog.dismiss()
            showEteSelectDialog()
        }
        dialog.show(this.activity!!.supportFragmentManager, null)
    }

    private fun showEteSelectDialog(){
        val backup = backupFileVm.fileLiveData.value
        // A null backup or null path counts as not crypt15. For example, a path ending in
        // "msgstore.db.crypt15" opens the picker, while one ending in ".crypt14" goes straight to
        // decryption.
        val isCrypt15 = backup?.path?.endsWith("crypt15") ?: false

        // If the backup is a crypt15 file
        if (isCrypt15) {
            Analytics.logFunctionEvent(context, Platform.iOS,"BackupCategory_View", "")
            val view = View.inflate(context, R.layout.dialog_select_ete, null)
            val dialog = BaseDialog.Builder(
                requireActivity().supportFragmentManager
            ).setView(view).build()
            //forget
            view.findViewById<TextView>(R.id.tv_select_forget_btn).setOnClickListener {
                Analytics.logFunctionEvent(context, Platform.iOS,"BackupCategory_ForgetClick", "")
                dialog.dismiss()
                startActivity(Intent(context, EteGuideActivity::class.java))
            }
            //normal
            view.findViewById<TextView>(R.id.tv_select_normal_btn).setOnClickListener {
                Analytics.logFunctionEvent(context, Platform.iOS,"BackupCategory_NormalClick", "")
                // The chosen type is saved before startDecryptAndLog launches the decrypt screen,
                // so it is already stored when that screen opens.
                AppPrefs.lazyInstance.saveEteType(context, EteType.Normal)
                dialog.dismiss()
                startDecryptAndLog()
            }
            //bit
            view.findViewById<TextView>(R.id.tv_select_bit_btn).setOnClickListener {
                Analytics.logFunctionEvent(context, Platform.iOS,"BackupCategory_64bitClick", "")
                AppPrefs.lazyInstance.saveEteType(context, EteType.Byte)
                dialog.dismiss()
                startDecryptAndLog()
            }
            dialog.show()
            /** click end  */
        } else {
            startDecryptAndLog()
        }
    }

    /**
     * A null view or an unlisted id matches no branch and does nothing. Each branch fills a
     * BottomSelectDialog with a title and three labels and maps first, second and third clicks to
     * the iOS, Android and iOSA routes.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.main_transfer_wa_btn-> {

                val selectDialog = BottomSelectDialog()
                selectDialog.show(this.childFragmentManager, "waTransferDialog")

                val title = getString(R.string.select_wa_transfer_method_text)
                val androidIophoneText = getString(R.string.main_android_ios_text)
                val androidAndroidText = getString(R.string.main_android_android_text)
                val iphoneAndroid = getString(R.string.main_ios_android_text)

                selectDialog.setLabels(
                    title,
                    androidIophoneText,
                    androidAndroidText,
                    iphoneAndroid
                )
                // The first option stores the transfer app and takes the permission and
                // backup-lookup path. The second stores both send and receive apps and opens the
                // Wi-Fi guide. The third stores the restore app and opens the USB screen.
                selectDialog.setOnBottomDialogClickListener(object :BottomDialogListener{
                    override fun onThirdClick(){
                        AppPrefs.lazyInstance.saveRestoreApp(requireContext(), RestoreApp.WhatsApp)
                        routeTo(Platform.iOSA)
                        Analytics.logFunctionEvent(context, Platform.Home,"WA_iOSA_Click", "")
                    }
                    override fun onSecondClick(){
                        AppPrefs.lazyInstance.saveSendApp(requireContext(),MessengerType.WhatsApp)
                        AppPrefs.lazyInstance.saveReceiveApp(requireContext(),RestoreSource.WhatsApp)
                        routeTo(Platform.Android)
                        Analytics.logFunctionEvent(context, Platform.Home,"WA_Android_Click", "")
                    }
                    override fun onFirstClick(){
                        AppPrefs.lazyInstance.saveTransferApp(requireContext(),MessengerApp.WhatsApp)
                        routeTo(Platform.iOS)
                        Analytics.logFunctionEvent(context, Platform.Home,"WA_iOS_Click", "")
                    }
                })
                // Logged once per button press, whichever option is later chosen or if the sheet
                // is dismissed.
                Analytics.logFunctionEvent(context, Platform.Home,"WA_Click", "")
            }
            R.id.main_transfer_wab_btn -> {

                val selectDialog = BottomSelectDialog()

                val title = getString(R.string.select_wab_transfer_method_text)
                val androidIophoneText = getString(R.string.main_android_ios_text)
                val androidAndroidText = getString(R.string.main_android_android_text)
                val iphoneAndroid = getString(R.string.main_ios_android_text)

                selectDialog.setLabels(
                    title,
                    androidIophoneText,
                    androidAndroidText,
                    iphoneAndroid
                )
                selectDialog.show(this.childFragmentManager, "wabTransferDialog")

                selectDialog.setOnBottomDialogClickListener(object: BottomDialogListener{
                    override fun onThirdClick(){
                        AppPrefs.lazyInstance.saveRestoreApp(requireContext(), RestoreApp.WABusiness)
                        routeTo(Platform.iOSA)
                        Analytics.logFunctionEvent(context, Platform.Home,"WAB_iOSA_Click", "")
                    }
                    override fun onSecondClick(){
                        AppPrefs.lazyInstance.saveSendApp(requireContext(),MessengerType.WABusiness)
                        AppPrefs.lazyInstance.saveReceiveApp(requireContext(),RestoreSource.WABusiness)
                        routeTo(Platform.Android)
                        Analytics.logFunctionEvent(context, Platform.Home,"WAB_Android_Click", "")
                    }
                    override fun onFirstClick(){
                        AppPrefs.lazyInstance.saveTransferApp(requireContext(),MessengerApp.WABusiness)
                        routeTo(Platform.iOS)
                        Analytics.logFunctionEvent(context, Platform.Home,"WAB_iOS_Click", "")
                    }
                })
                Analytics.logFunctionEvent(context, Platform.Home,"WAB_Click", "")
            }

            // The GB sheet uses its own labels and has no USB route. Its second option sends GB
            // WhatsApp to plain WhatsApp, and its third sends GB to GB, and both of these open the
            // Wi-Fi guide.
            R.id.main_transfer_gbwa_btn->{

                val gbTransferDialog = BottomSelectDialog()
                gbTransferDialog.show(childFragmentManager,"gbTransferDialog")
                val title = getString(R.string.select_gb_transfer_method_text)
                val iphoneAndroid = getString(R.string.gb_wa_android_ios_text)
                val androidAndroid = getString(R.string.gb_wa_android_android_text)
                val androidGBAndroid = getString(R.string.gb_gb_android_android_text)
                gbTransferDialog.setLabels(title,iphoneAndroid,androidAndroid,androidGBAndroid)

                gbTransferDialog.setOnBottomDialogClickListener(object : BottomDialogListener{
                    override fun onThirdClick() {
                        AppPrefs.lazyInstance.saveSendApp(this@DataTransferFragment.requireContext(), MessengerType.GBWhatsApp)
                        AppPrefs.lazyInstance.saveReceiveApp(this@DataTransferFragment.requireContext(), RestoreSource.GBWhatsApp)
                        routeTo(Platform.Android)
                        Analytics.logFunctionEvent(context, Platform.Home,"GB_GB_Click", "")
                    }

                    override fun onSecondClick() {
                        AppPrefs.lazyInstance.saveSendApp(this@DataTransferFragment.requireContext(), MessengerType.GBWhatsApp)
                        AppPrefs.lazyInstance.saveReceiveApp(this@DataTransferFragment.requireContext(), RestoreSource.WhatsApp)
                        routeTo(Platform.Android)
                        Analytics.logFunctionEvent(context, Platform.Home,"GB_Android_Click", "")
                    }

                    override fun onFirstClick() {
                        AppPrefs.lazyInstance.saveTransferApp(this@DataTransferFragment.requireContext(), MessengerApp.GBWhatsApp)
                        routeTo(Platform.iOS)
                        Analytics.logFunctionEvent(context, Platform.Home,"GB_iOS_Click", "")
                    }
                })

                Analytics.logFunctionEvent(context, Platform.Home,"GB_Click", "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The container is passed only for layout parameters, and attachToRoot is false because
        // the fragment manager attaches the view itself.
        return inflater.inflate(R.layout.fmt_main_transfer, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinearLayout>(R.id.main_transfer_wa_btn).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.main_transfer_wab_btn).setOnClickListener(this)
        view.findViewById<LinearLayout>(R.id.main_transfer_gbwa_btn).setOnClickListener(this)

        // Observers are tied to viewLifecycleOwner, so they are re-added whenever the view is
        // recreated. LiveData then redelivers its latest value, which is why the flags gate each
        // observer.
        observeViewModel()


    }
    private fun loadSelectedAppBackup() {
        val selectedApp = AppPrefs.lazyInstance.getTransferApp(context)
        // The flag is raised before fetchFile, so the result is handled even if the view model
        // posts it synchronously.
        awaitingFile = true
        backupFileVm.fetchFile(selectedApp)
    }

    private fun requestStoragePermission(){
        // On API 30 and above, all-files access is checked and AuthPermissionActivity is opened if
        // it is missing. Below that, the runtime storage permission is requested. In both cases
        // the lookup starts here only when access is already held.
        if (Build.VERSION.SDK_INT >= 30){
            if (!PermissionChecker.hasManageStoragePermission(activity)) {
                startActivity(Intent(context, AuthPermissionActivity::class.java))
            } else {
                loadSelectedAppBackup()
            }
        }else{
            if (!PermissionChecker.hasStoragePermission(context)) {
                PermissionChecker.requestStoragePermission(activity)
            } else {
                loadSelectedAppBackup()
            }
        }
    }

    /**
     * The stored key is matched against the app keys. WhatsApp and WhatsApp Business go through
     * the backup dialog, GB WhatsApp decrypts directly, and any other value does nothing.
     */
    private fun resolveSelectedApp() {
        val selectedApp = AppPrefs.lazyInstance.getTransferApp(context)
        when (selectedApp) {
            MessengerApp.WhatsApp.key,
            MessengerApp.WABusiness.key -> showBackupFileDialog()         // WhatsApp or WhatsApp Business
            MessengerApp.GBWhatsApp.key -> startDecryptAndLog()            // GB WhatsApp
        }
    }

    /**
     * DecryptCryptActivity is started with no extras. The log line then reports the cached file's
     * size, time and path, and with no file these read as size 0, time 0 and path "null".
     */
    private fun startDecryptAndLog(){
        val file = backupFileVm.fileLiveData.value
        val intent = Intent(context, DecryptCryptActivity::class.java)
        startActivity(intent)
        LogReporter.submitIosLog("backup ios : size: ${FormatUtils.formatSizeBinary(file?.size ?: 0L)}==time: ${FormatUtils.formatTime(file?.update ?: 0L)}==path: ${file?.path}")
    }
    private fun observeViewModel(){

        // The flag is cleared before any work so a redelivered value cannot repeat the step. A
        // null result shows the not-found dialog and ends the chain.
        backupFileVm.fileLiveData.observe(viewLifecycleOwner, Observer { file ->
            if (!awaitingFile) return@Observer
            awaitingFile = false
            if (file == null) {
                BackupFileNotFoundDialog().show(this.activity!!.supportFragmentManager, null)
                return@Observer
            }
            // The file is saved to preferences before the history query, and awaitingHistory is
            // raised first so the answer is accepted.
            AppPrefs.lazyInstance.saveBackupFile(context, file)
            awaitingHistory = true
            backupFileVm.queryHistory(context!!, file)
        })

        // A true result skips the dialogs and decrypts at once, while false falls back to the
        // per-app flow. A null value would throw at it!!.
        backupFileVm.existsLiveData.observe(viewLifecycleOwner, Observer {
            if (!awaitingHistory) return@Observer
            awaitingHistory = false
            if (it!!) {
                startDecryptAndLog()
            } else {
                resolveSelectedApp()
            }
        })
    }

    /**
     * Platform.iOS and every unlisted value, such as Home, both take the storage-permission path.
     * Android opens the Wi-Fi guide, and iOSA opens the USB connection screen.
     */
    private fun routeTo(deviceType: Platform) {
        when (deviceType) {
            Platform.iOS ->{
                requestStoragePermission()
            }
            Platform.Android ->{
                startActivity(Intent(context, WifiGuideActivity::class.java))
            }
           Platform.iOSA -> startActivity(Intent(context, UsbConnectiOSActivity::class.java))

            else -> {
                requestStoragePermission()
            }

        }
    }
}
