package unnamed

/**
 * The receiver's answer to the sender's app-type frame: the target app is still installed on the
 * new phone and must be uninstalled first, or it is not installed and the receiver is ready.
 */
enum class Event(val code: Int) {
    UNINSTALL_APP(1),
    APP_UNINSTALLED(2);

    companion object {
        fun fromCode(code: Int): Event? = values().firstOrNull { it.code == code }
    }
}
