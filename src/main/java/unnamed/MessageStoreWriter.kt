package unnamed

import android.content.Context
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.socket.FilePro
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Locale

class MessageStoreWriter {
    private val context: Context
    private var outputStream: OutputStream? = null
    private val callback: TransferCallback
    private var fileSize: Long = 0
    private var bytesWritten: Long = 0
    private var totalBytes: Long = 0
    private var progressBytes: Long = 0
    private val dateFormat: SimpleDateFormat
    private var documentWriter // Android 11+ 处理器
            : DocumentDirectoryResolver? = null

    // 回调接口
    interface TransferCallback {
        fun onStart()
        fun onFileOpened(path: String?, size: Long)
        fun onFileProgress(percent: Int)
        fun onTotalProgress(percent: Int)
        fun onFileSize(total: Long)
        fun onTransferred(fail: Boolean)
        fun onCompletionChanged(fail: Boolean)
        fun onError(err: String)
    }

    // 默认空实现
    abstract class CallbackAdapter : TransferCallback {
        override fun onFileOpened(path: String?, size: Long) {}
        override fun onFileProgress(percent: Int) {}
        override fun onTotalProgress(percent: Int) {}
        override fun onTransferred(fail: Boolean) {}
        override fun onError(err: String) {}
    }

    // 构造方法1：标准版
    constructor(context: Context, callback: TransferCallback) {
        this.context = context
        this.callback = callback
        this.dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    }

    // 构造方法2：WhatsApp版（Android 11+）
    constructor(
        context: Context, callback: TransferCallback,
        comWhatsapp: DocumentFile, name: String
    ) {
        this.context = context
        this.callback = callback
        this.dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            this.documentWriter =
                DocumentDirectoryResolver(comWhatsapp, name)
        }
    }

    // ==================== 写入流程 ====================
    /**
     * 1. 开始写入
     */
    fun startWrite() {
        callback.onStart()
    }

    /**
     * 2. 初始化文件（记录总大小）
     */
    fun initFile(fileInit: FilePro.FilesInit) {
        progressBytes = 0
        totalBytes = fileInit.getAllSize()
        callback.onFileSize(totalBytes)
    }

    /**
     * 3. 创建IO流
     */
    fun openFile(fileHead: FilePro.FileHead) {
        try {
            bytesWritten = 0

            val path = fileHead.getPath()
            val target = fileHead.getTarget()
            val targetR = fileHead.getTargetR()
            fileSize = fileHead.getSize()

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                // === 普通设备 ===
                openFileStandard(target)
            } else {
                // === Android 11+ ===
                if (targetR.contains("%2F")) {
                    openFileDocumentApi(targetR)
                }
            }
            callback.onFileOpened(path, fileSize)
        } catch (e: Exception) {
            FileLogger.logThrowable(e)
            e.printStackTrace()
            callback.onError(e.toString())
        }
    }

    /**
     * 4. 写入文件内容
     */
    fun writeChunk(fileData: FilePro.FileData) {
        try {
            val bytes = fileData.getData().toByteArray()

            if (outputStream != null) {
                outputStream!!.write(bytes)
            }
            if (outputStream != null) {
                outputStream!!.flush()
            }

            bytesWritten += bytes.size
            progressBytes += bytes.size

            // 更新文件进度
            val filePercent = (bytesWritten * 100.0 / fileSize).toInt()
            callback.onFileProgress(filePercent)

            // 更新总进度
            val totalPercent = (progressBytes * 100.0 / totalBytes).toInt()
            callback.onTotalProgress(totalPercent)
        } catch (e: Exception) {
            FileLogger.logThrowable(e)
            e.printStackTrace()
            callback.onError(e.toString())
        }
    }

    /**
     * 5. 关闭文件和流
     */
    fun closeStream() {
        try {
            callback.onTransferred(bytesWritten != fileSize)

            if (outputStream != null) {
                outputStream!!.close()
                outputStream = null
            }
        } catch (e: Exception) {
            FileLogger.logThrowable(e)
            e.printStackTrace()
            callback.onError(e.toString())
        }
    }

    /**
     * 6. 检查传输完成状态
     */
    fun checkComplete() {
        callback.onCompletionChanged(progressBytes != totalBytes)
    }

    // ==================== Android 10 及以下：WhatsApp数据库重命名 ====================
    private fun openFileStandard(filePath: String) {
        val file = File(filePath)
        val parentDir = file.getParentFile()
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs()
        }

        val fileName = file.getName()
        if (fileName.contains("msgstore")) {
            if (filePath.contains("Databases") && parentDir != null) {
                // 查找文件列表并重命名
                val matchingFiles =
                    parentDir.listFiles { _: File?, name: String ->
                        name == "msgstore.db.crypt15" || name == "msgstore.db.crypt14" ||
                                name == "msgstore.db.crypt13" || name == "msgstore.db.crypt12" ||
                                name == "msgstore.db.crypt11" || name == "msgstore.db.crypt10" ||
                                name == "msgstore.db.crypt9"
                    }
                if (matchingFiles != null && matchingFiles.size > 0) {
                    val file = matchingFiles[0]
                    val extension = file.getName()
                        .substring(file.getName().lastIndexOf("."))

                    var newName =
                        "msgstore-" + this.dateFormat.format(
                            System.currentTimeMillis()
                        ) + ".1.db" + extension

                    var newFile = File(parentDir, newName)

                    // 如果文件已存在，递增序号
                    var count = 1
                    while (newFile.exists()) {
                        newName = newName.replace("." + count + ".db", "." + (++count) + ".db")
                        newFile = File(parentDir, newName)
                    }

                    // 执行重命名
                    file.renameTo(newFile)
                }
            }
        }
        this.outputStream = FileOutputStream(File(filePath))
    }

    private fun openFileDocumentApi(targetPath: String) {
        val paths = targetPath.split("%2F")
        var parentDoc: DocumentFile? = null

        // 通过DocumentFile API创建目录树
        if (documentWriter != null) {
            parentDoc = documentWriter!!.findOrCreateDirectory(
                context, paths,
                1, paths.size - 1
            )
        }

        // 创建文件
        if (parentDoc != null) {
            val newDocUri =
                DocumentsContract.createDocument(
                    context.contentResolver, parentDoc.uri, "*/*",
                    paths[paths.size - 1]
                )
            if (newDocUri != null) {
                this.outputStream =
                    context.contentResolver.openOutputStream(newDocUri, "w")
            }
        }
    }
}
