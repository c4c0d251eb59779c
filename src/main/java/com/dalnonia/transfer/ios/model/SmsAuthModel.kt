package com.dalnonia.transfer.ios.model

/**
 * The JSON reply that Crypt12.AuthByCode writes into rep[0] when a code is requested (in-app, SMS,
 * voice) and for the captcha steps:
 * {"status":"ok"|"fail","reason":"captcha"|"inapp"|"wait"|"too_many"|"mismatch"|<other>,
 *  "smsWait":<seconds>,"voiceWait":<seconds>,"image":"<captcha picture, Base64>"}
 * Every key but status may be absent.
 */
class SmsAuthModel {
    private var status: String? = null
    private var reason: String? = null
    private var smsWait: Int? = null
    private var voiceWait: Int? = null
    private var image: String? = null

    fun isSuccess(): Boolean = status == STATUS_OK

    fun isNeedCaptcha(): Boolean = reason == REASON_CAPTCHA

    fun isNeedInAppCode(): Boolean = reason == REASON_IN_APP

    fun isWaitLimit(): Boolean = reason == REASON_WAIT

    fun isTooManyRequests(): Boolean = reason == REASON_TOO_MANY

    fun isCaptchaTooMany(): Boolean = isTooManyRequests()

    fun isVerifyTooMany(): Boolean = isTooManyRequests()

    fun isCodeMismatch(): Boolean = reason == REASON_MISMATCH

    fun captchaImage(): String? = image

    fun getImageData(): String? = image

    fun getSmsWaitTime(): Int? = smsWait

    fun getVoiceWaitTime(): Int? = voiceWait

    fun getErrorMsg(): String? = reason

    companion object {
        const val STATUS_OK = "ok"
        const val REASON_CAPTCHA = "captcha"
        const val REASON_IN_APP = "inapp"
        const val REASON_WAIT = "wait"
        const val REASON_TOO_MANY = "too_many"
        const val REASON_MISMATCH = "mismatch"
    }
}
