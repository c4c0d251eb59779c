/*
 * Shows the trial-success screen with the selected app's name. "Continue" starts
 * CryptManager.subscribe and acts on the step it reports: step 1 forwards a purchase success to
 * the listener, step 3 opens the pay dialog, and other steps are ignored. The pay dialog fills in
 * its price asynchronously, buys the same product id it priced, and forwards only a successful
 * purchase. Its free-trial button just closes it.
 */
package com.dalnonia.transfer.ios.fragment.trans

import android.text.TextUtils
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import unnamed.AppSelectionManager
import unnamed.CryptManager
import unnamed.PriceCallback
import unnamed.PurchaseCallback
import unnamed.SubscribeStepListener
import unnamed.TransferEventListener

class TransferTrialSuccessFragment : BaseFragment() {

    /**
     * Stays null until setOnEventListener is called, so every callback here uses a safe call.
     */
    private var eventListener: TransferEventListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_transfer_ios_trial_success, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tips
        val contentTv = view.findViewById<TextView>(R.id.tv_transfer_trial_success_content)
        val appName = AppSelectionManager.instance.getSelectedAppName(requireContext())
        contentTv.text = getString(R.string.transfer_ios_trial_success_wait_text, appName)

        val goonBtn = view.findViewById<Button>(R.id.transfer_trial_goon_btn)
        goonBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                CryptManager.instance.subscribe(requireContext(), object: SubscribeStepListener {
                    override fun onStep(step: Int) {
                        // Only steps 1 and 3 are handled, and any other value does nothing.
                        when(step) {
                            1 -> {
                                eventListener?.onPurchaseSuccess()
                            }
                            3 -> showPayDialog()
                        }
                    }
                })
            }
        })

        val exitBtn = view.findViewById<Button>(R.id.transfer_trial_exit_btn)
        exitBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                eventListener?.onExit()
            }
        })
    }

    fun setOnEventListener(onEventListener: TransferEventListener) {
        this.eventListener = onEventListener
    }


    /**
     * Closes the dialog it was built with. It is used for the button that turns down the purchase.
     */
    internal class DismissDialogClickListener(private val dialog: BaseDialog) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            dialog.dismiss()
        }
    }

    private fun showPayDialog() {
        val contentView = View.inflate(context, R.layout.dialog_pay_ios, null)
        val builder = BaseDialog.Builder(requireActivity())
        builder.setView(contentView)
        val payDialog = builder.build()

        val priceTv = contentView.findViewById<TextView>(R.id.pay_dialog_price_tv)
        CryptManager.instance.queryPrice("com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe", object: PriceCallback {
            override fun onPrice(price: String?, currency: String?) {
                // TextUtils.isEmpty is true for both null and "", so the fallback covers both.
                // price!! is reached only with a non-empty price.
                val text = if (TextUtils.isEmpty(price)) "$14.9" else price!!
                // The text is set through handler because the callback can arrive after the dialog
                // has been built and shown.
                handler.post(object : Runnable {
                    override fun run() {
                        priceTv.text = getString(R.string.pay_dialog_price, text)
                    }
                })
            }
        })

        val buyNowBtn = contentView.findViewById<Button>(R.id.pay_ios_buy_now)
        buyNowBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // It uses the same product id as the price query, so the shown price and the
                // purchased item match.
                CryptManager.instance.purchase(activity, "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
                    object : PurchaseCallback {
                        override fun onSuccess() {
                            eventListener?.onPurchaseSuccess()
                        }

                        // Cancelling and failing both leave the dialog open with nothing reported.
                        override fun onCancel() {

                        }

                        override fun onFailed(message: String?) {
                        }
                    })
            }
        })

        val freeBtn = contentView.findViewById<Button>(R.id.pay_ios_free_try)
        // The free-trial button is relabelled with the trial-screen text before the dialog is
        // shown.
        freeBtn.text = getString(R.string.transfer_ios_trial_success_no_text)
        freeBtn.setOnClickListener(DismissDialogClickListener(payDialog))
        payDialog.showDialog()
    }
}
