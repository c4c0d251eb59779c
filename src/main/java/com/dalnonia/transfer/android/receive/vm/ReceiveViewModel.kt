package com.dalnonia.transfer.android.receive.vm

import android.app.Application
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.net.wifi.p2p.WifiP2pInfo
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.android.vm.ConnectVM
import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import unnamed.ByteArrays
import unnamed.ConnectionState
import unnamed.DeviceRole
import unnamed.LocalSocketServer
import unnamed.MessageStoreWriter
import unnamed.PermissionChecker
import unnamed.ServerEndpoint
import unnamed.SocketCreator
import unnamed.WifiP2pHelper

class ReceiveViewModel(application: Application) : ConnectVM(application) {
    val status = MutableLiveData<Int>()
    val success = MutableLiveData<Boolean?>()

    // Suspends until the connection reports whether it succeeded.
    suspend fun connect(wifiP2pInfo: WifiP2pInfo) = withContext(Dispatchers.IO) {
        // Resumes with the first state reported by observeStateChanges, so connect returns that
        // Boolean.
        suspendCancellableCoroutine<Boolean> { continuation ->
            val context = getApplication<Application>().applicationContext
            // The group owner hosts the server and the other peer dials it, so both sides use the
            // group owner's address and port 51212.
            connection = if (wifiP2pInfo.isGroupOwner) {
                LocalSocketServer(context)
            } else {
                SocketCreator(context)
            }
            // Thrown inside the suspending block, this reaches connectSocket as an IOException and
            // sets status 2.
            val ip = wifiP2pInfo.groupOwnerAddress.hostAddress ?: throw IOException("IP Address is null")
            connection?.connect(ServerEndpoint(ip, 51212), null)
            connection?.observeStateChanges { state ->
                continuation.resume(state)
            }
            connection?.addCallback(this@ReceiveViewModel)
            WifiP2pHelper.callback = connection
            Thread.sleep(300)
            // The role bytes are sent only after the state observer and callbacks are registered.
            connection?.write(ByteArrays.toBytes(DeviceRole.NETCONTENT_RECEIVER))
        }
    }

    fun connectSocket(wifiP2pInfo: WifiP2pInfo) {
        // A connect already in progress is not started twice.
        if (state == ConnectionState.Connecting) {
            return
        }
        // status 3 means already connected, 1 means the handshake succeeded, and 2 means it failed
        // or threw.
        viewModelScope.launch {
            try {
                if (state == ConnectionState.Connected) {
                    status.value = 3
                } else {
                    status.value = if (connect(wifiP2pInfo)) 1 else 2
                }
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                status.value = 2
            } catch (e: IOException) {
                e.printStackTrace()
                status.value = 2
            } catch (e: Exception) {
                e.printStackTrace()
                status.value = 2
            }
        }
    }

    /**
     * Returns the first child whose display name matches exactly, or null if none matches or the
     * query fails.
     */
    fun findChildUri(root: DocumentFile, context: Context, displayName: String): Uri? {
        val resolver = context.contentResolver
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            root.uri,
            DocumentsContract.getDocumentId(root.uri)
        )
        val childrenUris = ArrayList<Uri>()
        val childrenNames = ArrayList<String>()
        var c: Cursor? = null
        try {
            c = resolver.query(
                childrenUri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME
                ),
                null,
                null,
                null
            )
            // A null cursor throws here, and the catch below turns that into a null result.
            while (c!!.moveToNext()) {
                val id = c.getString(0)
                val resName = c.getString(1)
                val childUri = DocumentsContract.buildDocumentUriUsingTree(root.uri, id)
                childrenUris.add(childUri)
                childrenNames.add(resName)
            }
        } catch (e: Exception) {
            "Failed query: $e"
        } finally {
            c?.close()
        }
        // Both lists are filled together, so index i names the same child in each.
        for (i in childrenUris.indices) {
            if (displayName == childrenNames[i]) {
                return childrenUris[i]
            }
        }
        return null
    }

    suspend fun getFileDownloader(
        context: Context,
        callback: MessageStoreWriter.TransferCallback
    ) = withContext(Dispatchers.IO) {
        // On Android 11 and later, writing goes through the saved document tree. Earlier versions
        // use the default writer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val savedTreeUri = PermissionChecker.getSavedTreeUri(context)
            val root = savedTreeUri?.takeIf { it.startsWith("content://") }?.let { DocumentFile.fromTreeUri(context, Uri.parse(savedTreeUri))!! } ?: throw IllegalArgumentException("root is null.")
            if (root.canWrite()) {
                // Any existing "com.whatsapp" child is deleted first, so the writer gets a newly
                // created directory.
                val comTencent = findChildUri(root, context, "com.whatsapp")
                if (comTencent != null) {
                    DocumentsContract.deleteDocument(context.contentResolver, comTencent)
                }
                val whatsappApk =
                    DocumentsContract.createDocument(context.contentResolver, root.uri, "vnd.android.document/directory", "com.whatsapp")
                    ?: throw IllegalArgumentException("create com.whatsapp fail.")
                MessageStoreWriter(context, callback, DocumentFile.fromTreeUri(context, whatsappApk)!!, "com.whatsapp")
            } else {
                throw IllegalArgumentException("root can't write.")
            }
        } else {
            MessageStoreWriter(context, callback)
        }
    }

    fun replyUninstall() {
        viewModelScope.launch(Dispatchers.IO) {
            connection?.write(ByteArrays.uninstallReply())
        }
    }

    fun setOnDownload(context: Context, callback: MessageStoreWriter.TransferCallback) {
        viewModelScope.launch {
            try {
                // Errors from getFileDownloader or listen set success to false. It is set to true
                // only after listen returns.
                connection?.listen(getFileDownloader(context, callback))
                success.value = true
            } catch (e: Exception) {
                e.printStackTrace()
                success.value = false
            }
        }
    }

    fun setOnConnectionChange(listener: (Boolean) -> Unit) {
        // Does nothing while no connection exists.
        connection?.observeReconnects(listener)
    }
}
