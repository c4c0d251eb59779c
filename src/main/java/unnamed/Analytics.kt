/*
 * Forwards app analytics events to AnalyticsSender and AppsFlyerTracker, and skips every send
 * while AppConfig2.isDebug is true. Each public method returns at once and runs its send in a
 * fresh CoroutineScope on Dispatchers.Default, so callers never wait on delivery. Platform-based
 * events first pass through resolveFunctionName, which builds a prefix from the app choices stored
 * in AppPrefs. They then pass through sendWithBundle, which attaches the same device and
 * subscription fields to each event it sends.
 */
package unnamed

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.dalnonia.transfer.iosandroid.model.RestoreApp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Analytics {
    // Android major version reported as "System"; any level not listed reports 14
    val sdkVersionCode = when (Build.VERSION.SDK_INT) {
        Build.VERSION_CODES.LOLLIPOP,
        Build.VERSION_CODES.LOLLIPOP_MR1 -> 5

        Build.VERSION_CODES.M -> 6

        Build.VERSION_CODES.N,
        Build.VERSION_CODES.N_MR1 -> 7

        Build.VERSION_CODES.O,
        Build.VERSION_CODES.O_MR1 -> 8

        Build.VERSION_CODES.P -> 9

        Build.VERSION_CODES.Q -> 10

        Build.VERSION_CODES.R -> 11

        Build.VERSION_CODES.S,
        Build.VERSION_CODES.S_V2 -> 12

        Build.VERSION_CODES.TIRAMISU -> 13

        else -> 14
    }

    /**
     * The cart, purchase and start calls go straight to their senders, so their events carry none
     * of the common fields that sendWithBundle adds.
     */
    fun addCart(context: Context, pn: String?, name: String?) {
        if (AppConfig2.isDebug) {
            return
        }
        // A new scope is made for each call and is not tied to any lifecycle, so the captured
        // context stays referenced until the coroutine finishes.
        CoroutineScope(Dispatchers.Default).launch {
            AnalyticsSender.addToCart(context, pn, name)
        }
    }

    /**
     * The resolved prefix is joined directly to event with no separator. For example, an
     * Android-platform call with event "_done" and no matching stored apps yields "WA_WA_" +
     * Platform.Android.value + "_done".
     */
    fun logFunctionEvent(context: Context?, function: Platform, event: String, value: String) {
        if (!AppConfig2.isDebug) {
            CoroutineScope(Dispatchers.Default).launch {
                val functionName = resolveFunctionName(context, function.value)
                sendWithBundle(context, functionName + event, value)
            }
        } else {
            resolveFunctionName(context, function.value)
        }
    }

    fun logEvent(context: Context?, platform: Platform, event: String, value: String) =
        logFunctionEvent(context, platform, event, value)

    /**
     * Logs only when context, platform, name and suffix are all non-null, and drops the event
     * silently otherwise. A null value is sent as an empty string.
     */
    fun logSuffixedEvent(
        context: Context?,
        platform: Platform?,
        name: String?,
        suffix: String?,
        value: String?
    ) {
        if (context != null && platform != null) {
            if (name != null) {
                if (suffix != null) {
                    logFunctionEvent(context, platform, "${name}_${suffix}", value ?: "")
                }
            }
        }
    }

    /**
     * The event name is sent unchanged, with no prefix resolution and an empty value.
     */
    fun logEvent(
        context: Context?,
        event: String,
    ) {
        if (!AppConfig2.isDebug) {
            CoroutineScope(Dispatchers.Default).launch {
                sendWithBundle(context, event, "")
            }
        }
    }

    fun logEventWithValue(
        context: Context?,
        event: String,
        value: String,
    ) {
        if (!AppConfig2.isDebug) {
            CoroutineScope(Dispatchers.Default).launch {
                sendWithBundle(context, event, value)
            }
        }
    }

    fun logAppsFlyerEvent(context: Context, event: String) {
        if (!AppConfig2.isDebug) {
            CoroutineScope(Dispatchers.Default).launch {
                AppsFlyerTracker.logEvent(context, event)
            }
        }
    }

    /**
     * This runs on the caller's thread; the logging methods call it from inside their coroutines.
     * Every field is stored as a string, so subscribe_type is either "1" or "0".
     */
    fun sendWithBundle(context: Context?, name: String?, value: String?) {
        val bundle = Bundle()
        bundle.putString("version_name", "2.7.6")
        bundle.putString("login_state", Locale.getDefault().country)
        bundle.putString(
            "subscribe_type",
            (if (SubRepository.isSubscribed) 1 else 0).toString()
        )
        bundle.putString("System", sdkVersionCode.toString())
        bundle.putString("Brand", Build.BRAND)
        bundle.putString("Model", Build.MODEL)
        // This key carries the value of SubRepository.maxRetries.
        bundle.putString("ABLabel", SubRepository.maxRetries.toString())
        AnalyticsSender.logEventWithBundle(context, name, value, bundle)

    }

    /**
     * Unrecognised function strings pass through unchanged. Within each branch, a stored value
     * that matches no listed option falls back to "WA".
     */
    fun resolveFunctionName(context: Context?, function: String): String {
        return when (function) {
            Platform.iOS.value -> {
                when (AppPrefs.getLazyInstance().getTransferApp(context)) {
                    MessengerApp.WhatsApp.value -> "WA"
                    MessengerApp.WABusiness.value -> "WAB"
                    MessengerApp.GBWhatsApp.value -> "GB"
                    else -> "WA"
                } + "_" + Platform.iOS.value
            }

            // Sender and receiver each contribute a code. For example, a WABusiness sender with an
            // unmatched receiver gives "WAB_WA_" followed by Platform.Android.value.
            Platform.Android.value -> {
                when (AppPrefs.getLazyInstance().getSendApp(context)) {
                    MessengerType.WhatsApp.value -> "WA"
                    MessengerType.WABusiness.value -> "WAB"
                    MessengerType.GBWhatsApp.value -> "GB"
                    else -> "WA"
                } + "_" + when (AppPrefs.getLazyInstance().getReceiveApp(context)) {
                    RestoreSource.WhatsApp.value -> "WA"
                    RestoreSource.WABusiness.value -> "WAB"
                    RestoreSource.GBWhatsApp.value -> "GB"
                    else -> "WA"
                } + "_" + Platform.Android.value
            }

            // Only two options are checked here, so this branch never produces the "GB" code.
            Platform.iOSA.value -> {
                when (AppPrefs.getLazyInstance().getRestoreApp(context)) {
                    RestoreApp.WhatsApp.value -> "WA"
                    RestoreApp.WABusiness.value -> "WAB"
                    else -> "WA"
                } + "_" + Platform.iOSA.value
            }

            // Unlike the other branches, the platform value comes first, then the app code, and
            // the literal "_iOS" always ends the name.
            Platform.Merge.value -> {
                (Platform.Merge.value + "_" + when (AppPrefs.getLazyInstance().getMergeApp(context)) {
                    BackupAppType.WhatsApp.value -> "WA"
                    BackupAppType.WABusiness.value -> "WAB"
                    BackupAppType.GBWhatsApp.value -> "GB"
                    else -> "WA"
                } + "_iOS")
            }

            else -> {
                function
            }
        }
    }

    fun purchase(
        context: Context,
        pn: String?,
        transactionId: String?,
    ) {
        if (AppConfig2.isDebug) {
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            AnalyticsSender.purchase(context, pn, transactionId)
        }
    }

    fun removeCart(context: Context, pn: String?, name: String?) {
        if (AppConfig2.isDebug) {
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            AnalyticsSender.removeFromCart(context, pn, name)
        }
    }

    /**
     * Both calls receive the application context rather than the passed one. Initialization
     * finishes before AppsFlyerTracker.start, because both run in order inside one coroutine.
     */
    fun start(context: Context) {
        if (AppConfig2.isDebug) {
            return
        }
        CoroutineScope(Dispatchers.Default).launch {
            AnalyticsInitializer.init(context.applicationContext, null)
            AppsFlyerTracker.start(context.applicationContext, false)
        }
    }
}
