package com.dalnonia.transfer.ios.model

/**
 * The JSON reply that Crypt12.AuthByCode writes into rep[0] when the account's state is asked
 * (mode 0) or an entered code is checked (mode 3):
 * {"status":"ok"|"fail","reason":"inapp"|"mismatch"|"wait"|"key_error"|<other>,
 *  "oldDevice":"<device the account was last used on>","waitTime":<seconds>}
 * "ok" means the account is verified on this device, so its key may be fetched.
 */
class AuthResultModel {
    private var status: String? = null
    private var reason: String? = null
    private var waitTime: Int? = null

    var oldDevice: String? = null
        private set

    @get:JvmName("successState")
    val isSuccess: Boolean get() = status == SmsAuthModel.STATUS_OK

    @get:JvmName("verifiedState")
    val isVerified: Boolean get() = isSuccess

    fun isSuccess(): Boolean = isSuccess

    fun isVerified(): Boolean = isSuccess

    fun isNeedInAppCode(): Boolean = reason == SmsAuthModel.REASON_IN_APP

    fun isCodeError(): Boolean = reason == SmsAuthModel.REASON_MISMATCH

    fun isWaiting(): Boolean = reason == SmsAuthModel.REASON_WAIT

    fun getWaitTime(): Int = waitTime ?: 0

    fun isKeyError(): Boolean = reason == REASON_KEY_ERROR

    companion object {
        /** The key cannot be given for this account (e.g. two-step verification is on). */
        const val REASON_KEY_ERROR = "key_error"
    }
}
