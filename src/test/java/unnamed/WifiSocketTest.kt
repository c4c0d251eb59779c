package unnamed

import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import com.dalnonia.socket.FilePro
import com.dalnonia.socket.NetMsgPro
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import java.io.File
import java.io.RandomAccessFile
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * The socket layer of the Android-to-Android transfer on loopback: the group owner's
 * [LocalSocketServer] and the other phone's [SocketCreator], as the two phones open them. The
 * receiving side writes through [MessageStoreWriter] to file paths, as below Android 11.
 */
@RunWith(RobolectricTestRunner::class)
class WifiSocketTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private val opened = ArrayList<BaseSocketConnection>()
    private val sdk = Build.VERSION.SDK_INT

    /** What the receiving phone's writer reported. */
    private class Received : MessageStoreWriter.CallbackAdapter() {
        @Volatile var total = -1L
        @Volatile var written = 0
        @Volatile var failed: Boolean? = null
        override fun onStart() {}
        override fun onFileSize(total: Long) { this.total = total }
        override fun onFileProgress(percent: Int) { written++ }
        override fun onCompletionChanged(fail: Boolean) { failed = fail }
    }

    /** What the sending phone's [FileSender] reported. */
    private class Sent : TransferListener {
        @Volatile var completed = -1L
        @Volatile var failed = false
        override fun onStarted(totalBytes: Long) {}
        override fun onProgressChanged(progress: Int) {}
        override fun onUpdate(progress: Int, speed: Long) {}
        override fun onCompleted(totalBytes: Long, averageSpeed: Long) { completed = totalBytes }
        override fun onFailed() { failed = true }
    }

    @Before
    fun olderAndroid() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 29)

    @After
    fun tearDown() {
        opened.forEach { it.disconnect() }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    @Test
    fun sendsTheFilesWithTheSameBytesAndRenamesTheOlderMessageStore() {
        val (receiver, sender) = connectedPair()
        val into = tmp.newFolder("WhatsApp")
        File(into, "Databases").mkdirs()
        File(into, "Databases/msgstore.db.crypt14").writeText("older chats")
        val received = Received()
        runBlocking { receiver.listen(MessageStoreWriter(app, received)) }
        val db = source("msgstore-2024-01-01.1.db.crypt14", 300_000)
        val image = source("IMG-20240101-WA0001.jpg", 40_000)
        val sent = Sent()
        FileSender(sender).transferFiles(listOf(
            FileModel(db.path, db.length(), "$into/Databases/msgstore.db.crypt14", "com.whatsapp%2FWhatsApp%2FDatabases%2Fmsgstore.db.crypt14"),
            FileModel(image.path, image.length(), "$into/Media/WhatsApp Images/${image.name}", "unused"),
        ), sent)

        until { received.failed != null }
        assertEquals(false, received.failed)
        assertEquals(340_000L, received.total)
        assertEquals(340_000L, sent.completed)
        assertArrayEquals(db.readBytes(), File(into, "Databases/msgstore.db.crypt14").readBytes())
        assertArrayEquals(image.readBytes(), File(into, "Media/WhatsApp Images/${image.name}").readBytes())
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        assertEquals("older chats", File(into, "Databases/msgstore-$today.1.db.crypt14").readText())
    }

    /** The sender's frames arrive in pieces that cut headers and frames apart; each still arrives whole. */
    @Test
    fun framesCutIntoShortReadsArriveWhole() {
        val port = freePort()
        val receiver = open(LocalSocketServer(app), port)
        var handshake: Boolean? = null
        var installed: Boolean? = null
        receiver.setResultCallback { handshake = it }
        receiver.observeReconnects { installed = it }
        val received = Received()
        runBlocking { receiver.listen(MessageStoreWriter(app, received)) }
        val target = File(tmp.root, "WhatsApp/Media/a.jpg")
        val data = Random.nextBytes(40_000)
        val bytes = ByteArrays.encode(DeviceRole.NETCONTENT_SENDER) + ByteArrays.encodeAppType(0) +
            fileFrame(MessageType.FILES_INIT, FilePro.FilesInit.newBuilder().setAllSize(40_000).build()) +
            fileFrame(MessageType.FILE_START, FilePro.FileHead.newBuilder().setPath("a.jpg").setSize(40_000).setTarget(target.path).setTargetR("x").build()) +
            fileFrame(MessageType.FILE_PROGRESS, FilePro.FileData.newBuilder().setData(ByteString.copyFrom(data)).build()) +
            fileFrame(MessageType.FILE_END, FilePro.FileEnd.newBuilder().build()) +
            fileFrame(MessageType.FILES_DONE, FilePro.FilesDone.newBuilder().build())
        Thread.sleep(300)
        Socket("127.0.0.1", port).use { socket ->
            socket.tcpNoDelay = true
            receiver.send(ByteArrays.toBytes(DeviceRole.NETCONTENT_RECEIVER))
            val cuts = listOf(0, 1, 5, 13, 17, 30, 20_000, 20_001, bytes.size - 3, bytes.size)
            cuts.zipWithNext().forEach { (from, to) ->
                socket.getOutputStream().apply { write(bytes, from, to - from); flush() }
                Thread.sleep(40)
            }
            until { received.failed != null }
        }
        assertEquals(true, handshake)
        assertEquals(false, installed)
        assertEquals(false, received.failed)
        assertArrayEquals(data, target.readBytes())
    }

    @Test
    fun aReceiverGoneMidFileEndsTheSendAsFailed() {
        val (receiver, sender) = connectedPair()
        val received = Received()
        runBlocking { receiver.listen(MessageStoreWriter(app, received)) }
        val big = File(tmp.root, "msgstore.db.crypt14").also { RandomAccessFile(it, "rw").use { f -> f.setLength(256L shl 20) } }
        val sent = Sent()
        val sending = thread {
            FileSender(sender).transferFiles(listOf(FileModel(big.path, big.length(), File(tmp.root, "in/msgstore.db.crypt14").path, "x")), sent)
        }
        until { received.written > 0 }
        receiver.disconnect()
        sending.join(20_000)
        assertFalse(sending.isAlive)
        assertTrue(sent.failed)
        assertEquals(-1L, sent.completed)
        assertEquals(null, received.failed)
    }

    /**
     * The roles must differ; the app-type request is answered with the uninstall event while the
     * target app is on the receiving phone, and with the receiver's reply once it is gone.
     */
    @Test
    fun handshakeOfRolesAndAppTypeAndTheUninstallReply() {
        val (receiver, sender) = connectedPair()
        val results = ArrayList<Boolean>()
        receiver.setResultCallback { synchronized(results) { results += it } }
        sender.setResultCallback { synchronized(results) { results += it } }
        sender.send(ByteArrays.encode(DeviceRole.NETCONTENT_SENDER))
        receiver.send(ByteArrays.toBytes(DeviceRole.NETCONTENT_RECEIVER))
        until { results.size == 2 }
        assertEquals(listOf(true, true), results)

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        val installed = ArrayList<Boolean>()
        receiver.observeReconnects { synchronized(installed) { installed += it } }
        val events = ArrayList<Event>()
        val listener = object : EventListener { override fun onEvent(event: Event) { events += event } }
        sender.sendData(ByteArrays.encodeAppType(1), listener)
        until { events.isNotEmpty() }
        sender.sendData(ByteArrays.encodeAppType(0), listener)
        until { installed.size == 2 }
        receiver.send(ByteArrays.uninstallReply())
        until { events.size == 2 }
        assertEquals(listOf(true, false), installed)
        assertEquals(listOf(Event.UNINSTALL_APP, Event.APP_UNINSTALLED), events)

        val (other, same) = connectedPair()
        var sameRoles: Boolean? = null
        same.setResultCallback { sameRoles = it }
        same.send(ByteArrays.encode(DeviceRole.NETCONTENT_SENDER))
        other.send(ByteArrays.encode(DeviceRole.NETCONTENT_SENDER))
        until { sameRoles != null }
        assertEquals(false, sameRoles)
    }

    /** The group owner listens and the other phone dials it, both on loopback. */
    private fun connectedPair(): Pair<LocalSocketServer, SocketCreator> {
        val port = freePort()
        val server = open(LocalSocketServer(app), port)
        val client = open(SocketCreator(app), port)
        until { server.state == ConnectionState.Connected && client.state == ConnectionState.Connected }
        return server to client
    }

    private fun <T : BaseSocketConnection> open(connection: T, port: Int): T {
        connection.connect(ServerEndpoint("127.0.0.1", port), null)
        opened += connection
        return connection
    }

    private fun fileFrame(type: MessageType, message: MessageLite): ByteArray {
        val body = NetMsgPro.NetMsg.newBuilder().setCmd(MsgType.REQ_DATA_FILE.code).setData(message.toByteString()).build().toByteArray()
        return BaseTransfer.buildHeader(body.size + BaseTransfer.HEADER_SIZE, type) + body
    }

    private fun source(name: String, size: Int) = File(tmp.newFolder(), name).apply { writeBytes(Random.nextBytes(size)) }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Waits in real time, running the main looper, until [condition] holds. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
