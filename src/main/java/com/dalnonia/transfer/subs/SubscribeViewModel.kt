/*
 * Loads subscription prices into LiveData for the subscribe screens and runs purchases for the
 * monthly, quarterly and retention plans, logging analytics events around each. Every public entry
 * point launches a coroutine on viewModelScope, calls the shared SubscriptionManager and writes
 * the outcome to LiveData that screens observe. getPrice fetches the monthly and quarterly prices
 * concurrently and computes the save-off value only when both come back non-null. Each purchase
 * path stores the manager's integer result in payResult and branches on it, reading and then
 * clearing the manager's last error on failure.
 */
package com.dalnonia.transfer.subs

import android.app.Activity
import android.content.Context
import android.text.SpannableStringBuilder
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.AppConfig
import unnamed.ProductConfig
import unnamed.SubscriptionManager

internal class SubscribeViewModel : ViewModel() {
    /**
     * SubscriptionManager is referenced without a constructor call, so its state, such as the last
     * error, is shared with every other caller of it.
     */
    private val manager = SubscriptionManager

    val monthlyPrettyText = MutableLiveData<SpannableStringBuilder?>()
    val quarterlyPrettyText = MutableLiveData<SpannableStringBuilder?>()
    val quarterlyPriceStr = MutableLiveData<String?>()
    val saveOff = MutableLiveData<Int?>()
    val originPriceStr = MutableLiveData<String?>()
    val discountPriceStr = MutableLiveData<String?>()
    val discountPrices = MutableLiveData<Array<String?>?>()
    val payResult = MutableLiveData<Int>()
    /**
     * True only when both the monthly and quarterly price calls returned non-null in the latest
     * getPrice run.
     */
    val priceAvailable = MutableLiveData<Boolean>()

    // The names the subscribe screens read and call.
    val monthPrice get() = monthlyPrettyText
    /**
     * These two aliases return the same LiveData object, so observing either one sees identical
     * updates.
     */
    val quarterlyPricePer get() = quarterlyPrettyText
    val quarterPricePer get() = quarterlyPrettyText
    val quarterlyTotal get() = quarterlyPriceStr
    val quarterPrice get() = quarterlyPriceStr
    val saveOffPercent get() = saveOff
    val productsLoaded get() = priceAvailable
    val productsReady get() = priceAvailable
    val purchaseState get() = payResult
    /**
     * These wrappers forward unchanged; queryProducts and purchase behave exactly like getPrice
     * and subscribe.
     */
    fun queryProducts(context: Context) = getPrice(context)
    fun purchase(context: Activity, type: Int, action: String) = subscribe(context, type, action)

    fun getPrice(context: Context) {
        viewModelScope.launch {
            // viewModelScope runs on the main dispatcher, so both async children can set .value
            // directly rather than using postValue.
            val deferred1 = async {
                manager.getMonthlyPricePrettyStr(context).also {
                    monthlyPrettyText.value = it
                }
            }
            val deferred2 = async {
                manager.getQuarterlyPrice(context).also {
                    quarterlyPrettyText.value = it
                    // The plain quarterly string is read only after getQuarterlyPrice has
                    // returned.
                    quarterlyPriceStr.value = manager.getQuarterlyPriceStr()
                }
            }

            (deferred1.await() != null && deferred2.await() != null).also {
                priceAvailable.value = it
                if (!it) {
                    saveOff.value = null
                    // Leaving early skips calculateSaveOff, so saveOff stays null whenever either
                    // price is missing.
                    return@launch
                }
            }


            saveOff.value = manager.calculateSaveOff()
        }
    }

    fun getRetentionPrice() {
        viewModelScope.launch {
            originPriceStr.value = manager.getOriginPriceStr()
            // This falls back to the original price, so discountPriceStr is null only when both
            // manager calls return null.
            discountPriceStr.value = manager.getDiscountPriceStr() ?: originPriceStr.value
            discountPrices.value = manager.getDiscountPrices()
        }
    }

    fun subscribe(context: Activity, type: Int, action: String) {
        viewModelScope.launch {
            // Only type 1 selects the quarterly plan; every other value, 0 included, buys the
            // monthly plan.
            if (type == 1) {
                subscribeQuarterly(context, action)
            } else {
                subscribeMonthly(context, action)
            }
        }
    }

    /**
     * This path matches subscribe except that it logs the PayStart and start_Pay_Success event
     * names used for the welcome page.
     */
    fun subscribeWelComePage(context: Activity, type: Int, action: String) {
        viewModelScope.launch {
            if (type == 1) {
                subscribeQuarterlyWelComePage(context, action)
            } else {
                subscribeMonthlyWelComePage(context, action)
            }
        }
    }

    // Result codes: 0 = success, 1 = failed, 3 = cancelled
    private suspend fun subscribeMonthly(activity: Activity, action: String) {
        Analytics.logEventWithValue(activity, "PayMonth_Click", action)
        // The monthly flow buys primaryPlan, while both quarterly flows buy secondaryPlan.
        val p = ProductConfig.instance.primaryPlan()
        manager.subscribe(
            activity,
            p
        ).also { r ->
            payResult.value = r
            // Result codes other than 0, 1 and 3 still reach payResult but log no outcome event.
            when (r) {
                0 -> {
                    Analytics.logEventWithValue(activity, "PayMonth_Success", action)
                    // The Pay_Success value identifies the plan: "1" for monthly, "2" for
                    // quarterly and "3" for retention, as set in the sibling methods.
                    Analytics.logEventWithValue(activity, "Pay_Success", "1")
                }

                1 -> {
                    val err = manager.getLastError().orEmpty()
                    Analytics.logEventWithValue(activity, "PayMonth_Fail", err)
                    // Clearing the error after it is logged means a later failure reports only its
                    // own message.
                    manager.setLastError(null)
                }

                3 -> {
                    Analytics.logEvent(activity, "PayMonth_Cancel")
                }
            }
        }
    }

    private suspend fun subscribeMonthlyWelComePage(activity: Activity, action: String) {
        Analytics.logEventWithValue(activity, "PayStartMonth_Click", action)
        val p = ProductConfig.instance.primaryPlan()
        manager.subscribe(
            activity,
            p
        ).also { r ->
            payResult.value = r
            when (r) {
                0 -> {
                    Analytics.logEventWithValue(activity, "PayStartMonth_Success", action)
                    Analytics.logEventWithValue(activity, "start_Pay_Success", "1")
                }

                1 -> {
                    val err = manager.getLastError().orEmpty()
                    Analytics.logEventWithValue(activity, "PayStartMonth_Fail", err)
                    manager.setLastError(null)
                }

                3 -> {
                    Analytics.logEvent(activity, "PayStartMonth_Cancel")
                }
            }
        }
    }

    private suspend fun subscribeQuarterlyWelComePage(activity: Activity, action: String) {
        Analytics.logEventWithValue(activity, "PayStartQuarter_Click", action)
        val p = ProductConfig.instance.secondaryPlan()
        manager.subscribe(
            activity,
            p
        ).also { r ->
            payResult.value = r
            when (r) {
                0 -> {
                    Analytics.logEventWithValue(activity, "PayStartQuarter_Success", action)
                    Analytics.logEventWithValue(activity, "start_Pay_Success", "2")
                }

                1 -> {
                    val err = manager.getLastError().orEmpty()
                    Analytics.logEventWithValue(activity, "PayStartQuarter_Fail", err)
                    manager.setLastError(null)
                }

                3 -> {
                    Analytics.logEvent(activity, "PayStartQuarter_Cancel")
                }
            }
        }
    }

    private suspend fun subscribeQuarterly(activity: Activity, action: String) {
        Analytics.logEventWithValue(activity, "PayQuarter_Click", action)
        val p = ProductConfig.instance.secondaryPlan()
        manager.subscribe(
            activity,
            p
        ).also { r ->
            payResult.value = r
            when (r) {
                0 -> {
                    Analytics.logEventWithValue(activity, "PayQuarter_Success", action)
                    Analytics.logEventWithValue(activity, "Pay_Success", "2")
                }

                1 -> {
                    val err = manager.getLastError().orEmpty()
                    Analytics.logEventWithValue(activity, "PayQuarter_Fail", err)
                    manager.setLastError(null)
                }

                3 -> {
                    Analytics.logEvent(activity, "PayQuarter_Cancel")
                }
            }
        }
    }

    /**
     * The retention offer buys AppConfig.offerQuarterlyPlan instead of a ProductConfig plan, and
     * logs only on success. fromStart chooses between the start_Pay_Success and Pay_Success
     * events.
     */
    private suspend fun subscribeQuarterlyRetention(activity: Activity, fromStart: Boolean) {
        Analytics.logEvent(activity, "Sub_retention_Continue_click")
        val p = AppConfig.offerQuarterlyPlan
        manager.subscribe(
            activity,
            p
        ).also { r ->
            payResult.value = r
            when (r) {
                0 -> {
                    if (fromStart) {
                        Analytics.logEventWithValue(activity, "start_Pay_Success", "3")
                    } else {
                        Analytics.logEventWithValue(activity, "Pay_Success", "3")
                    }
                }
            }
        }
    }

    /**
     * Each call launches a separate purchase coroutine; nothing here stops two purchases from
     * running at once.
     */
    fun subscribeRetention(context: Activity, fromStart: Boolean) {
        viewModelScope.launch {
            subscribeQuarterlyRetention(context, fromStart)
        }
    }
}
