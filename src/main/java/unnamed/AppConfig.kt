/*
 * Central read-only configuration holding the subscription products used for billing and fixed
 * storage paths, both for WhatsApp-family data on the device and for the app's own working
 * folders. Every value is computed once, when the object is first accessed, so paths derived from
 * the application instance reflect its state at that moment and are never refreshed.
 */
package unnamed

import android.os.Environment
import com.dalnonia.transfer.ICareFoneApp
import java.util.Locale

object AppConfig {
    /**
     * Returns the object itself, so Java-style callers and direct access reach the same single
     * instance.
     */
    fun getInstance() = this

    /** Indonesian users get the key form without picture recognition. */
    fun isIdHub(): Boolean = Locale.getDefault().language in setOf("in", "id")

    /**
     * The standalone monthly and quarterly products each use their own product id, which also
     * serves as the Google plan id.
     */
    val monthlyPlan = OrderGoods(
        productId = "p1m",
        basePlanId = "p1m-1",
        offerId = "",
        googlePlanId = "p1m",
        usdPrice =  "$14.99"
    )
    val quarterlyPlan = OrderGoods(
        productId = "p1q",
        basePlanId = "p1q-1",
        offerId = "",
        googlePlanId = "p1q",
        usdPrice =  "$28.99"
    )
    /**
     * The Sub, yearly and offer plans all share one subscription product and are told apart only
     * by base plan id.
     */
    val monthlyPlanSub = OrderGoods(
        productId = "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
        basePlanId = "p1m",
        offerId = "",
        googlePlanId = "p1m",
        usdPrice =  "$14.99"
    )
    val quarterlyPlanSub = OrderGoods(
        productId = "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
        basePlanId = "p1q",
        offerId = "",
        googlePlanId = "p1q",
        usdPrice =  "$28.99"
    )
    val yearlyPlan = OrderGoods(
        productId = "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
        basePlanId = "p1y",
        offerId = "",
        googlePlanId = "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
        usdPrice =  "$14.99"
    )
    /**
     * The promotional plans share their own product with month and quarter base plans; the
     * quarterly one carries a Google plan id distinct from its product id.
     */
    val promoMonthlyPlan = OrderGoods(
        productId = "com_0325_sub",
        basePlanId = "0325-month",
        offerId = "",
        googlePlanId = "com_0325_sub",
        usdPrice =  "$16.99"
    )
    val promoQuarterlyPlan = OrderGoods(
        productId = "com_0325_sub",
        basePlanId = "0325-quarter",
        offerId = "",
        googlePlanId = "sku_0325_quarter",
        usdPrice =  "$29.99"
    )
    /**
     * This is the only plan here with a non-empty offer id, layered on the p2q base plan.
     */
    val offerQuarterlyPlan = OrderGoods(
        productId = "com_dalnonia_transfer_purchase_2021_0531_billing_goods_id_subscribe",
        basePlanId = "p2q",
        offerId = "offer-quarter-20241031",
        googlePlanId = "p2q",
        usdPrice =  "29.9$"
    )

    //api config
    val apiBaseUrl: String = if (AppConfig2.TEST) {
            "https://test-api.vendor.example/"
        } else {
            "https://api.vendor.example/"
        }

    //file
    val externalStorageRoot: String = Environment.getExternalStorageDirectory().absolutePath
    /**
     * Null when the application instance or its external files directory is unavailable at first
     * access; every app-local path below is built from this value.
     */
    val appFilesDir: String? = ICareFoneApp.getInstance()?.getExternalFilesDir(null)?.absolutePath
    val logDir: String = "${appFilesDir}/LOG/"
    val logFile: String = "${logDir}/log2.txt"

    /**
     * Legacy locations at the external storage root; each app root has Databases and Media
     * subfolders.
     */
    val whatsAppRoot: String = "$externalStorageRoot/WhatsApp"
    val whatsAppDatabasesDir: String = "$whatsAppRoot/Databases"
    val whatsAppMediaDir: String = "$whatsAppRoot/Media"

    val waBusinessRoot: String = "$externalStorageRoot/WhatsApp Business"
    val waBusinessDatabasesDir: String = "$waBusinessRoot/Databases"
    val waBusinessMediaDir: String = "$waBusinessRoot/Media"

    val gbWhatsAppRoot: String = "$externalStorageRoot/GBWhatsApp"
    val gbWhatsAppDatabasesDir: String = "$gbWhatsAppRoot/Databases"
    val gbWhatsAppMediaDir: String = "$gbWhatsAppRoot/Media"

    /**
     * The same layout repeated under the per-package Android/media directories.
     */
    val whatsAppMediaRoot:String = "$externalStorageRoot/Android/media/com.whatsapp/WhatsApp"
    val whatsAppMediaDatabasesDir: String = "$whatsAppMediaRoot/Databases"
    val whatsAppMediaMediaDir: String = "$whatsAppMediaRoot/Media"

    val waBusinessMediaRoot:String = "$externalStorageRoot/Android/media/com.whatsapp.w4b/WhatsApp Business"
    val waBusinessMediaDatabasesDir: String = "$waBusinessMediaRoot/Databases"
    val waBusinessMediaMediaDir: String = "$waBusinessMediaRoot/Media"

    val gbMediaRoot:String = "$externalStorageRoot/Android/media/com.gbwhatsapp/GBWhatsApp"
    val gbMediaDatabasesDir: String = "$gbMediaRoot/Databases"
    val gbMediaMediaDir:String = "$gbMediaRoot/Media"

    /**
     * The GBWhatsApp package directory holding a folder named WhatsApp rather than GBWhatsApp.
     */
    val gbMediaWhatsAppRoot:String = "$externalStorageRoot/Android/media/com.gbwhatsapp/WhatsApp"
    val gbMediaWhatsAppDatabasesDir: String = "$gbMediaWhatsAppRoot/Databases"
    val gbMediaWhatsAppMediaDir:String = "$gbMediaWhatsAppRoot/Media"

    val rDir: String = "${appFilesDir}/R/"

    /**
     * Uses the first entry of the application's external media directories.
     */
    val cacheDir:String = "${ICareFoneApp.getInstance()?.externalMediaDirs?.get(0)?.absolutePath}/cache"

    /**
     * Per-app iOS working folders follow appFilesDir/<WA|WAB|GB>/ios/<key|db|usb|temp>/.
     */
    val waIosKeyDir: String = "${appFilesDir}/WA/ios/key/"
    val waBusinessIosKeyDir: String = "${appFilesDir}/WAB/ios/key/"
    val gbIosKeyDir: String = "${appFilesDir}/GB/ios/key/"
    val waIosDbDir: String = "${appFilesDir}/WA/ios/db/"
    val waBusinessIosDbDir: String = "${appFilesDir}/WAB/ios/db/"
    val gbIosDbDir: String = "${appFilesDir}/GB/ios/db/"
    val waIosUsbDir: String = "${appFilesDir}/WA/ios/usb/"
    val waBusinessIosUsbDir: String = "${appFilesDir}/WAB/ios/usb/"
    val gbIosUsbDir: String = "${appFilesDir}/GB/ios/usb/"
    /**
     * These out folders and usbInitDir lack the trailing slash their sibling paths have, so a
     * separator must be added before appending a file name.
     */
    val waIosUsbOutDir: String = "${appFilesDir}/WA/ios/usb/out"
    val waBusinessIosUsbOutDir: String = "${appFilesDir}/WAB/ios/usb/out"
    val gbIosUsbOutDir: String = "${appFilesDir}/GB/ios/usb/out"
    val waIosTempDir: String = "${appFilesDir}/WA/ios/temp/"
    val waBusinessIosTempDir: String = "${appFilesDir}/WAB/ios/temp/"
    val gbIosTempDir: String = "${appFilesDir}/GB/ios/temp/"
    val usbInitDir: String = "${appFilesDir}/usb/init"


    /**
     * The shared iOS and merge work folders sit directly under appFilesDir rather than per app.
     */
    val iosRemoveDir: String = "${appFilesDir}/ios/remove/"
    val iosBackupDir: String = "${appFilesDir}/ios/backup/"
    val iosAndroidDbDir: String = "${appFilesDir}/ios/android/db/"
    val iosAndroidResourceDir: String = "${appFilesDir}/ios/android/resource/"
    val iosAndroidBackupDir: String = "${appFilesDir}/ios/android/backup/"
    val iosKeyWhatsAppDir: String = "${appFilesDir}/ios/key/whatsapp/"
    val iosKeyWaBusinessDir: String = "${appFilesDir}/ios/key/wabusiness/"

    val mergeRemoveDir: String = "${appFilesDir}/merge/remove/"
    val mergeBackupDir: String = "${appFilesDir}/merge/backup/"
}
