/*
 * Screen that shows counts of texts, photos, music, videos, files and expressions for the selected
 * app, and keeps the start button disabled until data, USB and subscription checks allow it.
 * QueryIosVM supplies the counts and the data size through observed live data. The intent extras
 * crypt and decrypt choose between queryAppData and queryData. A UsbConnectListener, registered in
 * onResume, enables or disables start as a device with or without media attaches or detaches.
 * Pressing start asks CryptManager.checkSubscribeStep for a step, which leads to the next
 * activity, a disconnect dialog, a size dialog or a pay dialog.
 */
package com.dalnonia.transfer.ios.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.connect.UsbConnectReceiver
import com.dalnonia.transfer.ios.vm.QueryIosVM
import unnamed.AppSelectionManager
import unnamed.Analytics
import unnamed.AppType
import unnamed.CryptManager
import unnamed.PriceCallback
import unnamed.PurchaseCallback
import unnamed.SizeFormatter
import unnamed.SubscribeStepListener
import unnamed.UsbConnectListener
import unnamed.Logger

class IosDataDisplayActivity : BaseActivity(), View.OnClickListener {

    /**
     * Reacts to USB state from UsbConnectReceiver. onSuccess and onDeviceChange treat media the
     * same way: start is enabled only when hasMedia is true, and otherwise the install-empty
     * dialog is shown.
     */
    private val usbConnectListener = object : UsbConnectListener {
        override fun onAttached() {
            // Only the USB-detached dialog is kept in the dialog field, so a reattach closes that
            // prompt; the isAdded check skips the dismiss when it isn't currently added.
            if (dialog != null && dialog!!.isAdded)
                dialog!!.dismiss()
            Logger.getInstance().log("onAttached: IosDataDisplayActivity")
        }

        override fun onDetached(name: String) {
            // Start stays disabled until a later onSuccess or onDeviceChange reports a device with
            // media.
            showUsbDetachedDialog(name)
            startBtn.isEnabled = false
            Logger.getInstance().log("onDetached: IosDataDisplayActivity")
        }

        override fun onRequest() {
            Logger.getInstance().log("onRequest: IosDataDisplayActivity")
        }

        override fun onFailed() {
            showToast(R.string.usb_connect_failed)
            Logger.getInstance().log("onFailed: IosDataDisplayActivity")
        }

        override fun onRefuse() {
            showToast(R.string.usb_connect_failed)
            Logger.getInstance().log("onRefuse: IosDataDisplayActivity")
        }

        override fun onDeviceChange(oldUUID: String, newUUID: String, hasMedia: Boolean) {
            showToastText(getString(R.string.usb_connect_success))
            // With no media, start is disabled; the install-empty dialog's button enables it
            // again.
            if (!hasMedia) {
                startBtn.isEnabled = false
                showInstallEmptyDialog()
            } else {
                startBtn.isEnabled = true
            }
            Logger.getInstance().log("onDeviceChange: IosDataDisplayActivity:uuid:$newUUID==$hasMedia")
        }

        override fun onSuccess(uuid: String, hasMedia: Boolean) {
            showToastText(getString(R.string.usb_connect_success))
            if (!hasMedia) {
                startBtn.isEnabled = false
                showInstallEmptyDialog()
            } else {
                startBtn.isEnabled = true
            }
            Logger.getInstance().log("onSuccess: IosDataDisplayActivity:uuid:$uuid==$hasMedia")
        }

    }
    private lateinit var tvTextNum: TextView
    private lateinit var tvPhotoNum: TextView
    private lateinit var tvMusicNum: TextView
    private lateinit var tvVideoNum: TextView
    private lateinit var tvFileNum: TextView
    private lateinit var tvExpressionNum: TextView
    private lateinit var startBtn: Button

    /**
     * Created in initViewModel through ViewModelProvider scoped to this activity, so it outlives
     * configuration changes.
     */
    private var queryVm: QueryIosVM? = null

    /**
     * Holds only the dialog from showUsbDetachedDialog; every other dialog keeps its own local
     * reference.
     */
    private var dialog: BaseDialog? = null

    /**
     * Extra from the launching intent, passed on unchanged to DecryptCryptActivity.
     */
    private var crypt: String? = null
    /**
     * Selects the flow. True queries one app's data and waits for a size before enabling start;
     * false runs queryData. It is read again in onNewIntent.
     */
    private var decrypt: Boolean? = false

    /**
     * Stays -1 until getDataSize emits. When start is pressed with decrypt true, 0 opens
     * CloseFindIPhoneActivity, a positive size shows the not-enough dialog, and -1 does nothing.
     */
    private var dataSize: Long = -1

    @SuppressLint("SetTextI18n")
    private fun initViewModel() {
        queryVm = ViewModelProvider(this)[QueryIosVM::class.java]
        // Text and expression counts are compared with the string "0", the others with the number
        // 0; a nonzero count marks its view selected.
        queryVm?.getTextNum()?.observe(this, {
            tvTextNum.text = it.toString()
            tvTextNum.isSelected = it != "0"
        })
        queryVm?.getPhotoNum()?.observe(this, {
            tvPhotoNum.text = it.toString()
            tvPhotoNum.isSelected = it != 0
        })
        queryVm?.getMusicNum()?.observe(this, {
            tvMusicNum.text = it.toString()
            tvMusicNum.isSelected = it != 0
        })
        queryVm?.getVideoNum()?.observe(this, {
            tvVideoNum.text = it.toString()
            tvVideoNum.isSelected = it != 0
        })
        queryVm?.getFileNum()?.observe(this, {
            tvFileNum.text = it.toString()
            tvFileNum.isSelected = it != 0
        })
        queryVm?.getExpressionNum()?.observe(this, {
            tvExpressionNum.text = it.toString()
            tvExpressionNum.isSelected = it != "0"
        })
        // In the decrypt flow, this first size emission is what re-enables start; the size is also
        // logged in the form SizeFormatter produces.
        queryVm?.getDataSize()?.observe(this, {
            startBtn.isEnabled = true
            dataSize = it!!
            Analytics.getInstance().logEvent(
                this,
                "Transfer_to_IOS",
                "Display_Size_value",
                "size_" + SizeFormatter.formatSize(dataSize)
            )
        })
        crypt = intent.getStringExtra("crypt")
        decrypt = intent.getBooleanExtra("decrypt", false)
        // Start is disabled here and re-enabled by the size observer. Only the two AppType names
        // start a query; any other selected app triggers none.
        if (decrypt!!) {
            startBtn.isEnabled = false
            val type = AppSelectionManager.getInstance().getSelectedApp(this)
            if (type == AppType.WhatsApp.appName()) {
                queryVm?.queryAppData(AppType.WhatsApp)
            } else if (type == AppType.WABusiness.appName()) {
                queryVm?.queryAppData(AppType.WABusiness)
            }
            Analytics.getInstance().logEvent(this, "Transfer_to_IOS", "Display_Page_IOS", "1")
        } else {
            // Otherwise the whole set is queried with this activity as context; the analytics
            // value 0 or 1 records which flow the page opened in.
            queryVm?.queryData(this)
            Analytics.getInstance().logEvent(this, "Transfer_to_IOS", "Display_Page_IOS", "0")
        }
    }

    @SuppressLint("InflateParams")
    fun showBackDialog() {
        val view = View.inflate(this, R.layout.dialog_bg_display_back, null)
        val dialog = BaseDialog.Builder(this).apply { setView(view) }.build()
        view.findViewById<TextView>(R.id.btn_display_back_no).setOnClickListener(
            CancelBackListener(dialog)
        )
        view.findViewById<TextView>(R.id.btn_display_back_yes).setOnClickListener {
            dialog.dismiss()
            // onBackPressed is called directly, so it doesn't pass through onKeyDown and the
            // confirmation doesn't reopen.
            onBackPressed()
        }
        dialog.showDialog()
    }

    @SuppressLint("InflateParams")
    fun showUsbDetachedDialog(mediaName: String) {
        val view = View.inflate(this, R.layout.dialog_usb_detached, null)
        dialog = BaseDialog.Builder(this).apply { setView(view) }.build()
        val tvDetachContent = view.findViewById<TextView>(R.id.tv_detach_content)
        // The name is wrapped in curly quotes and then found again in the formatted text, so that
        // only it gets coloured; for mediaName "Pad", the span covers the 5 characters “Pad”
        // starting at its index.
        val name: String = "“$mediaName”"
        val content = getString(R.string.usb_dialog_detach_content, name)
        val on = content.indexOf(name)
        val sp = SpannableStringBuilder()
        sp.append(content)
        sp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            on,
            on + name.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvDetachContent?.text = sp
        view.findViewById<TextView>(R.id.btn_detach_out).setOnClickListener {
            //stop usb's service
            sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
            // After the stop broadcast, the app returns to MainActivity.
            startActivity(Intent(this, MainActivity::class.java))
        }
        dialog?.showDialog()
    }

    @SuppressLint("InflateParams")
    fun showDisconnectGoogleDialog() {
        val view = View.inflate(this, R.layout.dialog_disconnect_google, null)
        val dialog = BaseDialog.Builder(this).apply { setView(view) }.build()
        view.findViewById<TextView>(R.id.disconnect_google_ok).setOnClickListener(
            DisconnectGoogleListener(dialog)
        )
        dialog.showDialog()
    }


    /**
     * The parameter shadows the dataSize field; the title shows it as formatted by SizeFormatter.
     */
    fun showNotEnoughDialog(dataSize: Long) {
        val view = View.inflate(this, R.layout.dialog_free_size_not_enough, null)
        val dialog = BaseDialog.Builder(this).apply { setView(view) }.build()
        val title = view.findViewById<TextView>(R.id.not_enough_title_tv)
        title.text = getString(R.string.size_not_enough_title, SizeFormatter.formatSize(dataSize))
        view.findViewById<TextView>(R.id.not_enough_ok).setOnClickListener(
            NotEnoughOkListener(dialog)
        )
        dialog.showDialog()
    }

    @SuppressLint("InflateParams")
    fun showInstallEmptyDialog() {
        val type = AppSelectionManager.getInstance().getSelectedApp(this)!!
        val view = View.inflate(this, R.layout.dialog_install_empty, null)
        val dialog = BaseDialog.Builder(this).apply { setView(view) }.build()
        val tvInstallEmptyContent = view.findViewById<TextView>(R.id.tv_install_empty_content)
        val content = getString(R.string.usb_dialog_install_empty_content, type)
        // Colours the first occurrence of the app name in the formatted message, starting at its
        // index and running type.length characters.
        val on = content.indexOf(type)
        val sp = SpannableStringBuilder()
        sp.append(content)
        sp.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            on,
            on + type.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvInstallEmptyContent?.text = sp
        view.findViewById<TextView>(R.id.btn_install_empty).setOnClickListener {
            dialog.dismiss()
            // Closing this dialog re-enables start even though the device reported no media.
            startBtn.isEnabled = true
        }
        dialog.showDialog()
    }

    @SuppressLint("InflateParams")
    fun showPayDialog() {
        val view = View.inflate(this, R.layout.dialog_pay_ios, null)
        val dialog = BaseDialog.Builder(this).apply { setView(view) }.build()

        //init data
        val tvPrice = view.findViewById<TextView>(R.id.pay_dialog_price_tv)

        CryptManager.getInstance().queryPrice("com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe", object : PriceCallback {
            override fun onPrice(price: String?, productId: String?) {
                // An empty or null price falls back to a fixed text. The label is set through
                // runOnUiThread so the view is touched on the main thread whatever thread the
                // callback runs on.
                val newPrice = if (TextUtils.isEmpty(price)) "$14.9" else price
                runOnUiThread(object : Runnable {
                    override fun run() {
                        tvPrice.text = getString(R.string.pay_dialog_price, newPrice)
                    }
                })
            }
        })

        view.findViewById<Button>(R.id.pay_ios_free_try).also {
            // The trial button gets replacement text; it only logs a decline and closes the
            // dialog.
            it.text = getString(R.string.transfer_ios_trial_success_no_text)
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Analytics.getInstance()
                        .logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_nothanks", "")
                    dialog.dismiss()
                }
            } )
        }
        view.findViewById<Button>(R.id.pay_ios_buy_now).setOnClickListener {
            // The dialog closes before the purchase flow starts. The buynow event below is logged
            // right after purchase is called, whatever its outcome.
            dialog.dismiss()
            CryptManager.getInstance().purchase(
                this,
                "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
                object : PurchaseCallback {
                    // A successful purchase continues as step 1 does without decrypt:
                    // DecryptCryptActivity receives the crypt extra. A separate pay event is then
                    // logged for each of the two AppType names.
                    override fun onSuccess() {
                        val intent =
                            Intent(this@IosDataDisplayActivity, DecryptCryptActivity::class.java)
                        intent.putExtra("crypt", crypt)
                        startActivity(intent)
                        Analytics.getInstance()
                            .logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_success", "")

                        val type = AppSelectionManager.getInstance().getSelectedApp(this@IosDataDisplayActivity)
                        if (type == AppType.WhatsApp.appName()) {
                            Analytics.getInstance().logEvent(
                                this@IosDataDisplayActivity,
                                "Pay_Event",
                                "Pay_IOS_WA",
                                ""
                            )
                        } else if (type == AppType.WABusiness.appName()) {
                            Analytics.getInstance().logEvent(
                                this@IosDataDisplayActivity,
                                "Pay_Event",
                                "Pay_IOS_WAB",
                                ""
                            )
                        }
                    }

                    // Failure and cancel only log; the user stays on this screen and can press
                    // start again.
                    override fun onFailed(code: String?) {
                        Analytics.getInstance()
                            .logEvent(
                                this@IosDataDisplayActivity,
                                "Transfer_to_IOS",
                                "Subscribe_ios_failed",
                                code
                            )
                    }

                    override fun onCancel() {
                        Analytics.getInstance().logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_cancel", "")
                    }
                })
          Analytics.getInstance().logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_buynow", "")
        }
        dialog.showDialog()
    }

    /**
     * Handles the back button and start; any other view id is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.display_back -> showBackDialog()
            R.id.btn_display_start -> {
                // The returned step decides what start does: 1 continues, 2 shows the disconnect
                // dialog and 3 shows the pay dialog; other values do nothing.
                CryptManager.getInstance().checkSubscribeStep(this, object : SubscribeStepListener {
                    override fun onStep(step: Int) {
                        when (step) {
                            1 -> if (decrypt!!) {
                                // With dataSize 0, CloseFindIPhoneActivity opens; with 2048, the
                                // query is refreshed and the not-enough dialog shows 2048
                                // formatted; the initial -1 matches neither branch.
                                if (dataSize == 0L) {
                                    openActivity(CloseFindIPhoneActivity::class.java)
                                } else if (dataSize > 0) {
                                    queryVm?.refresh()
                                    showNotEnoughDialog(dataSize)
                                }
                            } else {
                                val intent =
                                    Intent(this@IosDataDisplayActivity, DecryptCryptActivity::class.java)
                                intent.putExtra("crypt", crypt)
                                startActivity(intent)
                            }
                            2 -> {
                                showDisconnectGoogleDialog()
                                Analytics.getInstance()
                                    .logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_disconnect", CryptManager.getInstance().getStatus().toString())
                            }


                            3 -> { //显示付费页面
                                showPayDialog()
                                Analytics.getInstance().logEvent(this@IosDataDisplayActivity, "Transfer_to_IOS", "Subscribe_ios_showpay", "")
                            }
                        }
                    }
                })

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ios_data_display)
        val type = AppSelectionManager.getInstance().getSelectedApp(this)
        findViewById<ImageButton>(R.id.display_back).setOnClickListener(this)
        startBtn = findViewById(R.id.btn_display_start)
        startBtn.setOnClickListener(this)
        // The selected app name fills both placeholders of the first attention text and the single
        // one of the second.
        findViewById<TextView>(R.id.tv_attention1).text =
            getString(R.string.transfer_attention1, type, type)
        findViewById<TextView>(R.id.tv_attention2).text =
            getString(R.string.transfer_attention2, type)
        tvTextNum = findViewById(R.id.tv_text_num)
        tvPhotoNum = findViewById(R.id.tv_photo_num)
        tvMusicNum = findViewById(R.id.tv_music_num)
        tvVideoNum = findViewById(R.id.tv_video_num)
        tvFileNum = findViewById(R.id.tv_file_num)
        tvExpressionNum = findViewById(R.id.tv_expression_num)
        // Must come after the view lookups, since its observers and the decrypt branch write to
        // lateinit views and would throw if they were unset.
        initViewModel()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and replaced by the confirmation dialog; all other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showBackDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Re-reads crypt and decrypt and reruns the same query branch as initViewModel. The existing
     * observers are reused, and no page event is logged.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        crypt = intent?.getStringExtra("crypt")
        decrypt = intent?.getBooleanExtra("decrypt", false)
        if (decrypt!!) {
            startBtn.isEnabled = false
            val type = AppSelectionManager.getInstance().getSelectedApp(this)
            if (type == AppType.WhatsApp.appName()) {
                queryVm?.queryAppData(AppType.WhatsApp)
            } else if (type == AppType.WABusiness.appName()) {
                queryVm?.queryAppData(AppType.WABusiness)
            }
        } else {
            queryVm?.queryData(this)
        }
    }

    /**
     * The USB listener is registered on every resume; in the decrypt flow the data is queried
     * again, so returning from another screen updates the counts and the size.
     */
    override fun onResume() {
        super.onResume()
        UsbConnectReceiver.getInstance().registerOnConnectStateChangeListener(usbConnectListener)
        if (decrypt!!) queryVm?.refresh()
    }
}
