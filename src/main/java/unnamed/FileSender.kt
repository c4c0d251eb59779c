/*
 * Streams files over a ConnectionManager as framed NetMsg protobuf messages. A transfer sends
 * FILES_INIT with the combined size, then for each file a FILE_START head, FILE_PROGRESS chunks of
 * up to 128 KiB and FILE_END, and finally FILES_DONE. transferFiles reads filesystem paths, while
 * transferUriFiles reads content URIs through transferUri. Both start the connection's monitor
 * first and stop it in a finally block, reset the shared byte and speed counters, and report
 * progress to the listener. The cancelled flag, set by cancel() or by a disconnect, stops the
 * chunk loops and turns every later sendRequest into a no-op.
 */
package unnamed

import android.content.Context
import android.net.Uri
import com.google.protobuf.ByteString
import com.dalnonia.socket.FilePro
import com.dalnonia.socket.NetMsgPro
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream

class FileSender(private val connectionManager: ConnectionManager) : BaseTransfer(), SocketCallback {


    /**
     * Volatile because a disconnect callback may set it while a transfer loop reads it. No shown
     * code sets it back to false, so once set, this instance sends nothing more.
     */
    @Volatile
    private var cancelled: Boolean = false
    private var progressListener: TransferListener? = null

    /**
     * Bytes sent across all files of the current transfer, and the basis for the overall
     * percentage.
     */
    private var bytesSent: Long = 0
    /**
     * windowBytes counts bytes sent since windowStartTime; speed holds bytes per second for the
     * last window of at least one second.
     */
    private var windowBytes: Long = 0
    private var windowStartTime: Long = 0
    private var speed: Long = 0

    fun sendRequest(data: ByteString, head: MessageType) {
        if (cancelled) return
        val b = NetMsgPro.NetMsg.newBuilder()
        b.setCmd(MsgType.REQ_DATA_FILE.code)
        b.setData(data)
        val bx = b.build()
        val bts = bx.toByteArray()
        // total is the protobuf length plus 6, passed to buildHeader and used as the stream's
        // initial capacity; for example, a 100-byte message gives 106.
        val total = bts.size + 6
        val header = buildHeader(total, head)
        val out = ByteArrayOutputStream(total)
        out.write(header, 0, header.size)
        out.write(bts, 0, bts.size)
        // The header and serialized message go out as a single byte array, so one send carries one
        // whole frame.
        connectionManager.send(out.toByteArray())
    }

    fun transferFiles(files: List<FileModel>, listener: TransferListener?) {
        val startTime = System.currentTimeMillis()

        windowBytes = 0
        windowStartTime = System.currentTimeMillis()
        speed = -1     // 字节/秒, -1 until the first second is measured
        progressListener = listener
        var totalSize: Long = 0
        // A missing monitor throws NullPointerException here, before the try block, so the finally
        // stop is never reached.
        val monitor = connectionManager.getMonitor()!!
        monitor.start()
        try {
        bytesSent = 0
        // —— 1. 发送 FILES_INIT（全包总大小） ——

        for (f in files) {
            totalSize += f.size
        }
        progressListener?.onStarted(totalSize)
        val fi = FilePro.FilesInit.newBuilder().apply {
            allSize = totalSize
        }
        sendRequest(fi.build().toByteString(), MessageType.FILES_INIT)

        // —— 2. 逐个发送文件 ——
        for (i in files.indices) {
            val fileModel = files[i]
            FileLogger.log("startTransfer: $i, size:${fileModel.size}, ${fileModel.path}")
            // After cancel or a lost connection, later sendRequest calls return early and onCompleted
            // is not reported; the monitor stop still runs.
            if (cancelled) break


            val head = FilePro.FileHead.newBuilder().apply {
                path = fileModel.path
                size = fileModel.size
                target = fileModel.target
                targetR = fileModel.targetR
            }.build()
            sendRequest(head.toByteString(), MessageType.FILE_START)

            // 2.2 发送分片
            val buf = ByteArray(128 * 1024)
            // A missing file throws FileNotFoundException. It escapes the transfer without sending
            // FILE_END or FILES_DONE, though the finally block still stops the monitor.
            val fis = FileInputStream(File(fileModel.path))
            try {
            var bytes = 0L;

            while (true) {
                if (cancelled) {
                    break
                }
                val len = fis.read(buf)

                if (len == -1) break
                // copyFrom copies the read bytes, so buf can be reused by the next read.
                val data = FilePro.FileData.newBuilder().apply { this.data = ByteString.copyFrom(buf, 0, len) }.build()

                sendRequest(data.toByteString(), MessageType.FILE_PROGRESS)
                bytesSent += len.toLong()
                bytes += len.toLong()

                // Per-file percentage; 64 KiB read of a 256 KiB file gives 25. With a zero size,
                // the double division gives Infinity and toInt yields Int.MAX_VALUE.
                val progress = bytes * 100.0 / fileModel.size
                progressListener?.onProgressChanged(progress.toInt())



                // 速度计算
                windowBytes += len.toLong()
                val now = System.currentTimeMillis()
                // Speed is refreshed only once a window reaches 1000 ms; for example, 3,000,000
                // bytes over 1,200 ms gives 2,500,000 bytes per second. Until the first window
                // closes, listeners see -1.
                if (now - windowStartTime >= 1000) {
                    val elapsed = now - windowStartTime
                    speed = (windowBytes * 1000 / elapsed)
                    windowBytes = 0
                    windowStartTime = now
                }
                // Overall percentage uses bytes sent across all files against totalSize, so it
                // keeps rising from file to file.
                progressListener?.onUpdate( (bytesSent*100.0 / totalSize).toInt(), speed)
            }
            } finally {
            fis.close()
            }
            // 2.3 发送 FILE_END
            val end = FilePro.FileEnd.newBuilder().apply { this.end = 0}
                .build()
            // FILE_END is still built after a cancelled loop, but sendRequest drops it because
            // cancelled is set.
            sendRequest(end.toByteString(), MessageType.FILE_END)
        }

        // —— 3. 发送 FILES_DONE 信号 ——
        val doneMsg = FilePro.FilesDone.newBuilder().apply { end = 0}.build()
        sendRequest(doneMsg.toByteString(), MessageType.FILES_DONE)
        val endTime = System.currentTimeMillis()
        // Uses totalSize rather than bytesSent. coerceAtLeast(1) avoids dividing by zero when
        // under a millisecond passes; 10,000,000 bytes in 4,000 ms gives 2,500,000.
        var averageSpeed = totalSize*1000 / (endTime - startTime).coerceAtLeast(1)
        if (!cancelled) progressListener?.onCompleted(bytesSent,averageSpeed)
        } finally {
        // The monitor is fetched again here, so stop goes to whatever getMonitor returns at this
        // moment.
        val finishedMonitor = connectionManager.getMonitor()!!
        finishedMonitor.stop()
        }
    }

    fun transferUriFiles(context: Context, fileModels: List<FileModel>, listener: TransferListener?) {
        val startTime = System.currentTimeMillis()
        windowBytes = 0
        windowStartTime = System.currentTimeMillis()
        speed = -1
        progressListener = listener
        val monitor = connectionManager.getMonitor()!!
        monitor.start()
        try {
        // 全局累计字节数
        bytesSent = 0

        // 1. 计算总大小并发送 FILES_INIT
        val totalSize = fileModels.sumOf { it.size }
        progressListener?.onStarted(totalSize)
        val init = FilePro.FilesInit.newBuilder().apply {
            allSize = totalSize
        }.build()
        sendRequest(init.toByteString(), MessageType.FILES_INIT)

        // 2. 逐个发送文件
        for (file in fileModels) {
            // There is no cancel check between files. After a cancel, each remaining call reads
            // nothing and its sends are dropped.
            transferUri( context, file, totalSize)

        }

        // 3. 发送 FILES_DONE
        val doneMsg = FilePro.FilesDone.newBuilder().apply { end = 0 }.build()
        sendRequest(doneMsg.toByteString(), MessageType.FILES_DONE)
        val endTime = System.currentTimeMillis()
        val averageSpeed = totalSize * 1000 / (endTime - startTime).coerceAtLeast(1)
        if (!cancelled) progressListener?.onCompleted(bytesSent, averageSpeed)
        } finally {
        val finishedMonitor = connectionManager.getMonitor()!!
        finishedMonitor.stop()
        }
    }

    /**
     * Calling this directly skips the counter reset, the monitor start and FILES_INIT. Here
     * totalSize serves only as the denominator of the overall percentage.
     */
    fun transferUri(
        context: Context,
        fileModel: FileModel,
        totalSize: Long
    ) {


        // 2.1 发送 FILE_START 消息
        val head = FilePro.FileHead.newBuilder().apply {
            path = fileModel.path         // 文件名或标识
            size = fileModel.size
            target = fileModel.target
            targetR = fileModel.targetR
        }.build()
        sendRequest(head.toByteString(), MessageType.FILE_START)

        // 2.2 发送文件内容分片
        val buf = ByteArray(128 * 1024)

        // When openInputStream returns null, the loop exits at once, and FILE_START and FILE_END
        // are sent with no data between them.
        val fis = context.getContentResolver().openInputStream(Uri.parse(fileModel.path))
        try {



        var bytes = 0L;

        while (true) {
            if (cancelled || fis == null) {
                break
            }
            val len = fis.read(buf)

            if (len == -1) break
            val data = FilePro.FileData.newBuilder().apply { this.data = ByteString.copyFrom(buf, 0, len) }.build()

            sendRequest(data.toByteString(), MessageType.FILE_PROGRESS)
            bytesSent += len.toLong()
            bytes += len.toLong()

            val progress = bytes * 100.0 / fileModel.size
            progressListener?.onProgressChanged(progress.toInt())



            // 速度计算
            windowBytes += len.toLong()
            val now = System.currentTimeMillis()
            if (now - windowStartTime >= 1000) {
                val elapsed = now - windowStartTime
                speed = (windowBytes * 1000 / elapsed)
                windowBytes = 0
                windowStartTime = now
            }
            progressListener?.onUpdate( (bytesSent*100.0 / totalSize).toInt(), speed)
        }
        } finally {
        fis?.close()
        }
        // 2.3 发送 FILE_END
        val end = FilePro.FileEnd.newBuilder().apply { this.end = 0}
            .build()
        sendRequest(end.toByteString(), MessageType.FILE_END)
    }

    /**
     * Registering during construction means disconnect callbacks can arrive before any transfer
     * starts.
     */
    init {
        connectionManager.addCallback(this)
    }

    override fun onConnected() {
    }

    /**
     * Reports failure once, and the running loop stops at its next cancelled check.
     */
    override fun onDisconnected() {
        cancelled = true
        progressListener?.onFailed()
    }

    override fun onError(message: String?) {
    }

    /**
     * Removing the callback means a later disconnect will not trigger onFailed, and cancel itself
     * reports nothing to the listener.
     */
    fun cancel(){
        cancelled = true
        connectionManager.removeCallback(this)

    }
}
