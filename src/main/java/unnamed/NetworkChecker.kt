package unnamed

import android.content.Context
import android.net.ConnectivityManager

object NetworkChecker {
    /** Whether the phone has a network that reaches the internet. */
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
