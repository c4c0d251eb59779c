package com.dalnonia.icarefone.common.jni

/**
 * The messenger's Android backups (msgstore.db.crypt12/14/15) and the account service that gives
 * their keys. Loads Crypt12 on first access. The names are JNI symbols, so the package, object and
 * method names must not change.
 */
object Crypt12 {

    init {
        System.loadLibrary("Crypt12")
    }

    /** Decrypts a crypt12/crypt14 backup with the key file into db_path. Returns 0 on success. */
    external fun DecryptCrypt12ToDb(crypt_path: String?, key_path: String?, db_path: String?): Int

    /** Decrypts a crypt15 backup with the key file into db_path. Returns 0 on success. */
    external fun DecryptCrypt15ToDb(crypt_path: String?, key_path: String?, db_path: String?): Int

    /** Encrypts db_path with the key file into a crypt14 backup at crypt_path. Returns 0 on success. */
    external fun EncryptDbToCrypt14(db_path: String?, key_path: String?, crypt_path: String?): Int

    /**
     * One step of the account check: mode 0 the account's state, 1 SMS code, 2 voice code, 3 check
     * the code, 4 captcha state, 6 in-app code. The JSON reply is written into rep[0].
     */
    external fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, rep: Array<String>): Int

    /** Mode 5: sends the captcha text. The JSON reply is written into rep[0]. */
    external fun AuthByCode(
        mode: Int,
        account: String?,
        token: String?,
        code: String?,
        captcha: String?,
        rep: Array<String>
    ): Int

    /** Writes the key of the account's backup to key_path. Returns 0 on success. */
    external fun GetDecryptkey(
        phone: String?,
        crypt_path: String?,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int

    /** Writes the key of the account's end-to-end backup, opened with its password, to key_path. */
    external fun GetE2EDecryptkey(
        phone: String?,
        password: String?,
        password_len: Int,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int

    /** Writes the last two digits of the backup's phone number into out[0]. Returns 0 on success. */
    external fun GetTwoSuffixFromCrypt14(crypt_path: String?, out: Array<String>): Int

    external fun GetTwoSuffixFromCrypt15(crypt_path: String?, out: Array<String>): Int

}
