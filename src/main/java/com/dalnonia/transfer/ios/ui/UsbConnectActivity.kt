/*
 * Runs the USB connection screen for moving data from an iOS device: it starts a connection
 * service, listens to a shared receiver for its callbacks, and turns each callback into a UI
 * change or a move to another screen. On create it binds views, reads the "crypt" extra, registers
 * the listener and starts the service. A connection request slides in a guide fragment, and
 * success closes it and then goes on to the next screen. Refusal or failure swaps the guide panel
 * for a failure panel with a retry button, and a detach shows a dialog that can stop the service
 * and return to the main screen.
 */
package com.dalnonia.transfer.ios.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.GuideDownloadActivity
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.connect.UsbConnectService
import com.dalnonia.transfer.ios.fragment.UsbGuideWindow
import unnamed.AppSelectionManager
import unnamed.Analytics
import unnamed.CryptManager
import unnamed.Logger
import unnamed.SubscribeStepListener
import unnamed.UsbConnectListener

class UsbConnectActivity : BaseActivity(), View.OnClickListener {

    /**
     * Created on the first connection request and reused afterwards; its isAdded state tells both
     * onRequest and dismissGuideWindow whether the guide is currently on screen.
     */
    private var guideWindow: UsbGuideWindow? = null
    private var guideScrollView:ScrollView?=null
    private var failedScrollView:ScrollView?=null
    private var titleView:TextView?=null
    /**
     * Holds only the detach dialog, so onAttached can close it; the install dialog is kept local
     * and is not reachable from here.
     */
    private var dialog: BaseDialog? = null
    /**
     * Taken from the "crypt" intent extra in bindViews and forwarded unchanged to whichever screen
     * follows; it stays null if the extra was not supplied.
     */
    private var cryptKey:String?=null

    private val connectListener = object : UsbConnectListener {
        override fun onRequest() {
            if (guideWindow == null) {
                guideWindow = UsbGuideWindow()
            }
            // Skipping an already added guide keeps a repeated request from replacing the fragment
            // again and pushing a second back stack entry, which dismissGuideWindow would
            // otherwise have to pop twice.
            if (!guideWindow!!.isAdded) {
                val tran = supportFragmentManager.beginTransaction()
                tran.setCustomAnimations(R.anim.dialog_in, R.anim.dialog_out)
                        .replace(R.id.guide_containr, guideWindow!!)
                        .addToBackStack(null)
                        .commitAllowingStateLoss()
                titleView?.text=getString(R.string.usb_connect_guide_title)
            }
            Logger.Companion.getInstance().log("onRequest: UsbConnectActivity")
        }

        // Handled the same way as onSuccess: close the guide, confirm the connection, then
        // continue.
        override fun onDeviceChange(deviceKey: String, deviceName: String, isTrust: Boolean) {
            dismissGuideWindow()
            showToastText(getString(R.string.usb_connect_success))
            // An untrusted device first gets the install dialog, whose button then calls
            // navigateToNextScreen, so both branches reach the same step and the untrusted one
            // only adds a prompt.
            if (isTrust.not()){
                showInstallEmptyDialog()
            }else{
                navigateToNextScreen()
            }
            Logger.Companion.getInstance().log("onDeviceChange: UsbConnectActivity:uuid:$deviceName==$isTrust")
        }
        override fun onSuccess(deviceKey: String, isTrust: Boolean) {
            dismissGuideWindow()
            showToastText(getString(R.string.usb_connect_success))
            if (isTrust.not()){
                showInstallEmptyDialog()
            }else{
                navigateToNextScreen()
        }
            Logger.Companion.getInstance().log("onSuccess: UsbConnectActivity:uuid:$deviceKey==$isTrust")

        }

        override fun onRefuse() {
            dismissGuideWindow()
            showFailureView()
            Logger.Companion.getInstance().log("onRefuse: UsbConnectActivity")

        }

        override fun onAttached() {
            // Closes the detach dialog only while it is showing, so a reattached device clears the
            // prompt without the user pressing its button.
            if (dialog?.isAdded == true){
                dialog?.dismiss()
            }
            Logger.Companion.getInstance().log("onAttached: UsbConnectActivity")

        }

        override fun onFailed() {
                dismissGuideWindow()
                showFailureView()
            Logger.Companion.getInstance().log("onFailed: UsbConnectActivity")

        }

        override fun onDetached(name: String) {
            dismissGuideWindow()
            showDetachDialog(name)
            Logger.Companion.getInstance().log("onDetached: UsbConnectActivity")
        }
    }

    /**
     * Builds a fresh dialog on every detach and overwrites the field, so only the latest detach
     * dialog can be closed by onAttached.
     */
    private fun showDetachDialog(name: String) {
        val detachContent=View.inflate(this,R.layout.dialog_usb_detached,null)
        val builder=BaseDialog.Builder(this)
        builder.setView(detachContent)
        dialog=builder.build()

        val contentText=detachContent.findViewById<TextView>(R.id.tv_detach_content)
        // Highlight the quoted device name inside the message
        val highName="\u201c"+name+"\u201d"
        val content=getString(R.string.usb_dialog_detach_content,highName)
        // Example: for the name Phone the quoted text is “Phone”, 7 characters long; if the
        // formatted message is Device “Phone” removed, start is 7 and the span covers 7 to 14.
        val start=content.indexOf(highName)
        val spannableBuilder=SpannableStringBuilder()
        spannableBuilder.append(content)
        spannableBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)),start,start+highName.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentText?.text=spannableBuilder

        detachContent.findViewById<TextView>(R.id.btn_detach_out)
            .setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    dialog?.dismiss()
                    // Broadcasts the stop action before opening MainActivity, so the service is
                    // told to stop as the user leaves this screen.
                    sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
                    startActivity(Intent(this@UsbConnectActivity,MainActivity::class.java))
                }
            })
        dialog?.show()
    }

    private fun showInstallEmptyDialog() {
        // The non-null assertion means a null name ends in a NullPointerException before any
        // dialog is built.
        val appName= AppSelectionManager.Companion.getInstance().getName(this)!!
        val installContent=View.inflate(this,R.layout.dialog_install_empty,null)
        val builder=BaseDialog.Builder(this)
        builder.setView(installContent)
        val installDialog=builder.build()

        val contentText=installContent.findViewById<TextView>(R.id.tv_install_empty_content)
        val highName=appName
        val content=getString(R.string.usb_dialog_install_empty_content,highName)
        // The app name is not quoted here, so the highlight falls on its first occurrence in the
        // formatted message.
        val start=content.indexOf(highName)
        val spannableBuilder=SpannableStringBuilder()
        spannableBuilder.append(content)
        spannableBuilder.setSpan(ForegroundColorSpan(resources.getColor(R.color.light_blue)),start,start+highName.length,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        contentText?.text=spannableBuilder

        installContent.findViewById<TextView>(R.id.btn_install_empty)
            .setOnClickListener(object :View.OnClickListener{
                override fun onClick(v: View?) {
                    installDialog.dismiss()
                    navigateToNextScreen()
                }
            })
        installDialog.show()
    }


    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.usb_connect_back -> onBackPressed()
            R.id.connect_usb_retry_btn->{
                Analytics.Companion.getInstance().logEvent(this, "Transfer_to_IOS", "OTG_retry", "")
                // Retry only broadcasts; the result comes back through the same listener
                // callbacks, which may hide the failure panel again only by navigating away.
                sendBroadcast(Intent("com.dalnonia.transfer.usb.retry"))
            }
            R.id.usb_connect_download_tv->{
                startActivity(Intent(this,GuideDownloadActivity::class.java))
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_usb_connect)
        bindViews()
        // Registration and service start happen here once, before the screen is shown.
        startUsbService()
        Analytics.Companion.getInstance().logEvent(this,"Transfer_to_IOS","OTG_Home","")
    }

    override fun onResume() {
        super.onResume()
        // Registers again every time the activity returns to the foreground; on first launch this
        // follows the registration in startUsbService, so repeat handling is left to the receiver.
        UsbConnectReceiver.Companion.getInstance().registerOnConnectStateChangeListener(connectListener)
    }

    /**
     * Pops the back stack entry added in onRequest through onBackPressed and restores the normal
     * title; when the guide is not shown nothing happens, so no back press closes the activity by
     * mistake.
     */
    private fun dismissGuideWindow(){
        if (guideWindow!=null){
            if (guideWindow!!.isAdded){
                titleView?.text=getString(R.string.usb_connect_title)
                onBackPressed()
            }
        }
    }

    /**
     * Both panels are toggled so only the failure panel and its retry button remain visible.
     */
    private fun showFailureView(){
        guideScrollView?.visibility= View.GONE
        failedScrollView?.visibility= View.VISIBLE
        showToast(R.string.usb_connect_failed)
    }

    private fun bindViews() {
        findViewById<ImageButton>(R.id.usb_connect_back).setOnClickListener(this)
        findViewById<TextView>(R.id.connect_usb_retry_btn).setOnClickListener(this)
        findViewById<TextView>(R.id.usb_connect_download_tv).setOnClickListener(this)
        guideScrollView=findViewById(R.id.usb_connect_guide_sv)
        failedScrollView=findViewById(R.id.usb_connect_failed_sv)
        titleView=findViewById(R.id.usb_connect_title)

        cryptKey = intent.getStringExtra("crypt")
    }

    /**
     * Asks CryptManager for a step and picks the next activity from it; any step other than 1, 2
     * or 3 starts nothing and leaves this screen open.
     */
    private fun navigateToNextScreen() {
        CryptManager.Companion.getInstance().checkStep(this,object :SubscribeStepListener{
                    // 1 opens the decrypt screen, 2 and 3 go straight to the data display
                    override fun onStep(step: Int) {
                        when(step){
                            1->{
                                val intent = Intent(
                                    this@UsbConnectActivity,
                                    DecryptCryptActivity::class.java
                                )
                                intent.putExtra("crypt", cryptKey)
                                startActivity(intent)
                                // Finishing removes this screen so that back from the next
                                // activity does not return to the connection flow.
                                finish()
                            }
                            2,3->{
                                val intent = Intent(
                                    this@UsbConnectActivity,
                                    IosDataDisplayActivity::class.java
                                )
                                intent.putExtra("crypt", cryptKey)
                                // Steps 2 and 3 skip decryption, so the display screen is told
                                // explicitly that no decryption took place.
                                intent.putExtra("decrypt", false)
                                startActivity(intent)
                                finish()
                            }
                        }
                    }

                })
    }
    private fun startUsbService() {
        // The listener is registered before the service is started, so it is already in place when
        // the service begins running.
        UsbConnectReceiver.Companion.getInstance().registerOnConnectStateChangeListener(connectListener)
        // From Android O the service must be started with startForegroundService, which obliges it
        // to call startForeground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(Intent(this, UsbConnectService::class.java))
        } else {
            startService(Intent(this, UsbConnectService::class.java))
        }
    }
}
