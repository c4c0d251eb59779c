package unnamed

import android.app.Activity

/**
 * Asks the vendor's version API for the latest version of the app and compares it with the
 * installed one.
 */
object VersionApi {
    private const val PATH = "api/v1/app/version"

    suspend fun requestLatestVersion(activity: Activity, callback: VersionCallback) {
        val current = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "2.7.6"
        ApiClient.instance.setBaseUrl(AppConfig.apiBaseUrl, false)
        val params = mutableMapOf<String, Any?>(
            "product_id" to 3293,
            "version" to current,
            "system" to "Android"
        )
        val response = ApiClient.instance.postForm<VersionResponse?>(PATH, params)
        val latest = if (response != null && (response.code == 200 || response.status == 200)) response.data?.version else null
        callback.onResult(if (latest.isNullOrEmpty()) -1 else newerAt(latest, current))
    }

    /**
     * Compares dotted versions part by part ("2.10.0" is newer than "2.9.3"): the index of the
     * first part where [latest] is higher, or -1 when it is equal or older.
     */
    private fun newerAt(latest: String, current: String): Int {
        val l = latest.trim().split(".").map { it.toIntOrNull() ?: 0 }
        val c = current.trim().split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(l.size, c.size)) {
            val a = l.getOrElse(i) { 0 }
            val b = c.getOrElse(i) { 0 }
            if (a != b) return if (a > b) i else -1
        }
        return -1
    }

    class VersionResponse {
        var code: Int? = null
        var status: Int? = null
        var data: VersionInfo? = null
    }

    class VersionInfo {
        var version: String? = null
    }
}
