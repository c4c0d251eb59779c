package unnamed

import android.os.Looper
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.transfer.ios.connect.UsbConnectManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The iPhone flows' working folders: built, named after the iPhone, restored from, cleared. */
@RunWith(RobolectricTestRunner::class)
class CacheCleanerTest {
    @get:Rule
    val tmp = TemporaryFolder()
    private val wab = MessengerApp.WABusiness.value

    @Test
    fun theBackupBuiltForAnAppIsOneFolderNamedAfterTheConnectedIPhone() {
        CacheCleaner.clearCache()
        val built = File(CacheCleaner.resolveDir(wab))
        File(built, "Manifest.db").writeText("manifest")
        assertEquals(built.path, CacheCleaner.getUuidDir(wab))

        connectIPhone()
        assertTrue(CacheCleaner.renameUuid(wab))
        val named = File(AppConfig.waBusinessIosUsbDir, IPhoneStandIn.TEST_UDID)
        assertEquals("manifest", File(named, "Manifest.db").readText())
        assertFalse(built.exists())
        // Another app's folder is its own.
        assertEquals(File(AppConfig.waIosUsbOutDir).path, CacheCleaner.resolveDir(MessengerApp.WhatsApp.value))
    }

    @Test
    fun clearingEmptiesTheFoldersButKeepsTheCurrentTransfer() {
        val kept = File(AppConfig.waIosTempDir, "current/msgstore.db").apply { parentFile?.mkdirs(); writeText("db") }
        val stale = File(AppConfig.waBusinessIosTempDir, "old.db").apply { parentFile?.mkdirs(); writeText("old") }
        val backup = File(CacheCleaner.resolveDir(wab), "Manifest.db").apply { writeText("manifest") }
        val steps = ArrayList<Float>()
        CacheCleaner.setCachePath(kept.parent!!)
        CacheCleaner.clean()
        assertTrue(kept.isFile)
        assertFalse(stale.exists())
        assertTrue(File(AppConfig.waBusinessIosTempDir).isDirectory)
        assertTrue(backup.isFile)

        CacheCleaner.reset()
        CacheCleaner.clearCache(object : ProgressListener { override fun onProgress(progress: Float) { steps += progress } })
        assertFalse(kept.exists())
        assertFalse(backup.exists())
        assertEquals(0f, steps.first())
        assertEquals(10f, steps.last())
    }

    private fun connectIPhone() {
        val manager = UsbConnectManager.getInstance()
        IPhoneStandIn.prepare(tmp.newFolder("iphone"))
        val device = IPhoneStandIn.attach(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + 10_000
        // The manager starts the native USB layer in the background when it is first made.
        while (IPhoneStandIn.usbWorkDir == null && System.currentTimeMillis() < end) Thread.sleep(50)
        manager.connectDevice(device)
        while (!(manager.isConnected() && manager.getUdid() == IPhoneStandIn.TEST_UDID) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
