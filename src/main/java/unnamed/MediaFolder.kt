package unnamed

/**
 * A messenger's media sub-folder. Every name the code reads (value, folderName, key, path) is the
 * folder's name, which is also the part of a stored file path that tells the media type.
 */
enum class MediaFolder(val value: String) {
    WHATSAPP_GIF("WhatsApp Animated Gifs"),
    WHATSAPP_AUDIO("WhatsApp Audio"),
    WHATSAPP_DOCUMENT("WhatsApp Documents"),
    WHATSAPP_IMAGES("WhatsApp Images"),
    WHATSAPP_STICKER("WhatsApp Stickers"),
    WHATSAPP_VIDEO("WhatsApp Video"),
    WHATSAPP_NOTES("WhatsApp Voice Notes"),
    WABUSINESS_GIF("WhatsApp Business Animated Gifs"),
    WABUSINESS_AUDIO("WhatsApp Business Audio"),
    WABUSINESS_DOCUMENT("WhatsApp Business Documents"),
    WABUSINESS_IMAGES("WhatsApp Business Images"),
    WABUSINESS_STICKER("WhatsApp Business Stickers"),
    WABUSINESS_VIDEO("WhatsApp Business Video"),
    WABUSINESS_NOTES("WhatsApp Business Voice Notes"),
    GBWHATSAPP_GIF("GBWhatsApp Animated Gifs"),
    GBWHATSAPP_AUDIO("GBWhatsApp Audio"),
    GBWHATSAPP_DOCUMENT("GBWhatsApp Documents"),
    GBWHATSAPP_IMAGES("GBWhatsApp Images"),
    GBWHATSAPP_STICKER("GBWhatsApp Stickers"),
    GBWHATSAPP_VIDEO("GBWhatsApp Video"),
    GBWHATSAPP_NOTES("GBWhatsApp Voice Notes");

    val folderName: String get() = value
    val key: String get() = value
    val path: String get() = value
}
