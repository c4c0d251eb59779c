package unnamed

/**
 * The messenger a flow works on. AppPrefs stores [value]; every other name the screens read
 * (key, appName, appKey, appType, desc, label, get()) is that same string, so a stored choice
 * compares equal whichever name the reader uses.
 */
enum class MessengerApp(val value: String) {
    WhatsApp("WhatsApp"),
    WABusiness("WhatsApp Business"),
    GBWhatsApp("GBWhatsApp");

    @get:JvmName("keyValue")
    val key: String get() = value
    val appName: String get() = value
    val appKey: String get() = value
    val appType: String get() = value
    val desc: String get() = value
    val label: String get() = value

    fun getKey(): String = value
    fun key(): String = value
    fun appName(): String = value
    fun get(): String = value
}

typealias MessengerType = MessengerApp
typealias AppType = MessengerApp
typealias BackupAppType = MessengerApp
typealias BackupAppVariant = MessengerApp
typealias RestoreSource = MessengerApp
typealias WhatsAppType = MessengerApp
