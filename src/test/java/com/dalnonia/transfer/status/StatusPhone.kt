package com.dalnonia.transfer.status

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import com.dalnonia.host.StorageDocumentsProvider
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.status.fragment.AbstractStatusFragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import unnamed.StatusRepository
import java.io.File

/**
 * The phone the status tests run on: its shared storage, served by the documents stand-in, holds
 * the messenger's statuses (an image, a video and an audio, newest first); and what the status
 * screens show.
 */
object StatusPhone {
    val tree: Uri = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, "primary:Android/media")
    val statuses get() = File(Environment.getExternalStorageDirectory(), "Android/media/com.whatsapp/WhatsApp/Media/.Statuses")
    val saved get() = File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "SavedStatus")

    fun setUp(granted: Boolean = true) {
        TestApp.resetStore()
        TestApp.markLaterRun()
        System.setProperty("transfer.storage", Environment.getExternalStorageDirectory().path)
        statuses.mkdirs()
        val now = System.currentTimeMillis()
        listOf("a.jpg", "b.mp4", "c.opus").forEachIndexed { i, name ->
            File(statuses, name).apply { writeBytes(ByteArray(2000 + i) { (it * (i + 1)).toByte() }) }.setLastModified(now - i * 2000)
        }
        if (granted) grant()
        // FileProvider keeps the folders of the first test's phone for the whole JVM.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The repository lives as long as the process: forget the previous test's phone.
        for (type in 0..3) {
            StatusRepository.getStatusesByType(type).clear()
            StatusRepository.getDownloadedByType(type).clear()
        }
        // The phone's player knows each medium's length; Robolectric's needs telling.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
    }

    fun grant(uri: Uri = tree) {
        RuntimeEnvironment.getApplication().getSharedPreferences("DirPermission", 0).edit().putString("uriTree", uri.toString()).commit()
    }

    fun publicCopy(folder: String, name: String) = File(Environment.getExternalStoragePublicDirectory(folder), "Transfer Status/$name")

    fun page(d: AppDriver, tab: Int) =
        (d.top as FragmentActivity).supportFragmentManager.findFragmentByTag("f$tab") as AbstractStatusFragment<*>

    fun names(d: AppDriver, tab: Int) = page(d, tab).adapter.getItems().map { it.name() }

    fun row(d: AppDriver, position: Int, tab: Int = 0): View =
        page(d, tab).recyclerView.findViewHolderForAdapterPosition(position)!!.itemView

    fun tapIn(d: AppDriver, position: Int, id: Int) {
        row(d, position).findViewById<View>(id).performClick()
        d.pass(500)
    }

    /** Waits for the screen to load, closing a full-screen ad as the user does. */
    fun settle(d: AppDriver) {
        d.pass(800)
        d.findText("Close")?.let { d.tap("Close").pass(500) }
    }

    fun download(d: AppDriver, position: Int) = tapIn(d, position, R.id.download)
}
