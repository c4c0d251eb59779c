/*
 * Runs a two-step verification flow, first a phone-number fragment and then an SMS-code fragment,
 * in one container, and reports the outcome to the caller through setResult. The "crypt" string
 * from the launching intent is passed to both fragments as an argument. One AuthEventListener
 * receives events from both fragments. A submitted phone number brings in the SMS fragment,
 * success returns the key path, and cancellation returns code 11. Separately, a USB connection
 * listener registered on every resume shows toasts and dialogs as a device attaches, detaches or
 * connects.
 */
package com.dalnonia.transfer.ios.ui

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.fragment.auth.PhoneInputFragment
import com.dalnonia.transfer.ios.fragment.auth.SmsAuthFragment
import unnamed.Analytics
import unnamed.AppSelectionManager
import unnamed.AppType
import unnamed.AuthEventListener
import unnamed.Logger
import unnamed.UsbConnectListener

class AuthVerifyActivity :BaseActivity(), View.OnClickListener{

    private var phoneInputFragment: PhoneInputFragment? = null
    private var smsAuthFragment: SmsAuthFragment? = null
    /**
     * Value of the "crypt" intent extra, kept so that the SMS fragment created later gets the same
     * value as the phone fragment.
     */
    private var crypt: String? = null
    /**
     * Holds only the USB-detached dialog, which onAttached dismisses while it is still added. The
     * install-empty dialog uses a local variable of the same name and is not tracked here.
     */
    private var dialog: BaseDialog? = null

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.auth_verify_back -> onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_auth_verify)
        initViews()
        // A screen-entry event is logged only for the two app types checked. Any other value,
        // including null, logs nothing.
        val appType = AppSelectionManager.instance.getAppName(this)
        if(appType==AppType.WhatsApp.value){
            Analytics.instance.logEvent(
                this,
                "Transfer_to_IOS",
                "Phone_auth_IOS_WA",
                ""
            )
        }else if(appType==AppType.WABusiness.value){
            Analytics.instance.logEvent(
                this,
                "Transfer_to_IOS",
                "Phone_auth_IOS_WAB",
                ""
            )
        }

    }

    override fun onResume() {
        super.onResume()
        // Registration runs on every resume, so it repeats each time this screen comes back to the
        // foreground.
        UsbConnectReceiver.instance.registerOnConnectStateChangeListener(usbConnectListener)
    }

    private fun initViews() {
        findViewById<ImageButton>(R.id.auth_verify_back).setOnClickListener(this)
        phoneInputFragment = PhoneInputFragment()
        crypt = intent.getStringExtra("crypt")
        val bundle = Bundle()
        bundle.putString("crypt", crypt)
        phoneInputFragment?.arguments = bundle
        phoneInputFragment?.setOnAuthEventListener(phoneAuthListener)
        // The first fragment replaces the container without a back-stack entry, so pressing back
        // on it leaves the activity instead of showing an empty container.
        switchFragment(phoneInputFragment!!, false)
    }

    /**
     * When hasAnime is true the fragment is added on top and put on the back stack, so back
     * removes the SMS fragment and shows the phone fragment still underneath. When false, the
     * contents are replaced with no back-stack entry. Both commit while allowing state loss, so a
     * switch after the state is saved is not rejected but may not survive recreation.
     */
    private fun switchFragment(targetFragment: Fragment, hasAnime: Boolean) {
        if (hasAnime)
            supportFragmentManager.beginTransaction().add(R.id.auth_verify_fl, targetFragment)
                .addToBackStack(null).commitAllowingStateLoss()
        else
            supportFragmentManager.beginTransaction().replace(R.id.auth_verify_fl, targetFragment)
                .commitAllowingStateLoss()
    }

    /**
     * Shared by both fragments: initViews gives it to the phone fragment and onPhoneSubmitted
     * passes it on to the SMS fragment, so success or cancel from either fragment ends the
     * activity.
     */
    private val phoneAuthListener = object : AuthEventListener {
        override fun onAuthCancelled() {
            // Reports cancellation to the caller with result code 11 and no data.
            setResult(11, null)
            finish()
        }

        override fun onAuthSuccess(keyPath: String) {
            val appType = AppSelectionManager.instance.getAppName(this@AuthVerifyActivity)
            if(appType==AppType.WhatsApp.value){
                Analytics.instance.logEvent(
                    this@AuthVerifyActivity,
                    "Transfer_to_IOS",
                    "Phone_success_IOS_WA",
                    ""
                )
            }else if(appType==AppType.WABusiness.value){
                Analytics.instance.logEvent(
                    this@AuthVerifyActivity,
                    "Transfer_to_IOS",
                    "Phone_success_IOS_WAB",
                    ""
                )
            }
            // The caller reads the key path from the "key" extra of a RESULT_OK result.
            val intent = Intent()
            intent.putExtra("key", keyPath)
            setResult(RESULT_OK, intent)
            finish()
        }

        override fun onPhoneSubmitted(country: String, phone: String) {
            smsAuthFragment = SmsAuthFragment()
            val bundle = Bundle()
            bundle.putString("crypt", crypt)
            bundle.putString("country", country)
            bundle.putString("phone", phone)
            smsAuthFragment?.arguments = bundle
            // Here this is the listener object itself, not the activity, so the SMS fragment
            // reports to these same callbacks.
            smsAuthFragment?.setOnAuthEventListener(this)
            // Each submission builds a new SMS fragment from the current country and phone and
            // stacks it over the phone fragment.
            switchFragment(smsAuthFragment!!, true)
        }
    }

    private val usbConnectListener: UsbConnectListener = object : UsbConnectListener {
        override fun onRequest() {
            Logger.instance.log("onRequest: AuthVerifyActivity")
        }

        override fun onAttached() {
            dialog?.let {
                if (it.isAdded) {
                    it.dismiss()
                }
            }
            Logger.instance.log("onAttached: AuthVerifyActivity")
        }

        override fun onDetached(name: String) {
            showUsbDetachedDialog(name)
            Logger.instance.log("onDetached: AuthVerifyActivity")
        }

        // Shows the success toast, plus the install-empty dialog when isWa is false.
        override fun onSuccess(uuid: String, isWa: Boolean) {
            showMessage(getString(R.string.usb_connect_success))
            if (!isWa) showInstallEmptyDialog()
            Logger.instance.log("onSuccess: AuthVerifyActivity:uuid:$uuid==$isWa")
        }

        override fun onRefuse() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.log("onRefuse: AuthVerifyActivity")
        }

        override fun onFailed() {
            showMessageRes(R.string.usb_connect_failed)
            Logger.instance.log("onFailed: AuthVerifyActivity")
        }

        // The success toast is shown whatever isSuccess is, and a false value also opens the
        // install-empty dialog.
        override fun onDeviceChange(oldUId: String, uuid: String, isSuccess: Boolean) {
            showMessage(getString(R.string.usb_connect_success))
            if (!isSuccess) showInstallEmptyDialog()
            Logger.instance.log("onDeviceChange: AuthVerifyActivity:uuid:$uuid==$isSuccess")
        }
    }
    private fun showUsbDetachedDialog(deviceName: String) {
        // The name is wrapped in curly quotes so the same quoted text can be found again in the
        // formatted message and coloured.
        val detachContent = "“$deviceName”"
        val contentView = View.inflate(this, R.layout.dialog_usb_detached, null)
        val dialogBuilder = BaseDialog.Builder(this)
        dialogBuilder.setView(contentView)

        // Each detach creates a new dialog and overwrites the field, so onAttached can dismiss
        // only the latest one.
        dialog = dialogBuilder.create()
        val tvContent = contentView.findViewById<TextView>(R.id.tv_detach_content)
        val detachContentString = getString(R.string.usb_dialog_detach_content, detachContent)
        // Example: deviceName "Pad" gives detachContent "“Pad”" of length 5. If the formatted text
        // is "Lost “Pad”", indexOf returns 5 and the span covers 5 to 10.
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

        // The exit button dismisses the dialog, broadcasts the stop action and starts
        // MainActivity. This activity is not finished here.
        contentView.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener {
            dialog?.dismiss()
            sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
            startActivity(Intent(this, MainActivity::class.java))
        }
        dialog?.showDialog()
    }

    private fun showInstallEmptyDialog() {
        // The !! throws NullPointerException when no app name is stored.
        val appName = AppSelectionManager.instance.getAppName(this)!!
        val contentView = View.inflate(this, R.layout.dialog_install_empty, null)
        val dialogBuilder = BaseDialog.Builder(this)
        dialogBuilder.setView(contentView)
        val dialog = dialogBuilder.create()
        val tvContent = contentView.findViewById<TextView>(R.id.tv_install_empty_content)
        val string = getString(R.string.usb_dialog_install_empty_content, appName)
        // The app name is coloured at its first occurrence in the formatted text.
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
     * Nested rather than inner, so it holds only the dialog and not the activity.
     */
    class DismissClickListener(private val dialog: BaseDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }
}
