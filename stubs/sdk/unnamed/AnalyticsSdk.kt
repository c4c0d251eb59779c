// Stand-in for the analytics SDKs the app reports to (Firebase Analytics and the AppsFlyer SDK),
// which no registry serves, under the names the app's Analytics object calls. Every event is kept
// in memory (AnalyticsSender.events / AppsFlyerTracker.events, for tests) and written to logcat.
package unnamed

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.Collections
import java.util.Random

/** One recorded event: its name and its parameters. */
data class RecordedEvent(val name: String, val params: Map<String, String?>)

object AnalyticsSender {
    private const val TAG = "AnalyticsSender"
    val events: MutableList<RecordedEvent> = Collections.synchronizedList(ArrayList())

    fun addToCart(context: Context, price: String?, currency: String?) =
        record("add_to_cart", mapOf("value" to price, "currency" to currency))

    fun removeFromCart(context: Context, price: String?, currency: String?) =
        record("remove_from_cart", mapOf("value" to price, "currency" to currency))

    fun purchase(context: Context, price: String?, currency: String?) =
        record("purchase", mapOf("value" to price, "currency" to currency))

    /** An event named [name] carrying [value] under "value" and every string of [bundle]. */
    fun logEventWithBundle(context: Context?, name: String?, value: String?, bundle: Bundle) {
        val params = LinkedHashMap<String, String?>()
        params["value"] = value
        for (key in bundle.keySet()) params[key] = bundle.getString(key)
        record(name ?: "", params)
    }

    private fun record(name: String, params: Map<String, String?>) {
        events += RecordedEvent(name, params)
        Log.i(TAG, "$name $params")
    }
}

object AppsFlyerTracker {
    private const val TAG = "AppsFlyerTracker"
    private const val PREFS = "appsflyer_standin"
    val events: MutableList<RecordedEvent> = Collections.synchronizedList(ArrayList())
    @Volatile
    var isStarted = false
        private set

    fun start(context: Context, debug: Boolean) {
        isStarted = true
        Log.i(TAG, "start id=${getAppsFlyerId(context)} debug=$debug")
    }

    fun logEvent(context: Context, event: String) {
        events += RecordedEvent(event, emptyMap())
        Log.i(TAG, event)
    }

    /** The install's id, made once as the SDK makes it (install time and a random number). */
    @Synchronized
    fun getAppsFlyerId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString("uid", null)?.let { return it }
        val id = "${System.currentTimeMillis()}-${Math.abs(Random().nextLong())}"
        prefs.edit().putString("uid", id).apply()
        return id
    }
}

object AnalyticsInitializer {
    @Volatile
    var isInitialized = false
        private set

    fun init(context: Context, options: Any?) {
        isInitialized = true
        Log.i("AnalyticsInitializer", "initialized")
    }
}
