package unnamed

/**
 * The role a phone takes in an Android-to-Android transfer. Each side sends its role as the first
 * frame on the socket (see [ByteArrays.encode]); the handshake succeeds when the roles differ.
 */
enum class DeviceRole(val code: Int) {
    NETCONTENT_SENDER(1),
    NETCONTENT_RECEIVER(2);

    companion object {
        fun fromCode(code: Int): DeviceRole? = values().firstOrNull { it.code == code }
    }
}

typealias NetContentType = DeviceRole
