/*
 * Shows a prompt screen where the close button opens TransferIosActivity and finishes this one,
 * while back simply navigates back. A USB connection listener, registered on each resume, reacts
 * to device events. Detaching opens a dialog naming the device and attaching dismisses it. A
 * success shows a toast, plus an install-empty dialog when its flag is false, and a refusal or
 * failure shows a failure toast. Only the detached dialog is kept in a field, while the
 * install-empty dialog lives in a local variable.
 */
package com.dalnonia.transfer.ios.ui

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import unnamed.AppSelectionManager
import unnamed.Logger
import unnamed.UsbConnectListener

class CloseFindIPhoneActivity: BaseActivity(),View.OnClickListener{
    /**
     * Last USB-detached dialog, which onAttached reads to dismiss it if it is still added.
     */
    private var dialog: BaseDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_find_iphone)
        initViews()
    }

    private fun initViews() {
        findViewById<ImageButton>(R.id.find_iphone_back).setOnClickListener(this)
        findViewById<Button>(R.id.find_iphone_close_btn).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.find_iphone_back -> onBackPressed()
            R.id.find_iphone_close_btn -> {
                // Opens the transfer screen and finishes this one, so back from there does not
                // return here.
                openActivity(
                    TransferIosActivity::class.java)
                finish()
            }
        }
    }
    override fun onResume() {
        super.onResume()
        // Registered on every resume, and the listener below drives all dialogs shown from this
        // screen.
        UsbConnectReceiver.instance.registerOnConnectStateChangeListener(usbConnectListener)
    }
    private val usbConnectListener: UsbConnectListener = object : UsbConnectListener {
        override fun onRequest() {
            Logger.instance.log("onRequest: CloseFindIPhoneActivity")
        }

        override fun onAttached() {
            // Dismisses only a detached dialog that is still added. A null or already-dismissed
            // dialog is ignored.
            dialog?.let {
                if (it.isAdded) {
                    it.dismiss()
                }
            }
            Logger.instance.log("onAttached: CloseFindIPhoneActivity")
        }

        override fun onDetached(name: String) {
            showUsbDetachedDialog(name)
            Logger.instance.log("onDetached: CloseFindIPhoneActivity")
        }

        override fun onSuccess(uuid: String, isWa: Boolean) {
            showMessage(getString(R.string.usb_connect_success))
            if (!isWa) showInstallEmptyDialog()
            Logger.instance.log("onSuccess: CloseFindIPhoneActivity:uuid:$uuid==$isWa")
        }

        override fun onRefuse() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.log("onRefuse: CloseFindIPhoneActivity")
        }

        override fun onFailed() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.log("onFailed: CloseFindIPhoneActivity")
        }

        // The success toast appears even when isSuccess is false, and that case also opens the
        // install-empty dialog.
        override fun onDeviceChange(oldUId: String, uuid: String, isSuccess: Boolean) {
            showMessage(getString(R.string.usb_connect_success))
            if (!isSuccess) showInstallEmptyDialog()
            Logger.instance.log("onDeviceChange: CloseFindIPhoneActivity:uuid:$uuid==$isSuccess")
        }
    }
    private fun showUsbDetachedDialog(deviceName: String) {
        // Curly quotes make the name findable in the formatted message. For example, the name
        // "Pad" becomes a 5-character token, and its start index from indexOf sets the coloured
        // span.
        val detachContent = "“$deviceName”"
        val contentView = View.inflate(this, R.layout.dialog_usb_detached, null)
        val dialogBuilder = BaseDialog.Builder(this)
        dialogBuilder.setView(contentView)

        dialog = dialogBuilder.create()
        val tvContent = contentView.findViewById<TextView>(R.id.tv_detach_content)
        val detachContentString = getString(R.string.usb_dialog_detach_content, detachContent)
        val startIndexDetach = detachContentString.indexOf(detachContent)
        val spanDetachContent = SpannableStringBuilder().apply {
            append(detachContentString)
            setSpan(
                ForegroundColorSpan(resources.getColor(R.color.light_blue)),
                startIndexDetach,
                startIndexDetach + detachContent.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvContent?.text = spanDetachContent

        // Exit dismisses the dialog, broadcasts the stop action and starts MainActivity without
        // finishing this activity.
        contentView.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener {
            dialog?.dismiss()
            sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
            startActivity(Intent(this, MainActivity::class.java))
        }
        dialog?.showDialog()
    }

    private fun showInstallEmptyDialog() {
        // The !! throws when no app name is stored, and the name is also the substring coloured
        // below.
        val appName = AppSelectionManager.instance.getAppName(this)!!
        val contentView = View.inflate(this, R.layout.dialog_install_empty, null)
        val dialogBuilder = BaseDialog.Builder(this)
        dialogBuilder.setView(contentView)
        // This local dialog shadows the field, so onAttached cannot dismiss it and only its own
        // button closes it.
        val dialog = dialogBuilder.create()
        val tvContent = contentView.findViewById<TextView>(R.id.tv_install_empty_content)
        val string = getString(R.string.usb_dialog_install_empty_content, appName)
        val startIndexDetach = string.indexOf(appName)
        val span = SpannableStringBuilder().apply {
            append(string)
            setSpan(
                ForegroundColorSpan(resources.getColor(R.color.light_blue)),
                startIndexDetach,
                startIndexDetach + appName.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        tvContent?.text = span
        contentView.findViewById<TextView>(R.id.btn_install_empty).setOnClickListener(DismissClickListener(dialog))
        dialog.showDialog()

    }
    /**
     * Nested rather than inner, so it keeps only the dialog reference.
     */
    class DismissClickListener(private val dialog: BaseDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }
}
