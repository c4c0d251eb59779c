package unnamed

/**
 * What happens to the iPhone on USB, as UsbConnectManager reports it to the screen in front.
 */
interface ConnectStateListener {
    /** A USB device was plugged in; the connection is being tried again. */
    fun onAttached()

    /** The device was opened and is being added. */
    fun onRequest()

    /** The USB permission was refused. */
    fun onRefuse()

    /** The iPhone is paired; isUnlock is true when the messenger is installed on it. */
    fun onSuccess(uuid: String, isUnlock: Boolean)

    /** Adding the device failed with this code. */
    fun onFailed(error: Int)

    /** Another iPhone than the last one is now paired. */
    fun onDeviceChange(uuid1: String, uuid2: String, isUnlock: Boolean)

    /** The device was unplugged. */
    fun onDetached(name: String)
}

typealias OnConnectStateChangeListener = ConnectStateListener

typealias UsbConnectListener = ConnectStateListener
