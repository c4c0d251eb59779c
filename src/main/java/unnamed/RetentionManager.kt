package unnamed

import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.subs.SubscribeViewModel

/**
 * The retention offer shown after a subscribe screen was left without buying: the quarterly offer
 * plan (AppConfig.offerQuarterlyPlan) with its original price struck through and its offer price,
 * bought through the subscribe view model. Callers check AppPrefs.shouldRetain first.
 */
class RetentionManager private constructor() {

    /** The offer after a cancelled subscribe screen inside the app. */
    fun show(activity: FragmentActivity) {
        handleRetention(activity, false)
    }

    /**
     * The offer; fromWelcome is true when it follows the welcome subscribe page, so a purchase is
     * logged as a start-page purchase.
     */
    fun handleRetention(activity: FragmentActivity, fromWelcome: Boolean) {
        // Each offer gets its own view model, so a result of an earlier offer is never replayed.
        val store = ViewModelStore()
        val viewModel = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[SubscribeViewModel::class.java]
        val view = View.inflate(activity, R.layout.dialog_retention, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .setOnDismissListener { store.clear() }
            .build()

        val originView = view.findViewById<TextView>(R.id.retention_origin_price)
        originView.paintFlags = originView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        val discountView = view.findViewById<TextView>(R.id.retention_discount_price)
        viewModel.originPriceStr.observe(dialog) {
            originView.text = if (it == null) "" else it + activity.getString(R.string.per_quarter)
        }
        viewModel.discountPriceStr.observe(dialog) {
            discountView.text = if (it == null) {
                activity.getString(R.string.network_error_short)
            } else {
                it + activity.getString(R.string.per_quarter)
            }
        }
        viewModel.payResult.observe(dialog) {
            when (it) {
                0 -> dialog.dismiss()
                2 -> DialogHelper.showDisconnectGoogleDialog(activity)
            }
        }
        view.findViewById<TextView>(R.id.retention_continue).setOnClickListener {
            viewModel.subscribeRetention(activity, fromWelcome)
        }
        view.findViewById<TextView>(R.id.retention_close).setOnClickListener {
            dialog.dismiss()
        }
        viewModel.getRetentionPrice()
        dialog.show()
    }

    companion object {
        val instance = RetentionManager()
    }
}
