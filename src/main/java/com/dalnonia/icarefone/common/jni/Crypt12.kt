package com.dalnonia.icarefone.common.jni

/**
 * Loads Crypt12 on first access: the messenger's backup keys and files (account check by code,
 * key retrieval, decryption of crypt12/14/15 backups, encryption of a database as crypt14). The
 * names are JNI symbols, so the package, object and method names must not change.
 */
object Crypt12 {

    init {
        System.loadLibrary("Crypt12")
    }

    /**
     * Account requests by mode: 0 account state, 1 SMS code, 2 voice code, 3 check a code,
     * 4 captcha state, 6 in-app code. The JSON reply is written into rep[0].
     */
    external fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, rep: Array<String>): Int

    /**
     * Mode 5: sends the captcha answer; the JSON reply is written into rep[0].
     */
    external fun AuthByCode(
        mode: Int,
        account: String?,
        token: String?,
        code: String?,
        captcha: String?,
        rep: Array<String>
    ): Int

    external fun DecryptCrypt12ToDb(backup_path: String?, key_path: String?, db_path: String?): Int

    external fun DecryptCrypt15ToDb(backup_path: String?, key_path: String?, db_path: String?): Int

    external fun EncryptDbToCrypt14(db_path: String?, key_path: String?, backup_path: String?): Int

    external fun GetDecryptkey(
        full_phone: String?,
        crypt_path: String?,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int

    external fun GetE2EDecryptkey(
        full_phone: String?,
        password: String?,
        password_len: Int,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int

    /**
     * The last two digits of the account's phone number kept in a crypt14 backup, written into
     * suffix[0]; 0 on success.
     */
    external fun GetTwoSuffixFromCrypt14(backup_path: String?, suffix: Array<String>): Int

    external fun GetTwoSuffixFromCrypt15(backup_path: String?, suffix: Array<String>): Int

}
