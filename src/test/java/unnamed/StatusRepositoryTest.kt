package unnamed

import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.dalnonia.host.StorageDocumentsProvider
import com.dalnonia.transfer.status.StatusPhone
import com.dalnonia.transfer.status.StatusPhone.saved
import com.dalnonia.transfer.status.StatusPhone.statuses
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StatusRepositoryTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val repo = StatusRepository

    @Before
    fun setUp() = StatusPhone.setUp()

    private fun tree(id: String) = DocumentsContract.buildTreeDocumentUri(StorageDocumentsProvider.AUTHORITY, id)

    private fun list(tree: Uri, type: Int = 0) = runBlocking { repo.listStatuses(app, tree, type).first().map { it.name } }

    @Test
    fun findsTheStatusFolderUnderTheGrantedTree() {
        File(statuses, ".nomedia").createNewFile()
        assertEquals(listOf("a.jpg", "b.mp4", "c.opus"), list(tree("primary:")))
        assertEquals(listOf("b.mp4"), list(StatusPhone.tree, 2))
        assertEquals(emptyList<String>(), list(tree("primary:Download")))
        // The status folder itself may be the one granted.
        assertEquals(listOf("a.jpg", "b.mp4", "c.opus"), list(tree("primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses")))
        // Older messenger versions keep them under the storage root, reached from the root only.
        statuses.deleteRecursively()
        File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses/x.jpg").apply { parentFile!!.mkdirs() }.writeText("x")
        assertEquals(listOf("x.jpg"), list(tree("primary:")))
        assertEquals(emptyList<String>(), list(StatusPhone.tree))
    }

    @Test
    fun aSavedCopyMarksItsStatusAcrossListings() = runBlocking {
        list(StatusPhone.tree)
        val image = repo.getStatusesByType(1).single()
        assertEquals(image.id(), repo.copyFile(1, 0, app))
        assertEquals(-1, repo.copyFile(1, 1, app))
        assertTrue(File(saved, "a.jpg").exists())
        assertTrue(repo.refreshList(app))
        assertSame(image, repo.getStatusesByType(0).first())
        assertTrue(image.isDownloaded)
        assertEquals(listOf("b.mp4", "c.opus"), repo.getVisibleStatuses(0).map { it.name })
    }

    @Test
    fun batchesReportTheirTotalEachItemDoneAndTheOutcome() = runBlocking {
        list(StatusPhone.tree)
        assertEquals(listOf(-2), repo.copyFileBatch(app, 0).toList())
        val (image, video) = repo.getStatusesByType(0).take(2).onEach { it.isSelected = true }
        // The video cannot be written (a folder holds its name): the batch goes on and reports it.
        File(saved, "b.mp4").mkdirs()
        assertEquals(listOf(Int.MIN_VALUE or 2, image.id(), -4, -1), repo.copyFileBatch(app, 0).toList())
        assertFalse(video.isDownloaded || File(saved, "b.mp4").exists())

        video.isSelected = false
        repo.copyFileBatch(app, 0).toList()
        val copies = repo.getSavedFileList(app, 0).onEach { it.isSelected = true }
        assertEquals(listOf(Int.MIN_VALUE or 1, copies.single().id(), -3, -1), repo.deleteFileBatch(0).toList())
        assertTrue(repo.getDownloadedByType(1).isEmpty() && saved.list()!!.isEmpty())
        assertFalse(image.isDownloaded)
    }

    @Test
    fun theFolderWatcherAddsAndDropsStatuses() = runBlocking {
        list(StatusPhone.tree, 1)
        val seen = Channel<List<String>>(Channel.UNLIMITED)
        val watching = launch(Dispatchers.IO) { repo.watchStatuses(1).collect { list -> seen.send(list.map { it.name }) } }
        delay(300)
        File(statuses, "d.jpg").writeText("d")
        assertEquals(listOf("d.jpg", "a.jpg"), withTimeout(5000) { seen.receive() })
        assertEquals("d.jpg", repo.getStatusesByType(0).first().name)
        File(statuses, "d.jpg").delete()
        assertEquals(listOf("a.jpg"), withTimeout(5000) { seen.receive() })
        assertEquals(3, repo.getStatusesByType(0).size)
        watching.cancel()
    }
}
