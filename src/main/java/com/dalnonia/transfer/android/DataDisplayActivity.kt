/*
 * Lists how much media of each attachment category exists before an Android-side transfer, lets
 * the user include or leave out each category, and starts the transfer over an already open Wi-Fi
 * P2P socket. onCreate marks every category as selected and hooks up the views. observeViewModel
 * binds the view model's size and count LiveData to labels, starts the media scan and registers
 * for socket events. Pressing start checks the connection and premium status off the main thread,
 * then either continues, opens the subscription screen or shows a disconnect dialog. Continuing
 * may ask the user to confirm a partial selection, then sends the app type and moves to
 * TransferActivity once the peer replies. A lost socket ends in a dialog that leads back to
 * WifiScanActivity.
 */
package com.dalnonia.transfer.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.scan.WifiScanActivity
import com.dalnonia.transfer.android.send.TransferActivity
import com.dalnonia.transfer.android.vm.DataDisplayVM
import com.dalnonia.transfer.subs.SubscribeIosActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.ByteArrays
import unnamed.ClientController
import unnamed.DialogHelper
import unnamed.Event
import unnamed.EventListener
import unnamed.FormatUtils2
import unnamed.Platform
import unnamed.PremiumStatusRepository
import unnamed.PurchaseStatus
import unnamed.RestoreSource
import unnamed.SocketCallback
import unnamed.WifiP2pHelper

/**
 * Implements SocketCallback so that WifiP2pHelper can report a dropped connection through
 * onDisconnected.
 */
class DataDisplayActivity : BaseActivity(), View.OnClickListener, SocketCallback {

    /**
     * Each label shows a byte total that FormatUtils2.formatSizeBinary formats from the view
     * model's size LiveData.
     */
    private lateinit var gifSizeView: TextView
    private lateinit var audioSizeView: TextView
    private lateinit var docSizeView: TextView
    private lateinit var picSizeView: TextView
    private lateinit var stickerSizeView: TextView
    private lateinit var videoSizeView: TextView
    private lateinit var noteSizeView: TextView

    /**
     * Each label shows a raw item count. The note count is written to the view with id
     * tv_voice_num.
     */
    private lateinit var gifNumberView: TextView
    private lateinit var audioNumberView: TextView
    private lateinit var docNumberView: TextView
    private lateinit var picNumberView: TextView
    private lateinit var stickerNumberView: TextView
    private lateinit var videoNumberView: TextView
    private lateinit var noteNumberView: TextView


    /**
     * Assigned in observeViewModel, so it must not be read before onCreate has called that method.
     */
    private lateinit var dataDisplayVM: DataDisplayVM

    /**
     * These rows act as checkboxes: their isSelected flag is the only record of whether a category
     * is included, and checkAttachmentsThenStart and reportMediaSelection read it.
     */
    private lateinit var gifLayout: RelativeLayout
    private lateinit var audioLayout: RelativeLayout
    private lateinit var docLayout: RelativeLayout
    private lateinit var picLayout: RelativeLayout
    private lateinit var stickerLayout: RelativeLayout
    private lateinit var videoLayout: RelativeLayout
    private lateinit var noteLayout: RelativeLayout

    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the activity is started. Only RESULT_OK followed by a confirmed premium status continues the
     * flow. Any other outcome leaves the user on this screen with nothing happening.
     */
    private val activityLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            // The premium lookup runs on Dispatchers.Default, and the UI work switches back to
            // Main.
            lifecycleScope.launch(Dispatchers.Default) {
                val payStatus = PremiumStatusRepository.instance.isPremium(this@DataDisplayActivity)
                if (payStatus) {
                    withContext(Dispatchers.Main) {
                        checkAttachmentsThenStart()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_android_data_display)
        val sendApp = AppPrefs.lazyInstance.getSendApp(this)

        findViewById<ImageButton>(R.id.android_display_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_android_display_start).setOnClickListener(this)
        // The name of the sending app fills the placeholder in the first notice line.
        findViewById<TextView>(R.id.tv_android_attention1).text = "1." + getString(R.string.transfer_new_attention1, sendApp)

        gifLayout = findViewById(R.id.rl_select_gif)
        // Every category starts selected, so the default path reaches startTransfer without the
        // confirmation dialog.
        gifLayout.isSelected = true
        gifLayout.setOnClickListener(this)

        audioLayout = findViewById(R.id.rl_select_audio)
        audioLayout.isSelected = true
        audioLayout.setOnClickListener(this)

        docLayout = findViewById(R.id.rl_select_doc)
        docLayout.isSelected = true
        docLayout.setOnClickListener(this)

        picLayout = findViewById(R.id.rl_select_pic)
        picLayout.isSelected = true
        picLayout.setOnClickListener(this)

        stickerLayout = findViewById(R.id.rl_select_sticker)
        stickerLayout.isSelected = true
        stickerLayout.setOnClickListener(this)

        videoLayout = findViewById(R.id.rl_select_video)
        videoLayout.isSelected = true
        videoLayout.setOnClickListener(this)

        noteLayout = findViewById(R.id.rl_select_notes)
        noteLayout.isSelected = true
        noteLayout.setOnClickListener(this)

        // The text row is marked selected but has no click listener, so the user cannot deselect
        // it and the all-selected check ignores it.
        findViewById<RelativeLayout>(R.id.rl_select_text).isSelected = true


        gifSizeView = findViewById(R.id.tv_gif_size)
        audioSizeView = findViewById(R.id.tv_audio_size)
        docSizeView = findViewById(R.id.tv_doc_size)
        picSizeView = findViewById(R.id.tv_pic_size)
        stickerSizeView = findViewById(R.id.tv_sticker_size)
        videoSizeView = findViewById(R.id.tv_video_size)
        noteSizeView = findViewById(R.id.tv_notes_size)
        gifNumberView = findViewById(R.id.tv_gif_num)
        audioNumberView = findViewById(R.id.tv_audio_num)
        docNumberView = findViewById(R.id.tv_doc_num)
        picNumberView = findViewById(R.id.tv_photo_num)
        stickerNumberView = findViewById(R.id.tv_sticker_num)
        videoNumberView = findViewById(R.id.tv_video_num)
        noteNumberView = findViewById(R.id.tv_voice_num)

        val textSizeView = findViewById<TextView>(R.id.tv_text_size)
        val file = AppPrefs.lazyInstance.getBackupFile(this)
        // If there is no backup file the size is 0, which is formatted the same way as any other
        // size.
        val txtSize = file?.size ?: 0L
        textSizeView.text = FormatUtils2.formatSizeBinary(txtSize)

        observeViewModel()

        Analytics.logFunctionEvent(this, Platform.Android, "Media_View", "")
    }

    private fun observeViewModel() {
        // ViewModelProvider scoped to this activity gives back the same instance after a
        // configuration change, so a scan that is still running keeps updating the labels.
        dataDisplayVM = ViewModelProvider(this)[DataDisplayVM::class.java]

        // Each observer uses the activity as its lifecycle owner, so labels update only while the
        // activity is started, and each update shows the latest value.
        dataDisplayVM.gifSize.observe(this) {
            gifSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.audioSize.observe(this) {
            audioSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.documentSize.observe(this) {
            docSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.imagesSize.observe(this) {
            picSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.stickerSize.observe(this) {
            stickerSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.videoSize.observe(this) {
            videoSizeView.text = FormatUtils2.formatSizeBinary(it)
        }
        dataDisplayVM.notesSize.observe(this) {
            noteSizeView.text = FormatUtils2.formatSizeBinary(it)
        }

        dataDisplayVM.gifCount.observe(this) {
            gifNumberView.text = it.toString()
        }
        dataDisplayVM.audioCount.observe(this) {
            audioNumberView.text = it.toString()
        }
        dataDisplayVM.documentCount.observe(this) {
            docNumberView.text = it.toString()
        }
        dataDisplayVM.imagesCount.observe(this) {
            picNumberView.text = it.toString()
        }
        dataDisplayVM.stickerCount.observe(this) {
            stickerNumberView.text = it.toString()
        }
        dataDisplayVM.videoCount.observe(this) {
            videoNumberView.text = it.toString()
        }
        dataDisplayVM.notesCount.observe(this) {
            noteNumberView.text = it.toString()
        }

        // On Android 11 (API 30) and above the scan walks the media tree. Older versions scan the
        // backup file's attachmentPath, which is null when no backup file exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dataDisplayVM.scanMediaTree()
        } else {
            val file = AppPrefs.lazyInstance.getBackupFile(this)
            dataDisplayVM.scanMessengerFolder(file?.attachmentPath)
        }

        // If there is no callback yet, this activity is not registered and will not receive
        // onDisconnected. startTransfer checks for the missing callback on its own.
        WifiP2pHelper.callback?.registerSocketCallback(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.android_display_back -> {
                onBackPressed()
            }

            R.id.rl_select_gif, R.id.rl_select_audio, R.id.rl_select_doc, R.id.rl_select_pic, R.id.rl_select_sticker,
            R.id.rl_select_video, R.id.rl_select_notes -> {
                // v cannot be null here because its id matched. The click flips the row between
                // included and excluded.
                v!!.isSelected = !v.isSelected
            }

            R.id.btn_android_display_start -> {
                lifecycleScope.launch(Dispatchers.Default) {
                    // Connection is checked first, so a disconnected user never reaches the
                    // premium lookup.
                    val payStatus = when {
                        !ClientController.isConnect(this@DataDisplayActivity) -> {
                            PurchaseStatus.DISCONNECT
                        }
                        PremiumStatusRepository.instance.isPremium(this@DataDisplayActivity) -> {
                            PurchaseStatus.GPAY
                        }
                        else -> {
                            PurchaseStatus.NOTPAY
                        }
                    }

                    withContext(Dispatchers.Main) {
                        when (payStatus) {
                            PurchaseStatus.GPAY -> {
                                checkAttachmentsThenStart()
                            }
                            PurchaseStatus.NOTPAY -> {
                                // Opens the subscription screen through activityLauncher, so a
                                // successful purchase comes back to the result handler above.
                                SubscribeIosActivity.start(this@DataDisplayActivity, activityLauncher, LinkedHashMap<String, String>().apply {
                                    put("function", Platform.Android.desc)
                                })
                            }
                            PurchaseStatus.DISCONNECT -> {
                                DialogHelper.showDisconnectGoogleDialog(this@DataDisplayActivity)
                            }
                        }
                    }
                }
                // This is logged as soon as the button is pressed, before the asynchronous status
                // check has finished.
                Analytics.logFunctionEvent(this, Platform.Android, "Media_Click", "")
            }
        }
    }

    /**
     * Saves each category's selection to AppPrefs and logs a flag string made of one digit per
     * selected category, in the order 1 to 7, always ending in 8. For example, with gif and video
     * deselected the string is "234578".
     */
    private fun reportMediaSelection() {
        val prefs = AppPrefs.lazyInstance
        prefs.gifSelected = gifLayout.isSelected
        prefs.audioSelected = audioLayout.isSelected
        prefs.docSelected = docLayout.isSelected
        prefs.picSelected = picLayout.isSelected
        prefs.stickerSelected = stickerLayout.isSelected
        prefs.videoSelected = videoLayout.isSelected
        prefs.noteSelected = noteLayout.isSelected

        val flagBuilder = StringBuilder()
        if (gifLayout.isSelected) {
            flagBuilder.append("1")
        }
        if (audioLayout.isSelected) {
            flagBuilder.append("2")
        }
        if (docLayout.isSelected) {
            flagBuilder.append("3")
        }
        if (picLayout.isSelected) {
            flagBuilder.append("4")
        }
        if (stickerLayout.isSelected) {
            flagBuilder.append("5")
        }
        if (videoLayout.isSelected) {
            flagBuilder.append("6")
        }
        if (noteLayout.isSelected) {
            flagBuilder.append("7")
        }
        flagBuilder.append("8")

        Analytics.logFunctionEvent(this, Platform.Android, "Media_Select", flagBuilder.toString())
    }

    private fun checkAttachmentsThenStart() {
        // Only when all seven toggleable categories are selected does the transfer start without
        // asking.
        if (gifLayout.isSelected && audioLayout.isSelected && docLayout.isSelected && picLayout.isSelected && stickerLayout.isSelected && videoLayout.isSelected && noteLayout.isSelected) {
            startTransfer()
            return
        }
        // A partial selection needs confirmation. "No" only closes the dialog and leaves the user
        // on this screen.
        val dialogView = View.inflate(this, R.layout.dialog_check_attachment, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.btn_check_attach_no).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_check_attach_yes).setOnClickListener {
            dialog.dismiss()
            startTransfer()
        }
        dialog.showDialog()
    }

    private fun startTransfer() {
        // Without a socket callback nothing can be sent, so the disconnected dialog is shown
        // instead of a loading state.
        if (WifiP2pHelper.callback == null) {
            showWifiDisconnectedDialog(this)
            return
        }
        // The loading indicator stays up until the peer replies, because onEvent dismisses it.
        showLoading()
        val sendApp = AppPrefs.lazyInstance.getReceiveApp(this)
        // Maps the receiving app's name to a numeric code. Any name that is not listed falls back
        // to 0, the same code as WhatsApp.
        val selectApp = when (sendApp) {
            RestoreSource.WhatsApp.desc -> 0
            RestoreSource.WABusiness.desc -> 1
            RestoreSource.GBWhatsApp.desc -> 2
            else -> 0
        }
        val appBytes = ByteArrays.encodeAppType(selectApp)
        WifiP2pHelper.callback?.sendData(appBytes, object :
        EventListener {
            // Every reply except UNINSTALL_APP is treated as permission to proceed.
            override fun onEvent(msg: Event) {
                dismissDialog()
                if (msg == Event.UNINSTALL_APP) {
                    showUninstallCheck()
                } else {
                    // The selection is saved before TransferActivity is launched. finish removes
                    // this screen, so pressing back from the transfer does not return here.
                    reportMediaSelection()
                    launchActivity(TransferActivity::class.java)
                    finish()
                }
            }
        })

    }

    /**
     * Back presses are intercepted, and the activity closes only after the user confirms in the
     * dialog.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    private fun showBackDialog() {
        val dialogView = View.inflate(this, R.layout.dialog_bg_display_back, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        dialogView.findViewById<TextView>(R.id.btn_display_back_no).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.btn_display_back_yes).setOnClickListener {
            dialog.dismiss()
            finish()
            Analytics.logFunctionEvent(this, Platform.Android, "Media_BackDialogue", "")
        }
        dialog.showDialog()
    }

    // Shown when the transfer request is answered with UNINSTALL_APP
    private fun showUninstallCheck() {
        val dialogView = View.inflate(this, R.layout.dialog_check_uninstall, null)
        val dialog = BaseDialog.Builder(this).setView(dialogView).build()
        // The tip names the receiving app. The OK button only closes the dialog, so the user stays
        // here.
        dialogView.findViewById<TextView>(R.id.tv_uninstall_tips).text = getString(R.string.uninstall_tips, AppPrefs.lazyInstance.getReceiveApp(this))
        dialogView.findViewById<Button>(R.id.btn_uninstall_ok).setOnClickListener {
            dialog.dismiss()
        }
        dialog.showDialog()
    }

    /**
     * Nothing needs to happen on connect, because this screen is reached with the socket already
     * open.
     */
    override fun onConnected() {

    }

    override fun onDisconnected() {

        try {
            // Clears all Wi-Fi P2P connections. The disconnected dialog is shown whether or not
            // this throws.
            WifiP2pHelper.disconnectAll()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The callback may arrive off the UI thread, so the dialog is posted there. The finishing
        // and destroyed check keeps a dialog from being built on an activity that is going away.
        runOnUiThread { if (!isFinishing && !isDestroyed) showWifiDisconnectedDialog(this) }
    }

    /**
     * Socket errors are ignored here. Only onDisconnected changes this screen.
     */
    override fun onError(msg: String?) {

    }

    private fun showWifiDisconnectedDialog(activity: FragmentActivity) {
        // Clears the loading indicator that startTransfer may still be showing, so it does not sit
        // under this dialog.
        dismissDialog()
        val dialogView = View.inflate(activity, R.layout.dialog_wifi_disconnected, null)
        val dialog = BaseDialog.Builder(activity).setView(dialogView).build()
        dialogView.findViewById<Button>(R.id.btn_disconnected).setOnClickListener {
            dialog.dismiss()
            activity.startActivity(Intent(activity, WifiScanActivity::class.java))
            activity.finish()
        }
        // The dialog cannot be cancelled, so the only way out is the button, which opens
        // WifiScanActivity and finishes this activity.
        dialog.setCancelable(false)
        dialog.showDialog()
        Analytics.logFunctionEvent(this, Platform.Android, "Transfer_NoConnect", "")
    }
}
