/*
 * Base for screens that follow a USB link to an iOS device, where each instance registers one
 * listener with UsbConnectManager on every resume and clears it on destroy. The listener moves
 * each connection event onto the UI thread, calls the matching abstract hook that subclasses
 * implement, then shows toasts or dialogs and submits a log line. On a successful or changed
 * connection the screen reaches onDeviceReady at once when isUnlock is true, or only after the
 * user closes the install-empty dialog when it is false. A detach shows a dialog that a later
 * attach dismisses through the dialog property.
 */
package com.dalnonia.transfer.ios.connect

import android.content.DialogInterface
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import unnamed.Analytics
import unnamed.LogReporter
import unnamed.OnConnectStateChangeListener
import unnamed.Platform
import unnamed.SpanTextHelper
import java.util.Locale

abstract class BaseConnectActivity : BaseMenuActivity() {

    /**
     * Exposes the most recent detach dialog; it stays null until showDetachedDialog runs, and
     * onAttached reads it to dismiss that dialog.
     */
    val dialog: BaseDialog?
        get() = dialog2


    private var dialog2: BaseDialog? = null

    fun showOppoOtgGuide(function: Platform) {
        // The brand is lowercased with the default locale before matching, so "OPPO" and "Oppo"
        // both hit the oppo case; any brand outside the four listed shows nothing and logs
        // nothing.
        val brand = Build.BRAND.lowercase(Locale.getDefault())
        when (brand) {
            "realme", "oppo", "oneplus", "vivo" -> {
                val guideView = View.inflate(this, R.layout.dialog_oppo_otg, null)
                val builder = BaseDialog.Builder(this)
                builder.setOnDismissListener { di -> onOtgDialogCancel(di) }
                // This dialog is local and never stored in dialog2, so onAttached does not dismiss
                // it; from code only its button closes it.
                val dialog = builder.setView(guideView).build()
                val tvTips = guideView.findViewById<TextView>(R.id.otg_switch_notice_tv)
                tvTips.text = getString(R.string.oppo_otg_guide_sub, Build.BRAND)
                val gotItBtn = guideView.findViewById<Button>(R.id.btn_oppo_guide_btn)
                gotItBtn.setOnClickListener { view: View ->
                    dialog.dismiss()
                }
                dialog.showDialog()
                // The analytics event is sent only after the guide is shown and carries the
                // Platform passed in.
                Analytics.logFunctionEvent(this, function, "OTG_OTG", "")
            }
        }
    }

    private fun onOtgDialogCancel(di: DialogInterface?) {

    }

    fun startDeviceWatch() {
        UsbConnectManager.getInstance().clearListener()
    }

    fun stopDeviceWatch() {
        UsbConnectManager.getInstance().resumeDetection()
    }

    override fun onResume() {
        super.onResume()
        // Registering on every resume puts this screen's listener in place whenever it returns to
        // the foreground.
        UsbConnectManager.getInstance().registerOnConnectStateChangeListener(connectStateListener)
    }

    /** Lets go of this screen's listener, unless a screen resumed since has put its own in place. */
    override fun onDestroy() {
        super.onDestroy()
        UsbConnectManager.getInstance().clearListener(connectStateListener)
    }

    fun releaseDevice() {
        UsbConnectManager.getInstance().pauseDetection()
    }


    fun showDetachedDialog(name: String) {
        val detachView = View.inflate(this, R.layout.dialog_usb_detached, null)
        val builder = BaseDialog.Builder(this)
        builder.setOnDismissListener { dialog -> onDetachedDialogCancel(dialog) }
        // Each call builds a new dialog and overwrites dialog2, so only the latest detach dialog
        // can be dismissed by onAttached.
        dialog2 = builder.setView(detachView).build()
        val content = detachView.findViewById<TextView>(R.id.tv_detach_content)
        // The name is wrapped in curly quotes, and the same quoted string is what the helper is
        // asked to highlight, so for name iPhone the text holds “iPhone” and that string is the
        // target.
        val sName = "“$name”"
        val contentStr = getString(R.string.usb_dialog_detach_content, sName)
        SpanTextHelper.setHighlightText(this, contentStr, arrayOf(sName), content)
        detachView.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener {
            if (dialog2 != null) {
                dialog2?.dismiss()
            }
        }

        if (dialog2 != null) {
            dialog2?.showDialog()
        }

    }


    fun showInstallEmptyDialog() {
        // The app of the flow in front, as its connect screen gave it to the manager.
        val appName: String = UsbConnectManager.getInstance().appName
        val emptyView = View.inflate(this, R.layout.dialog_install_empty, null)
        val builder = BaseDialog.Builder(this)
        val dialog = builder.setView(emptyView).build()
        val tvContent = emptyView.findViewById<TextView>(R.id.tv_install_empty_content)
        val content = getString(R.string.usb_dialog_install_empty_content, appName)
        // start is the first occurrence of appName in the formatted message, and the colour span
        // covers appName.length characters from there, e.g. appName at index 4 with length 6
        // colours indices 4 to 9.
        val start = content.indexOf(appName)
        val sp = SpannableStringBuilder()
        sp.append(content)
        sp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            start,
            start + appName.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvContent?.text = sp
        emptyView.findViewById<TextView>(R.id.btn_install_empty).setOnClickListener {
            dialog.dismiss()
            // Closing this notice continues the flow, so a connection reported with isUnlock false
            // still reaches onDeviceReady, only after the dialog is dismissed.
            onDeviceReady()
        }
        dialog.showDialog()
    }

    /**
     * Every callback hops onto the UI thread with runOnUiThread before touching dialogs, toasts or
     * the subclass hooks, so the manager may call it from any thread.
     */
    private val connectStateListener: OnConnectStateChangeListener = object : OnConnectStateChangeListener {
        override fun onDeviceChange(uuid1: String, uuid2: String, isUnlock: Boolean) {
            runOnUiThread {
                // The subclass hook runs before the toast and before either the install-empty
                // dialog or onDeviceReady, so subclass state is updated before onDeviceReady can
                // run.
                onDeviceChanged(uuid1, uuid2, isUnlock)
                val content = getString(R.string.usb_connect_success)
                showToastMessage(content)
                if (!isUnlock) {
                    showInstallEmptyDialog()
                } else {
                    onDeviceReady()
                }
                // Only the new identifier uuid2 is written to the log line.
                LogReporter.submitIosLog("onDeviceChange: $localClassName:uuid:$uuid2==$isUnlock")
            }
        }

        override fun onSuccess(uuid: String, isUnlock: Boolean) {
            runOnUiThread {
                onConnectSuccess(uuid, isUnlock)
                val content = getString(R.string.usb_connect_success)
                showToastMessage(content)
                if (!isUnlock) {
                    showInstallEmptyDialog()
                } else {
                    onDeviceReady()
                }
                LogReporter.submitIosLog("onSuccess: $localClassName:uuid:$uuid==$isUnlock")
            }
        }

        override fun onFailed(error: Int) {
            runOnUiThread {
                onConnectFailed(error)
                showToastResource(R.string.usb_connect_failed)
                LogReporter.submitIosLog("onFailed: " + localClassName)
            }
        }

        override fun onRefuse() {
            runOnUiThread {
                onConnectRefused()
                showToastResource(R.string.usb_connect_failed)
                LogReporter.submitIosLog("onRefuse: " + localClassName)
            }
        }

        override fun onRequest() {
            runOnUiThread {
                onConnectRequested()
                LogReporter.submitIosLog("onRequest: " + localClassName)
            }
        }

        override fun onAttached() {
            runOnUiThread {
                onUsbAttached()
                // Dismisses the detach dialog left by onDetached, if one was ever shown.
                if (dialog != null)
                    dialog!!.dismiss()
                LogReporter.submitIosLog("onAttached: " + localClassName)
            }
        }

        override fun onDetached(name: String) {
            runOnUiThread {
                // The detach dialog is shown before the subclass hook runs.
                showDetachedDialog(name)
                onUsbDetached(name)
                LogReporter.submitIosLog("onDetached: " + localClassName)
            }
        }

    }

    /**
     * Reached either straight from a success or device change with isUnlock true, or from the
     * install-empty dialog's button.
     */
    abstract fun onDeviceReady()

    abstract fun onUsbAttached()

    abstract fun onUsbDetached(name: String)

    /**
     * Receives the two identifiers from onDeviceChange in the same order.
     */
    abstract fun onDeviceChanged(oldKey: String, newKey: String, isUnlock: Boolean)

    abstract fun onConnectFailed(error: Int)

    abstract fun onConnectRefused()

    abstract fun onConnectRequested()

    abstract fun onConnectSuccess(deviceName: String, isUnlock: Boolean)

    companion object {
        private fun onDetachedDialogCancel(dialog: DialogInterface?) {}
    }
}
