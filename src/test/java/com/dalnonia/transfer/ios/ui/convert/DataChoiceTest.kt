package com.dalnonia.transfer.ios.ui.convert

import android.database.sqlite.SQLiteDatabase
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.ShadowStorageSpace
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.IosPhones
import com.dalnonia.transfer.ios.chooseAndroidToIphone
import com.dalnonia.transfer.ios.ui.transfer.CloseFindIPhoneActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AppConfig
import unnamed.FormatUtils2

/** What the user chooses on the data screen, and the space the phone has, decide what is converted. */
@RunWith(RobolectricTestRunner::class)
class DataChoiceTest {
    @After
    fun tearDown() {
        System.clearProperty(ShadowStorageSpace.FREE_BYTES_PROPERTY)
    }

    @Test
    fun onlyTheChosenTypesAreConvertedAndOnlyWithSpaceForThem() {
        val app = RuntimeEnvironment.getApplication()
        val phones = IosPhones()
        phones.saveKey()
        PlayStoreStandIn.recordPurchase(AppConfig.monthlyPlanSub.productId)
        val d = IosPhones.driver().chooseAndroidToIphone()
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
        assertTrue(d.waitUntil { d.find("btn_display_start")!!.isEnabled })

        // Attachments, twice the database and 300 MB must be free.
        System.setProperty(ShadowStorageSpace.FREE_BYTES_PROPERTY, "300000000")
        d.tap("btn_display_start")
        val need = 1500 + 2 * File(AppConfig.waIosDbDir, "msgstore.db").length() + 300_000_000
        assertTrue(d.waitUntil { d.find("not_enough_title_tv") != null })
        assertEquals(app.getString(R.string.size_not_enough_title, FormatUtils2.formatSizeDecimal(need)),
            (d.find("not_enough_title_tv") as TextView).text.toString())
        d.tap("not_enough_ok")
        System.clearProperty(ShadowStorageSpace.FREE_BYTES_PROPERTY)

        // Leaving voice notes out is confirmed first; "no" changes nothing.
        d.tap("rl_ios_select_notes").tap("btn_display_start")
        assertTrue(d.waitUntil { d.find("btn_ios_check_attach_no") != null })
        d.tap("btn_ios_check_attach_no")
        assertTrue(d.top is IosDataDisplayActivity)
        d.tap("btn_display_start")
        assertTrue(d.waitUntil { d.find("btn_ios_check_attach_yes") != null })
        d.tap("btn_ios_check_attach_yes")
        assertTrue(d.waitFor(CloseFindIPhoneActivity::class.java, 30_000))

        val manifest = SQLiteDatabase.openDatabase(AppConfig.waIosUsbOutDir + "/Manifest.db", null, SQLiteDatabase.OPEN_READONLY)
        val files = manifest.rawQuery("SELECT relativePath FROM Files WHERE flags = 1", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList()
        }
        manifest.close()
        assertTrue(files.any { it.endsWith("/IMG-1.jpg") })
        assertFalse(files.any { it.endsWith("/PTT-1.opus") })
        assertTrue("ChatStorage.sqlite" in files)
    }
}
