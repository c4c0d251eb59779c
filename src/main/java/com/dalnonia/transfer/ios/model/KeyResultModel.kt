package com.dalnonia.transfer.ios.model

/**
 * The outcome of a key request (DecryptKeyManager.decryptWithRetry, i.e. Crypt12.GetDecryptkey /
 * GetE2EDecryptkey): [code] is the native result and [path] the key file it was asked to write.
 * Codes: 0 the key file was written; 104 and 106 the key server could not be reached; 105 too many
 * requests; -2 and 103 the backup's end-to-end password is missing or wrong; anything else the key
 * could not be had.
 */
class KeyResultModel(private val path: String, val code: Int) {

    @get:JvmName("successState")
    val isSuccess: Boolean get() = code == CODE_SUCCESS

    @get:JvmName("networkErrorState")
    val isNetworkError: Boolean get() = code == CODE_NO_SERVER || code == CODE_TIMEOUT

    @get:JvmName("limitErrorState")
    val isLimitError: Boolean get() = code == CODE_LIMIT

    val isLimit: Boolean get() = isLimitError

    val isLimited: Boolean get() = isLimitError

    val isBackRequired: Boolean get() = code == CODE_NO_PASSWORD || code == CODE_BAD_PASSWORD

    /** The key file's path. */
    @get:JvmName("keyPath")
    val key: String get() = path

    fun isSuccess(): Boolean = isSuccess

    fun isNetworkError(): Boolean = isNetworkError

    fun isLimitError(): Boolean = isLimitError

    fun getKey(): String = path

    companion object {
        const val CODE_SUCCESS = 0
        const val CODE_NO_PASSWORD = -2
        const val CODE_BAD_PASSWORD = 103
        const val CODE_NO_SERVER = 104
        const val CODE_LIMIT = 105
        const val CODE_TIMEOUT = 106
    }
}
