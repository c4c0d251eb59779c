/*
 * Maps a Wi-Fi Direct peer status code to a string resource and resolves it to localized text
 * through the given context.
 */
package unnamed

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import com.dalnonia.transfer.R

object DeviceStatusText {
    fun getStatusText(context: Context, status: Int): String {
        // Unknown status codes fall back to the INVITED text, the same text INVITED itself gets.
        val id = when (status) {
            WifiP2pDevice.CONNECTED -> R.string.device_status_CONNECTED
            WifiP2pDevice.INVITED -> R.string.device_status_INVITED
            WifiP2pDevice.FAILED -> R.string.device_status_FAILED
            WifiP2pDevice.AVAILABLE -> R.string.device_status_AVAILABLE
            WifiP2pDevice.UNAVAILABLE -> R.string.device_status_UNAVAILABLE
            else -> R.string.device_status_INVITED
        }
        return context.getString(id)
    }
}
