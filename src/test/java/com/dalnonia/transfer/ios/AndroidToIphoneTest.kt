package com.dalnonia.transfer.ios

import android.view.View
import android.widget.TextView
import com.android.billingclient.api.PlayStoreStandIn
import com.dalnonia.host.IPhoneStandIn
import com.dalnonia.host.VendorApiServer
import com.dalnonia.transfer.AppDriver
import com.dalnonia.transfer.R
import com.dalnonia.transfer.TestApp
import com.dalnonia.transfer.ios.ui.convert.IosDataDisplayActivity
import com.dalnonia.transfer.ios.ui.parse.NormalEteInputActivity
import com.dalnonia.transfer.ios.ui.parse.PhoneInputActivity
import com.dalnonia.transfer.ios.ui.parse.SmsAuthActivity
import com.dalnonia.transfer.ios.ui.transfer.CloseFindIPhoneActivity
import com.dalnonia.transfer.ios.ui.transfer.TransferIosActivity
import com.dalnonia.transfer.ios.ui.transfer.UsbConnectActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Job 4: the messenger's Android backup moved to the iPhone, from the transfer tab. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AndroidToIphoneTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theBackupsChatsReachTheIphone() {
        // An end-to-end backup with a password, of a number not yet verified here.
        val phones = IosPhones(format = 15)
        val d = IosPhones.driver()
        d.chooseAndroidToIphone()
        d.tapWhenShown("continue_decrypt").tap("tv_select_normal_btn")
        assertTrue(d.waitFor(PhoneInputActivity::class.java))
        d.type("number_input_et", "5551234567").tap("phone_input_next").tap("btn_two_step_close")
        assertTrue(d.waitFor(SmsAuthActivity::class.java))
        d.type("codeInputView", phones.codeSent()!!)
        assertTrue(d.waitFor(NormalEteInputActivity::class.java))
        d.type("normal_key_input_et", IosPhones.PASSWORD).tap("normal_key_start_btn")
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
        assertTrue(d.waitUntil { d.find("btn_display_start")!!.isEnabled })
        d.report()
        assertEquals(listOf("2", "1", "1"), listOf("tv_text_num", "tv_photo_num", "tv_voice_num").map { d.text(it) })

        // An unpaid user meets the subscribe screen; the test's own purchase lets the job go on.
        d.tap("btn_display_start")
        assertTrue(d.waitFor(SubscribeIosActivity::class.java))
        PlayStoreStandIn.approveNextPurchase()
        d.tap("monthly_layout")
        assertTrue(d.waitFor(CloseFindIPhoneActivity::class.java, 30_000))
        assertEquals("102983", VendorApiServer.awaitRequest(VendorApiServer.REPORT_ORDER)!!.fields["goods_id"])
        d.tap("find_iphone_close_btn").tap("login_notice_next_btn")
        assertTrue(d.waitFor(UsbConnectActivity::class.java))

        TestApp.resetUsb()
        IPhoneStandIn.attach(app)
        assertTrue(d.waitUntil { d.find("next")!!.isEnabled })
        d.tap("next")
        assertTrue(d.waitFor(TransferIosActivity::class.java))
        assertTrue(d.waitUntil(30_000) { d.find("transfer_ios_success_view")!!.visibility == View.VISIBLE })
        d.report()
        assertTrue(d.textStandsOut("transfer_success_out_btn"))
        assertEquals(listOf("hello", "hi there"), phones.iphoneTexts())
        assertArrayEquals(phones.photo.readBytes(), phones.iphoneMedia("IMG-1.jpg").readBytes())
        assertArrayEquals(phones.voiceNote.readBytes(), phones.iphoneMedia("PTT-1.opus").readBytes())
    }

    @Test
    fun theKeyComesOnlyForTheBackupsNumberTheCaptchaAndTheRightCode() {
        val phones = IosPhones()
        File(phones.accounts, "${IosPhones.NUMBER}.properties").appendText("captcha=true\n")
        val d = IosPhones.driver()
        d.chooseAndroidToIphone()
        d.tapWhenShown("continue_decrypt")
        assertTrue(d.waitFor(PhoneInputActivity::class.java))

        // A number that does not end with the backup's digits is refused before any code is sent.
        d.type("number_input_et", "5551234500").tap("phone_input_next").tap("btn_two_step_close")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.phone_diff_error, "WhatsApp") })
        assertNull(phones.codeSent())

        // This number must answer the captcha before a code is sent; a wrong answer brings a new one.
        d.type("number_input_et", "5551234567").tap("phone_input_next").tap("btn_two_step_close")
        assertTrue(d.waitFor(SmsAuthActivity::class.java))
        assertTrue(d.waitUntil { d.find("captcha_code")?.isShown == true })
        val captcha = phones.codeSent()!!
        d.type("captcha_code", if (captcha == "000000") "111111" else "000000")
        assertTrue(d.waitUntil { (d.find("captcha_tips") as TextView).text == app.getString(R.string.captcha_verify_code_mismatch) })
        assertTrue(phones.codeSent() != captcha)
        d.type("captcha_code", phones.codeSent()!!)
        assertTrue(d.waitUntil { d.find("captcha_code") == null && File(phones.accounts, "codes.log").readText().contains(" sms ") })
        val code = phones.codeSent()!!
        d.type("codeInputView", if (code == "000000") "111111" else "000000")
        assertTrue(d.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.verify_code_error) })
        assertTrue(d.top is SmsAuthActivity)
        assertFalse(phones.keyGiven())

        d.type("codeInputView", code)
        assertTrue(d.waitFor(IosDataDisplayActivity::class.java))
        assertTrue(phones.keyGiven())
    }
}

private fun AppDriver.text(idName: String) = (find(idName) as TextView).text.toString()
