package unnamed

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Storage and nearby-device permissions. From Android 11 on, storage access is the folder tree of
 * Android/media that the user granted through the system picker; before that it is the storage
 * permission.
 */
object PermissionChecker {
    /** The request code of the storage and the Wi-Fi Direct permission requests. */
    const val REQUEST_STORAGE = 565
    private const val PREFS = "sp_tree_uri"
    private val storagePermissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    val instance: PermissionChecker get() = this

    /** Keeps the granted tree, so it stays readable after a restart. */
    fun saveUriPermission(activity: Activity, uri: Uri?) {
        if (uri == null) return
        activity.contentResolver.takePersistableUriPermission(
            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )
        activity.getSharedPreferences(PREFS, 0).edit().putString("tree_uri", uri.toString()).apply()
    }

    /** The granted tree of Android/media, or null while there is none. */
    fun getTreeUri(context: Context): String? {
        val saved = context.getSharedPreferences(PREFS, 0).getString("tree_uri", null) ?: return null
        val held = context.contentResolver.persistedUriPermissions.any { it.uri.toString() == saved && it.isReadPermission }
        return if (held) saved else null
    }

    fun readTreeUri(context: Context) = getTreeUri(context)
    fun getSavedTreeUri(context: Context) = getTreeUri(context)

    /** Whether the app may read the messengers' folders. */
    fun isGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getTreeUri(context) != null else hasLegacyPermission(context)

    fun isAuthorized(context: Context) = isGranted(context)
    fun isStorageAuthorized(context: Context) = isGranted(context)
    fun hasPermission(context: Context) = isGranted(context)
    fun checkPermission(context: Context) = isGranted(context)
    fun hasManageStoragePermission(context: Context?) = context != null && isGranted(context)

    /** Whether the storage permission itself is held. */
    fun hasLegacyPermission(context: Context?): Boolean = context != null && storagePermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun hasStoragePermission(context: Context?) = context != null && isGranted(context)

    fun requestPermissions(activity: Activity?) {
        if (activity != null) ActivityCompat.requestPermissions(activity, storagePermissions, REQUEST_STORAGE)
    }

    fun requestPermission(activity: Activity?) = requestPermissions(activity)
    fun requestStoragePermission(activity: Activity?) = requestPermissions(activity)

    /** True when access is there; otherwise asks for it and returns false. */
    fun checkOrRequestStoragePermission(activity: Activity): Boolean {
        if (isGranted(activity)) return true
        requestPermissions(activity)
        return false
    }

    /**
     * Android 13 and later ask for nearby Wi-Fi devices to find phones; earlier versions for
     * location. An activity without it asks the user (answered under [REQUEST_STORAGE]).
     */
    fun hasNearbyDevicesPermission(context: Context) = grantedOrAsk(context, Manifest.permission.NEARBY_WIFI_DEVICES)

    fun hasLocationPermission(context: Context) = grantedOrAsk(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /** The permissions Wi-Fi Direct discovery needs on this Android version. */
    fun hasPermissions(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 33) hasNearbyDevicesPermission(context) else hasLocationPermission(context)

    private fun grantedOrAsk(context: Context, permission: String): Boolean {
        if (granted(context, permission)) return true
        if (context is Activity) ActivityCompat.requestPermissions(context, arrayOf(permission), REQUEST_STORAGE)
        return false
    }

    private fun granted(context: Context, permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
