// Stand-in for Firebase Remote Config (FirebaseRemoteConfig, FirebaseRemoteConfigSettings and the
// Task its fetch returns), which no registry serves, under the names the app's ExperimentManager
// uses. Like a fresh install whose fetch brings no server values, it answers for every key the
// default it was given. Only the members the app calls.
package unnamed

import android.app.Activity

class FirebaseConfig private constructor() {
    private val defaults = HashMap<String, String>()
    var settings: ConfigSettings = ConfigSettings.Builder().build()
        private set

    @Synchronized
    fun setConfigSettings(settings: ConfigSettings) {
        this.settings = settings
    }

    /** Values the app falls back to for keys the server does not send. */
    @Synchronized
    fun setDefaults(defaults: Map<String, Any>) {
        this.defaults.clear()
        for ((key, value) in defaults) this.defaults[key] = value.toString()
    }

    /** Fetches and activates: the server here sends no values, so the defaults stay in force. */
    fun fetchConfig(): ReviewTask = ReviewTask(true)

    /** The active value of a key: its default, or "" for a key without one, as the SDK answers. */
    @Synchronized
    fun getString(key: String): String = defaults[key] ?: ""

    companion object {
        @get:JvmName("sharedInstance")
        private val instance by lazy { FirebaseConfig() }

        @JvmStatic
        fun getInstance(): FirebaseConfig = instance
    }
}

class ConfigSettings private constructor(val fetchIntervalSeconds: Long) {
    class Builder {
        private var fetchIntervalSeconds = 12 * 60 * 60L

        fun setFetchIntervalSeconds(seconds: Long): Builder {
            fetchIntervalSeconds = seconds
            return this
        }

        fun build() = ConfigSettings(fetchIntervalSeconds)
    }
}

/** A finished remote-config task; its listener runs on the activity's main thread, as the SDK's does. */
class ReviewTask(private val successful: Boolean) {
    fun isSuccessful(): Boolean = successful

    fun addCompleteListener(activity: Activity, listener: (ReviewTask) -> Unit): ReviewTask {
        activity.runOnUiThread {
            if (!activity.isFinishing && !activity.isDestroyed) listener(this)
        }
        return this
    }
}
