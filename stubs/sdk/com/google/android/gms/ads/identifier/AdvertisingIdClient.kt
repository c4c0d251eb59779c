// Stand-in for play-services-ads-identifier: this device has no advertising id, so it reports
// the all-zero id that a phone with ad personalisation turned off reports.
package com.google.android.gms.ads.identifier

import android.content.Context

object AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context) = Info("00000000-0000-0000-0000-000000000000", true)
}
