package unnamed

/**
 * The type carried in bytes 4..5 of every frame header (see [BaseTransfer.buildHeader]): the five
 * file messages, and the role, app-type and event frames of the handshake.
 */
enum class MessageType(val code: Int) {
    FILES_INIT(1),
    FILE_START(2),
    FILE_PROGRESS(3),
    FILE_END(4),
    FILES_DONE(5),
    ROLE(6),
    APP_TYPE(7),
    EVENT(8);

    companion object {
        fun fromCode(code: Int): MessageType? = values().firstOrNull { it.code == code }
    }
}
