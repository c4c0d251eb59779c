package unnamed

import android.content.Context

/**
 * The vendor's pages the app links to.
 */
object AppInfoProvider {
    private const val DOMAIN = "www.vendor.example"
    private const val SITE = "https://$DOMAIN"

    fun getPolicyUrl(context: Context): String = "$SITE/privacy.html"
    fun getTermsUrl(context: Context): String = "$SITE/terms-of-use.html"
    fun getWebsite(context: Context): String = SITE
    fun getDomain(context: Context): String = DOMAIN

    /** The guide to connecting an iPhone to this phone with a USB (OTG) cable. */
    fun getGuideUrl(context: Context): String = "$SITE/guide/connect-iphone-to-android-with-otg.html"

    fun privacyUrl(context: Context) = getPolicyUrl(context)
    fun getPrivacyPolicyUrl(context: Context) = getPolicyUrl(context)
    fun agreementUrl(context: Context) = getTermsUrl(context)
    fun getTermsOfServiceUrl(context: Context) = getTermsUrl(context)
    fun getConnectGuideUrl(context: Context) = getGuideUrl(context)
}
