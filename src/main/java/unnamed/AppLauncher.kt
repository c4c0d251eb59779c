package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.dalnonia.transfer.main.WebPolicyActivity

/**
 * Opens pages, other apps and the store. Web pages open inside the app, in WebPolicyActivity,
 * under the title given.
 */
object AppLauncher {
    fun openWebPage(context: Context, url: String, title: String) {
        val intent = Intent(context, WebPolicyActivity::class.java)
            .putExtra("url", url)
            .putExtra("title", title)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openWeb(context: Context, url: String, title: String) = openWebPage(context, url, title)
    fun openUrl(context: Context, url: String, title: String) = openWebPage(context, url, title)
    fun launchBrowser(context: Context, url: String, title: String) = openWebPage(context, url, title)
    fun openVideoPage(context: Context, url: String, title: String) = openWebPage(context, url, title)
    fun openHelpPage(context: Context, url: String, title: String) = openWebPage(context, url, title)
    fun openConnectGuide(context: Context, url: String, title: String) = openWebPage(context, url, title)

    /** Starts the installed app [packageName]; false when it is not installed. */
    fun launchApp(context: Context, packageName: String): Boolean {
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    fun launchPackage(context: Context, packageName: String) = launchApp(context, packageName)

    /** Opens this app's page in the store, or on the store's web site when no store app is there. */
    fun launchStore(activity: Activity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }

    fun launch(activity: Activity) = launchStore(activity)
}
