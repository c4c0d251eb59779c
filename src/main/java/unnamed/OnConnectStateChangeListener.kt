package unnamed

/**
 * The state of the iPhone on USB as UsbConnectManager reports it to the screen in front.
 */
interface OnConnectStateChangeListener {
    /** A USB device was plugged in; the permission request starts again. */
    fun onAttached()

    /** The device was opened and is being added to the USB layer. */
    fun onRequest()

    /** The user refused the USB permission. */
    fun onRefuse()

    /** The device trusts this phone; isUnlock is true when the messenger is installed on it. */
    fun onSuccess(uuid: String, isUnlock: Boolean)

    /** The device could not be added; error is the native code. */
    fun onFailed(error: Int)

    /** Another iPhone than the one before is now ready. */
    fun onDeviceChange(uuid1: String, uuid2: String, isUnlock: Boolean)

    /** The device was unplugged; name is its product name. */
    fun onDetached(name: String)
}

typealias ConnectStateListener = OnConnectStateChangeListener
