package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.crop.CropImageActivity
import com.dalnonia.transfer.ios.IosPhones
import com.dalnonia.transfer.ios.chooseAndroidToIphone
import com.dalnonia.transfer.ios.tapWhenShown
import com.dalnonia.transfer.ios.ui.convert.IosDataDisplayActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import unnamed.AppConfig

/** The ways a backup's key is found or given, other than the phone number and SMS code. */
@RunWith(RobolectricTestRunner::class)
class DecryptMethodsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anEndToEndBackupOpensWithIts64DigitKeyOnly() {
        val phones = IosPhones(format = 15)
        val d = IosPhones.driver().answer(MediaStore.ACTION_PICK_IMAGES) { Activity.RESULT_OK to Intent().setData(Uri.fromFile(phones.keyPhoto())) }
        d.chooseAndroidToIphone().tapWhenShown("continue_decrypt").tap("tv_select_bit_btn")
        assertTrue(d.waitFor(ByteEteInputActivity::class.java))

        // Keys are pressed on the keyboard: hex digits show, other keys are refused.
        val cells = (0 until 16).map { "bit_input_et_${it / 4 + 1}_${it % 4 + 1}" }
        val groups = phones.keyHex.chunked(4)
        cells.forEachIndexed { i, cell -> d.press(cell, (if (i == 0) "x" else "") + groups[15 - i]) }
        assertEquals(groups[15], (d.find(cells[0]) as TextView).text.toString().lowercase())
        d.tap("bit_key_start_recognize_btn")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ete_bit_error_text) })
        assertTrue(d.top is ByteEteInputActivity)
        assertEquals(0, File(AppConfig.waIosKeyDir).list()!!.size)

        // With a cell emptied the button asks for a picture; its crop is read into the 16 cells,
        // and the user types over any cell that differs from the picture.
        d.type(cells[15], "").tap("bit_key_start_recognize_btn")
        assertTrue(d.waitFor(CropImageActivity::class.java))
        d.tap("crop_done_btn")
        assertTrue(d.waitUntil(60_000) { (d.find(cells[15]) as TextView).text.isNotEmpty() })
        val wrong = cells.indices.filter { (d.find(cells[it]) as TextView).text.toString() != groups[it] }
        assertTrue("cells read wrong: $wrong", wrong.size <= 4)
        wrong.forEach { d.type(cells[it], "").press(cells[it], groups[it]) }
        d.tap("bit_key_start_recognize_btn")
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
    }

    @Test
    fun anEndToEndBackupOfAVerifiedNumberOpensWithItsPassword() {
        val phones = IosPhones(format = 15)
        File(phones.accounts, "${IosPhones.NUMBER}.properties").appendText("verified=true\n")
        val d = IosPhones.driver().chooseAndroidToIphone()
        d.tapWhenShown("continue_decrypt").tap("tv_select_normal_btn")
        assertTrue(d.waitFor(PhoneInputActivity::class.java))
        d.type("number_input_et", "5551234567").tap("phone_input_next").tap("btn_two_step_close")
        assertTrue(d.waitFor(NormalEteInputActivity::class.java))

        // A wrong password is refused by the account service and asked for again.
        d.type("normal_key_input_et", "other words").tap("normal_key_start_btn")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.ete_input_back_please) })
        assertTrue(d.waitFor(NormalEteInputActivity::class.java))
        assertFalse(phones.keyGiven())

        d.type("normal_key_input_et", IosPhones.PASSWORD).tap("normal_key_start_btn")
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
        assertTrue(phones.keyGiven())
        assertEquals(null, phones.codeSent())
    }

    @Test
    fun aKeySavedForTheBackupOpensItWithoutTheNumber() {
        val phones = IosPhones()
        val saved = phones.saveKey(version = 15)

        // A key saved for another backup format is not tried: the number is asked for.
        val d = IosPhones.driver().chooseAndroidToIphone()
        assertTrue(d.waitFor(PhoneInputActivity::class.java))

        assertTrue(saved.delete())
        phones.saveKey(version = 14)
        d.chooseAndroidToIphone()
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
        assertEquals(null, phones.codeSent())
    }
}
