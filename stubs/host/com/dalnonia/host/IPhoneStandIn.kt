// Stand-in for the iPhone on the USB cable. The iPhone is a folder named by the system property
// transfer.iphone; it is attached (on the USB bus and to the native USB layer) only when that
// folder holds device.properties:
//
//   device.properties    udid=<the iPhone's UDID>
//                        version=<iOS version, e.g. 16.4.1>
//                        name=<product name the USB device reports, default iPhone>
//                        backupPassword=<password of its encrypted backups; empty or absent: none>
//                        findMyIPhone=<true while Find My iPhone is on: restores are refused>
//   <domain>/...         the data of each app container, one folder per backup domain, e.g.
//                        AppDomain-net.whatsapp.WhatsApp/             the messenger is installed
//                        AppDomainGroup-group.net.whatsapp.WhatsApp.shared/
//                            ChatStorage.sqlite                       the chats (schema in
//                                                                      ChatDatabases)
//                            Message/Media/<chat jid>/<file>          their media
//                            Library/Preferences/group.net.whatsapp.WhatsApp.shared.plist
//                                                                      holds OwnJabberID, the
//                                                                      account's <number>@s.whatsapp.net
//                        (WhatsApp Business: net.whatsapp.WhatsAppSMB), HomeDomain/...
//
// attach() and detach() put the iPhone on and off Robolectric's USB bus the way its USB manager
// shadow allows (ShadowUsbManager.addOrUpdateUsbDevice / removeUsbDevice) and send the system's
// attach / detach broadcasts. For tests and the start command, prepare() writes such a folder
// with the messenger's chats and plugIn() prepares one and attaches it with the USB permission
// granted.
package com.dalnonia.host

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.io.File
import java.lang.reflect.Proxy
import java.util.Properties
import org.robolectric.Shadows.shadowOf

object IPhoneStandIn {
    const val FOLDER_PROPERTY = "transfer.iphone"
    const val APPLE_VENDOR_ID = 0x05AC
    private const val IPHONE_PRODUCT_ID = 0x12A8
    const val TEST_UDID = "00008030-001A2B3C4D5E6F70"
    const val TEST_PHONE = "15551230000"

    /** The native USB layer's state: its work folder, and whether the iPhone was added to it. */
    @Volatile
    var usbWorkDir: String? = null

    @Volatile
    var added = false

    /** Progress of the restore in course, 0 to 100. */
    @Volatile
    var restoreProgress = 0.0

    fun reset() {
        usbWorkDir = null
        added = false
        restoreProgress = 0.0
    }

    /** The iPhone's folder, or null when no iPhone is there. */
    fun folder(): File? {
        val path = System.getProperty(FOLDER_PROPERTY) ?: return null
        val dir = File(path)
        return if (File(dir, "device.properties").isFile) dir else null
    }

    /** The iPhone's folder while it is added to the native USB layer. */
    fun connected(): File? = if (added) folder() else null

    fun properties(): Properties {
        val props = Properties()
        folder()?.let { dir -> File(dir, "device.properties").inputStream().use { props.load(it) } }
        return props
    }

    fun udid(): String? = properties().getProperty("udid")?.trim()?.takeIf { it.isNotEmpty() }

    fun version(): String? = properties().getProperty("version")?.trim()?.takeIf { it.isNotEmpty() }

    fun productName(): String = properties().getProperty("name")?.trim()?.takeIf { it.isNotEmpty() } ?: "iPhone"

    fun backupPassword(): String = properties().getProperty("backupPassword")?.trim() ?: ""

    fun findMyIPhoneOn(): Boolean = properties().getProperty("findMyIPhone")?.trim() == "true"

    @Synchronized
    fun setBackupPassword(password: String) {
        val dir = folder() ?: return
        val props = properties()
        props.setProperty("backupPassword", password)
        File(dir, "device.properties").outputStream().use { props.store(it, null) }
    }

    /** The messenger of backup mode 0 (WhatsApp) or 1 (WhatsApp Business). */
    fun bundle(mode: Int) = if (mode == 1) "net.whatsapp.WhatsAppSMB" else "net.whatsapp.WhatsApp"

    fun appDomain(mode: Int) = "AppDomain-" + bundle(mode)

    fun groupDomain(mode: Int) = "AppDomainGroup-group." + bundle(mode) + ".shared"

    fun isInstalled(dir: File, mode: Int) = File(dir, appDomain(mode)).isDirectory

    /** The messenger's domains that hold data on the iPhone. */
    fun appDomains(dir: File, mode: Int): List<String> =
        listOf(appDomain(mode), groupDomain(mode)).filter { File(dir, it).isDirectory }

    /**
     * Puts the iPhone on the USB bus and sends the attach broadcast. With [granted] the app already
     * holds the USB permission for it, as after the user allowed it once.
     */
    fun attach(context: Context, granted: Boolean = true): UsbDevice {
        val udid = udid() ?: throw IllegalStateException("no iPhone folder in $FOLDER_PROPERTY")
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", APPLE_VENDOR_ID, IPHONE_PRODUCT_ID, 0, 0, 0,
            "Apple Inc.", productName(), "1.0", arrayOf(), udid,
            false, false, false, false, false
        ).build(serialReader(udid))
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        return device
    }

    /** The device's serial number source, which UsbDevice requires: it answers the UDID. */
    private fun serialReader(udid: String): IUsbSerialReader =
        Proxy.newProxyInstance(IUsbSerialReader::class.java.classLoader, arrayOf(IUsbSerialReader::class.java)) { _, method, _ ->
            if (method.name == "getSerial") udid else null
        } as IUsbSerialReader

    /** Takes the iPhone off the USB bus and sends the detach broadcast. */
    fun detach(context: Context, device: UsbDevice) {
        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(usbManager).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /**
     * Makes [dir] (emptied first) the iPhone of the setting transfer.iphone: iOS [version], backup
     * password [backupPassword] (empty: none), and the messenger of each of [modes] (0 WhatsApp,
     * 1 WhatsApp Business) installed with account [phone] and [chats] chats, each of a text from
     * the contact, a photo from the contact (its file under Message/Media/<jid>/) and a reply.
     */
    fun prepare(
        dir: File,
        udid: String = TEST_UDID,
        version: String = "16.4.1",
        backupPassword: String = "",
        phone: String = TEST_PHONE,
        modes: List<Int> = listOf(0),
        chats: Int = 2
    ): File {
        dir.deleteRecursively()
        dir.mkdirs()
        val props = Properties()
        props.setProperty("udid", udid)
        props.setProperty("version", version)
        props.setProperty("backupPassword", backupPassword)
        File(dir, "device.properties").outputStream().use { props.store(it, null) }
        for (mode in modes) {
            val bundle = bundle(mode)
            val app = File(File(dir, appDomain(mode)), "Library/Preferences/$bundle.plist")
            app.parentFile?.mkdirs()
            app.writeText(plist("BundleIdentifier", bundle))
            val group = File(dir, groupDomain(mode))
            File(group, "Library/Preferences/group.$bundle.shared.plist").apply { parentFile?.mkdirs() }
                .writeText(plist("OwnJabberID", "$phone@s.whatsapp.net"))
            val db = ChatDatabases.createChatStorage(File(group, "ChatStorage.sqlite"))
            for (i in 1..chats) {
                val jid = "1555000%04d@s.whatsapp.net".format(i)
                val session = db.insert("ZWACHATSESSION", null, ContentValues().apply { put("ZCONTACTJID", jid) })
                val photo = File(group, "Message/Media/$jid/IMG-$i.jpg")
                photo.parentFile?.mkdirs()
                photo.writeBytes(ByteArray(2048 * i) { (it * 31 + i).toByte() })
                val date = ChatDatabases.toIosDate(1_700_000_000_000L + i * 3_600_000L)
                for ((n, type) in listOf(0, 1, 0).withIndex()) {
                    val message = db.insert("ZWAMESSAGE", null, ContentValues().apply {
                        put("ZCHATSESSION", session)
                        put("ZISFROMME", if (n == 2) 1 else 0)
                        put("ZMESSAGETYPE", type)
                        put("ZMESSAGEDATE", date + n * 60)
                        put("ZTEXT", if (type == 0) "message ${n + 1} of chat $i" else null)
                    })
                    if (type == 1) {
                        val media = db.insert("ZWAMEDIAITEM", null, ContentValues().apply {
                            put("ZMESSAGE", message)
                            put("ZMEDIALOCALPATH", "Media/$jid/${photo.name}")
                            put("ZFILESIZE", photo.length())
                        })
                        db.update("ZWAMESSAGE", ContentValues().apply { put("ZMEDIAITEM", media) }, "Z_PK = ?", arrayOf(message.toString()))
                    }
                }
            }
            db.close()
        }
        System.setProperty(FOLDER_PROPERTY, dir.absolutePath)
        return dir
    }

    /** [prepare]s an iPhone in [dir] and attaches it with the USB permission granted. */
    fun plugIn(context: Context, dir: File, version: String = "16.4.1", backupPassword: String = "", modes: List<Int> = listOf(0)): UsbDevice {
        prepare(dir, version = version, backupPassword = backupPassword, modes = modes)
        return attach(context, granted = true)
    }

    private fun plist(key: String, value: String) =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>" +
            "<key>$key</key><string>$value</string></dict></plist>\n"
}
