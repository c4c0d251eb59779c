package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.dalnonia.socket.FilePro
import com.dalnonia.socket.NetMsgPro
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch

typealias ConnectionManager = BaseSocketConnection

/**
 * One TCP connection between the two phones of a Wi-Fi transfer. The subclass opens the socket
 * (the group owner listens, the other phone dials); this class runs a [ConnectionReader] and a
 * [StreamWriter] on it, does the role handshake, answers the sender's app-type frame, and hands
 * the file frames to a [MessageStoreWriter].
 *
 * [job] lives as long as the connection: cancelling it closes the socket. [SocketCallback]s, the
 * result callback (once) and the app-state listeners are called on the connection's threads; an
 * [EventListener] answer is called on the main thread.
 */
abstract class BaseSocketConnection(protected val context: Context) {

    /** Receives each complete frame, header included, on the reader thread. */
    fun interface FrameListener {
        fun onFrame(frame: ByteArray)
    }

    /** Marks the span of one send: [FileSender] starts it before the first file and stops it after the last. */
    inner class TransferMonitor {
        @Volatile
        var startTime = 0L
            private set

        val isRunning: Boolean get() = startTime != 0L

        fun start() {
            startTime = System.currentTimeMillis()
            FileLogger.log("transfer started")
        }

        fun stop() {
            FileLogger.log("transfer finished in ${System.currentTimeMillis() - startTime} ms")
            startTime = 0L
        }
    }

    @Volatile
    var state: ConnectionState = ConnectionState.DisConnected
        private set

    var job: Job? = null
        private set

    /** When the socket breaks, open it again once (the listening side accepts, the other dials) before giving up. */
    @Volatile
    var autoReconnect: Boolean = true

    private val lock = Any()
    private val reconnectLock = Any()
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var closing = false
    private var endpoint: ServerEndpoint? = null
    private val usedSocket = ThreadLocal<Socket?>()

    private val reader: StreamReader = ConnectionReader(this)
    private val writer: PacketWriter = StreamWriter(this)
    private val monitor = TransferMonitor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private val callbacks = CopyOnWriteArrayList<SocketCallback>()
    private val appStateListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()
    private var resultCallback: ((Boolean) -> Unit)? = null
    private var pendingResult: Boolean? = null
    private val resultSent = AtomicBoolean(false)

    @Volatile
    private var localRole: DeviceRole? = null
    @Volatile
    private var peerRole: DeviceRole? = null
    @Volatile
    private var eventListener: EventListener? = null
    @Volatile
    private var storeWriter: MessageStoreWriter? = null

    private val frameListener = FrameListener { frame ->
        try {
            dispatch(frame)
        } catch (e: Exception) {
            FileLogger.log("onFrame: $e", e)
        }
    }

    /** True for the side that listens for the other phone. */
    open fun isSocketBased(): Boolean = false

    /** Whether a dialled socket goes around any configured proxy. */
    open fun shouldBypassProxy(): Boolean = true

    @Throws(IOException::class)
    open fun createSocket(socketAddress: ServerEndpoint): Socket? {
        return (if (shouldBypassProxy()) Socket(Proxy.NO_PROXY) else Socket()).apply {
            connect(InetSocketAddress(socketAddress.ip, socketAddress.port), CONNECT_TIMEOUT)
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    open fun closeSocket() {
        socket?.close()
    }

    /**
     * Opens the socket in the background and starts reading and writing on it. A failure is
     * reported through [SocketCallback.onError] and a false result. [callback], if given, is
     * registered first.
     */
    fun connect(socketAddress: ServerEndpoint, callback: SocketCallback?) {
        callback?.let { addCallback(it) }
        endpoint = socketAddress
        closing = false
        state = ConnectionState.Connecting
        FileLogger.log("connect: ${if (isSocketBased()) "listening on" else "dialling"} ${socketAddress.ip}:${socketAddress.port}")
        val connectionJob = CoroutineScope(Dispatchers.IO).launch(start = CoroutineStart.LAZY) {
            launch {
                if (!open(socketAddress)) disconnect()
            }
            try {
                awaitCancellation()
            } finally {
                shutdown()
            }
        }
        job = connectionJob
        connectionJob.start()
    }

    private fun open(socketAddress: ServerEndpoint): Boolean {
        try {
            val newSocket = createSocket(socketAddress) ?: throw IOException("no socket")
            synchronized(lock) {
                if (closing) {
                    newSocket.close()
                    return false
                }
                socket = newSocket
                state = ConnectionState.Connected
            }
            reader.startReader()
            writer.start()
            notifyCallbacks { it.onConnected() }
            return true
        } catch (e: Exception) {
            FileLogger.log("open: $e", e)
            if (!closing) notifyCallbacks { it.onError(e.message ?: e.toString()) }
            return false
        }
    }

    /** Closes the connection; same as cancelling [job]. */
    fun disconnect() {
        job?.cancel()
    }

    private fun shutdown() {
        val wasConnected: Boolean
        synchronized(lock) {
            closing = true
            wasConnected = state == ConnectionState.Connected
            state = ConnectionState.DisConnected
        }
        try {
            closeSocket()
        } catch (e: Exception) {
            FileLogger.log("closeSocket: $e", e)
        }
        reader.closeReader()
        writer.close()
        storeWriter = null
        deliverResult(false)
        FileLogger.log("disconnected${if (monitor.isRunning) " during a transfer" else ""}")
        if (wasConnected) notifyCallbacks { it.onDisconnected() }
    }

    /**
     * Called by the reader after a read failed: true to go on reading (the socket was opened
     * again), false when the connection is gone.
     */
    fun shouldReconnect(): Boolean = reconnect()

    /**
     * Called by the reader or the writer after its stream failed. If the other one already opened
     * a new socket, that one is used; otherwise, with [autoReconnect], the socket is opened again
     * once. Without a socket the connection closes and this returns false.
     */
    fun reconnect(): Boolean {
        val used = usedSocket.get()
        synchronized(reconnectLock) {
            if (closing) return false
            val current = socket
            if (current != null && current !== used && !current.isClosed) return true
            val address = endpoint
            if (autoReconnect && address != null) {
                try {
                    current?.close()
                    val newSocket = createSocket(address) ?: throw IOException("no socket")
                    synchronized(lock) {
                        if (closing) {
                            newSocket.close()
                            return false
                        }
                        socket = newSocket
                    }
                    FileLogger.log("reconnect: connected again")
                    return true
                } catch (e: Exception) {
                    FileLogger.log("reconnect: $e", e)
                }
            }
        }
        disconnect()
        return false
    }

    /** The socket's input; read timeouts only wake the reader up while the connection is open. */
    fun getInputStream(): InputStream? {
        val current = socket ?: return null
        usedSocket.set(current)
        return SocketInput(current)
    }

    fun getOutputStream(): OutputStream? {
        val current = socket ?: return null
        usedSocket.set(current)
        return current.getOutputStream()
    }

    fun getFrameListener(): FrameListener = frameListener

    fun getMonitor(): TransferMonitor = monitor

    fun addCallback(callback: SocketCallback) {
        if (!callbacks.contains(callback)) callbacks.add(callback)
    }

    fun setListener(callback: SocketCallback) = addCallback(callback)

    fun registerSocketCallback(callback: SocketCallback) = addCallback(callback)

    fun removeCallback(callback: SocketCallback) {
        callbacks.remove(callback)
    }

    /**
     * [callback] gets the handshake result once: true when the peer's role differs from the role
     * this side sent, false when they are the same or the connection failed first.
     */
    fun setResultCallback(callback: (Boolean) -> Unit) {
        val pending: Boolean?
        synchronized(lock) {
            resultCallback = callback
            pending = pendingResult
            pendingResult = null
        }
        pending?.let { callback(it) }
    }

    fun observeStateChanges(callback: (Boolean) -> Unit) = setResultCallback(callback)

    /**
     * On the receiving phone, [listener] hears of each app-type frame from the sender: true when
     * the target app is still installed here (the sender has been told to ask for its removal),
     * false when it is not (call [listen], then send [ByteArrays.uninstallReply]).
     */
    fun observeReconnects(listener: (Boolean) -> Unit) {
        appStateListeners.add(listener)
    }

    /** Queues a frame for the writer thread. */
    fun send(bytes: ByteArray) {
        if (bytes.size >= BaseTransfer.HEADER_SIZE + 4 &&
            ByteArrays.readShort(bytes, 4) == MessageType.ROLE.code
        ) {
            localRole = DeviceRole.fromCode(ByteArrays.readInt(bytes, BaseTransfer.HEADER_SIZE))
        }
        writer.write(bytes)
        checkHandshake()
    }

    fun write(bytes: ByteArray) = send(bytes)

    /** Sends a request frame; [listener] gets the peer's answer as an [Event]. */
    fun sendData(bytes: ByteArray, listener: EventListener) {
        eventListener = listener
        send(bytes)
    }

    /** From now on the file frames are written by [writer]. */
    suspend fun listen(writer: MessageStoreWriter) {
        storeWriter = writer
        writer.startWrite()
    }

    private fun dispatch(frame: ByteArray) {
        val type = MessageType.fromCode(ByteArrays.readShort(frame, 4))
        val body = ByteArrays.copyRange(frame, BaseTransfer.HEADER_SIZE, frame.size - BaseTransfer.HEADER_SIZE)
        when (type) {
            MessageType.ROLE -> {
                peerRole = DeviceRole.fromCode(ByteArrays.readInt(body, 0))
                checkHandshake()
            }
            MessageType.APP_TYPE -> onAppType(ByteArrays.readInt(body, 0))
            MessageType.EVENT -> {
                val event = Event.fromCode(ByteArrays.readInt(body, 0))
                val listener = eventListener
                if (event != null && listener != null) {
                    eventListener = null
                    mainHandler.post { listener.onEvent(event) }
                }
            }
            null -> FileLogger.log("onFrame: unknown type ${ByteArrays.readShort(frame, 4)}")
            else -> {
                val msg = NetMsgPro.NetMsg.parseFrom(body)
                if (msg.cmd == MsgType.REQ_DATA_FILE.code) writeFile(type, msg.data.toByteArray())
            }
        }
    }

    private fun writeFile(type: MessageType, data: ByteArray) {
        val target = storeWriter ?: return
        when (type) {
            MessageType.FILES_INIT -> target.initFile(FilePro.FilesInit.parseFrom(data))
            MessageType.FILE_START -> target.openFile(FilePro.FileHead.parseFrom(data))
            MessageType.FILE_PROGRESS -> target.writeChunk(FilePro.FileData.parseFrom(data))
            MessageType.FILE_END -> target.closeStream()
            MessageType.FILES_DONE -> target.checkComplete()
            else -> Unit
        }
    }

    /** 0 WhatsApp, 1 WhatsApp Business, 2 GBWhatsApp: the app that will restore the data here. */
    private fun onAppType(appType: Int) {
        val packageName = when (appType) {
            1 -> "com.whatsapp.w4b"
            2 -> "com.gbwhatsapp"
            else -> "com.whatsapp"
        }
        val installed = try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
        if (installed) send(ByteArrays.encodeEvent(Event.UNINSTALL_APP))
        appStateListeners.forEach { it(installed) }
    }

    private fun checkHandshake() {
        val local = localRole ?: return
        val peer = peerRole ?: return
        deliverResult(local != peer)
    }

    private fun deliverResult(result: Boolean) {
        if (!resultSent.compareAndSet(false, true)) return
        val callback: ((Boolean) -> Unit)?
        synchronized(lock) {
            callback = resultCallback
            if (callback == null) pendingResult = result
        }
        callback?.invoke(result)
    }

    private fun notifyCallbacks(action: (SocketCallback) -> Unit) {
        callbacks.forEach(action)
    }

    private inner class SocketInput(private val source: Socket) : FilterInputStream(source.getInputStream()) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            while (true) {
                try {
                    return super.read(b, off, len)
                } catch (e: SocketTimeoutException) {
                    if (closing || source.isClosed) throw e
                }
            }
        }
    }

    companion object {
        private const val CONNECT_TIMEOUT = 15000
    }
}
