// Stand-in for the vendor's native library libCrypt12 behind
// com.dalnonia.icarefone.common.jni.Crypt12, and for the account and key service it talks to.
//
// Backup files (msgstore.db.crypt12 / .crypt14 / .crypt15) as this stand-in reads and writes them:
//   bytes 0-3    "STBK"
//   byte  4      format: 12, 14 or 15
//   bytes 5-6    the last two digits of the account's phone number (ASCII)
//   bytes 7-18   a 12-byte nonce
//   then         AES-256-GCM (128-bit tag at its end) of the zlib-deflated database, with
//                bytes 0-6 as additional authenticated data
//   crypt12 only: the two phone digits again as the file's last two bytes
// Key files: the key is a file's last 32 bytes (a 64-digit end-to-end key written as bytes is
// exactly that). DecryptCrypt12ToDb reads formats 12 and 14, DecryptCrypt15ToDb format 15.
// Codes: 0 done, 101 not a backup of that format, 102 no usable key file, 109 the key does not
// open the backup, 110 the database could not be written.
//
// The account service keeps its accounts in the folder named by the setting (system property)
// transfer.accounts, one folder per account, named by its digits (country code then number):
//   key        the account's backup key (its last 32 bytes)
//   password   the account's end-to-end backup password (crypt15 backups)
//   device     the device that holds the account now (answered as oldDevice)
//   captcha    present: a captcha must be passed before codes are sent
//   code, captcha_answer, verified   written by the service
// A code is sent by writing "<account> <sms|voice|inapp|captcha> <code>" to codes.log in that
// folder; it is checked against what was sent. A key is given (written to the requested path) only
// to an account verified by a code. AuthByCode modes: 0 state, 1 SMS, 2 voice, 3 check a code,
// 4 captcha picture, 5 captcha answer, 6 in-app code; replies {"status":"ok"|"fail","reason":...}.
// Key codes: 0 written, 103 wrong end-to-end password, 107 no verified account or no key.
package com.dalnonia.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import com.dalnonia.icarefone.common.jni.Crypt12
import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.zip.Deflater
import java.util.zip.Inflater
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Crypt12::class, isInAndroidSdk = false)
class ShadowCrypt12 {

    @Implementation
    fun DecryptCrypt12ToDb(backup_path: String?, key_path: String?, db_path: String?): Int =
        decrypt(setOf(12, 14), backup_path, key_path, db_path)

    @Implementation
    fun DecryptCrypt15ToDb(backup_path: String?, key_path: String?, db_path: String?): Int =
        decrypt(setOf(15), backup_path, key_path, db_path)

    @Implementation
    fun EncryptDbToCrypt14(db_path: String?, key_path: String?, backup_path: String?): Int {
        val db = File(db_path ?: return 101).takeIf { it.isFile } ?: return 101
        val key = readKey(key_path) ?: return 102
        val digits = Regex("-(\\d+)_").find(File(key_path!!).name)?.groupValues?.get(1)?.takeLast(2)?.padStart(2, '0') ?: "00"
        val out = File(backup_path ?: return 110)
        out.parentFile?.mkdirs()
        out.writeBytes(encrypt(14, digits, key, db.readBytes()))
        return 0
    }

    @Implementation
    fun GetTwoSuffixFromCrypt14(backup_path: String?, suffix: Array<String>): Int = suffix(14, backup_path, suffix)

    @Implementation
    fun GetTwoSuffixFromCrypt15(backup_path: String?, suffix: Array<String>): Int = suffix(15, backup_path, suffix)

    @Implementation
    fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, rep: Array<String>): Int =
        auth(mode, account, token, code, null, rep)

    @Implementation
    fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, captcha: String?, rep: Array<String>): Int =
        auth(mode, account, token, code, captcha, rep)

    @Implementation
    fun GetDecryptkey(full_phone: String?, crypt_path: String?, key_path: String?, orderid: String?, token: String?): Int {
        val account = verifiedAccount(full_phone) ?: return 107
        return giveKey(account, key_path)
    }

    @Implementation
    fun GetE2EDecryptkey(
        full_phone: String?,
        password: String?,
        password_len: Int,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int {
        val account = verifiedAccount(full_phone) ?: return 107
        val stored = File(account, "password").takeIf { it.isFile }?.readText()?.trim() ?: return 103
        if (password == null || password.take(password_len) != stored) return 103
        return giveKey(account, key_path)
    }

    private fun decrypt(formats: Set<Int>, backupPath: String?, keyPath: String?, dbPath: String?): Int {
        val bytes = File(backupPath ?: return 101).takeIf { it.isFile }?.readBytes() ?: return 101
        if (bytes.size < HEADER + 12 + 16 || String(bytes, 0, 4, Charsets.US_ASCII) != MAGIC) return 101
        val format = bytes[4].toInt()
        if (format !in formats) return 101
        val key = readKey(keyPath) ?: return 102
        val end = if (format == 12) bytes.size - 2 else bytes.size
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, bytes, HEADER, 12))
            cipher.updateAAD(bytes, 0, HEADER)
            inflate(cipher.doFinal(bytes, HEADER + 12, end - HEADER - 12))
        } catch (e: Exception) {
            return 109
        }
        return try {
            val out = File(dbPath ?: return 110)
            out.parentFile?.mkdirs()
            out.writeBytes(plain)
            0
        } catch (e: Exception) {
            110
        }
    }

    private fun suffix(format: Int, backupPath: String?, suffix: Array<String>): Int {
        val bytes = File(backupPath ?: return 101).takeIf { it.isFile }?.readBytes() ?: return 101
        if (bytes.size < HEADER || String(bytes, 0, 4, Charsets.US_ASCII) != MAGIC || bytes[4].toInt() != format) return 101
        suffix[0] = String(bytes, 5, 2, Charsets.US_ASCII)
        return 0
    }

    private fun auth(mode: Int, country: String?, phone: String?, code: String?, captcha: String?, rep: Array<String>): Int {
        val name = digits(country, phone)
        val account = accounts()?.let { File(it, name) }?.takeIf { it.isDirectory }
        val reply: Map<String, Any?> = when {
            account == null -> fail("no_account")
            mode == 0 -> stateOf(account)
            mode == 1 || mode == 2 || mode == 6 -> sendCode(account, name, if (mode == 1) "sms" else if (mode == 2) "voice" else "inapp")
            mode == 3 -> checkCode(account, code)
            mode == 4 -> captchaPicture(account, name)
            mode == 5 -> checkCaptcha(account, captcha)
            else -> fail("mode")
        }
        if (rep.isNotEmpty()) rep[0] = gson.toJson(reply)
        return if (reply["status"] == "ok") 0 else 1
    }

    private fun stateOf(account: File): Map<String, Any?> {
        val device = File(account, "device").takeIf { it.isFile }?.readText()?.trim()
        return if (File(account, "verified").exists()) {
            mapOf("status" to "ok", "oldDevice" to device)
        } else {
            mapOf("status" to "fail", "reason" to "unverified", "oldDevice" to device)
        }
    }

    private fun sendCode(account: File, name: String, channel: String): Map<String, Any?> {
        if (File(account, "captcha").exists()) return fail("captcha")
        val code = (0 until 6).map { random.nextInt(10) }.joinToString("")
        File(account, "code").writeText(code)
        send(name, channel, code)
        return mapOf("status" to "ok", "smsWait" to WAIT_SECONDS, "voiceWait" to WAIT_SECONDS)
    }

    private fun checkCode(account: File, code: String?): Map<String, Any?> {
        val sent = File(account, "code").takeIf { it.isFile }?.readText() ?: return fail("no_code")
        if (code?.trim() != sent) return fail("mismatch")
        File(account, "code").delete()
        File(account, "verified").writeText("verified")
        return mapOf("status" to "ok")
    }

    private fun captchaPicture(account: File, name: String): Map<String, Any?> {
        if (!File(account, "captcha").exists()) return mapOf("status" to "ok")
        val answer = (0 until 4).map { random.nextInt(10) }.joinToString("")
        File(account, "captcha_answer").writeText(answer)
        send(name, "captcha", answer)
        val bitmap = Bitmap.createBitmap(160, 60, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawText(answer, 20f, 42f, Paint().apply { color = Color.BLACK; textSize = 36f })
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        return mapOf("status" to "ok", "image" to Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))
    }

    private fun checkCaptcha(account: File, answer: String?): Map<String, Any?> {
        val expected = File(account, "captcha_answer").takeIf { it.isFile }?.readText() ?: return fail("no_code")
        if (answer?.trim() != expected) return fail("mismatch")
        File(account, "captcha_answer").delete()
        File(account, "captcha").delete()
        return mapOf("status" to "ok")
    }

    private fun verifiedAccount(fullPhone: String?): File? {
        val account = accounts()?.let { File(it, digits(fullPhone, null)) } ?: return null
        return account.takeIf { File(it, "verified").exists() }
    }

    private fun giveKey(account: File, keyPath: String?): Int {
        val key = File(account, "key").takeIf { it.isFile }?.readBytes()?.takeIf { it.size >= 32 } ?: return 107
        val out = File(keyPath ?: return 107)
        out.parentFile?.mkdirs()
        out.writeBytes(key)
        return 0
    }

    private fun send(account: String, channel: String, code: String) {
        val store = accounts() ?: return
        synchronized(ShadowCrypt12::class.java) {
            File(store, "codes.log").appendText("$account $channel $code\n")
        }
    }

    private fun fail(reason: String): Map<String, Any?> = mapOf("status" to "fail", "reason" to reason)

    private fun accounts(): File? = System.getProperty("transfer.accounts")?.let { File(it) }

    private fun digits(a: String?, b: String?) = ((a ?: "") + (b ?: "")).filter { it.isDigit() }

    companion object {
        private const val MAGIC = "STBK"
        private const val HEADER = 7
        private const val WAIT_SECONDS = 60
        private val gson = Gson()
        private val random = SecureRandom()

        private fun readKey(path: String?): ByteArray? {
            val bytes = File(path ?: return null).takeIf { it.isFile }?.readBytes() ?: return null
            if (bytes.size < 32) return null
            val key = bytes.copyOfRange(bytes.size - 32, bytes.size)
            return key.takeIf { k -> k.any { it.toInt() != 0 } }
        }

        /** A backup file in the layout above: tests and EncryptDbToCrypt14 write them this way. */
        @JvmStatic
        fun encrypt(format: Int, phoneDigits: String, key: ByteArray, database: ByteArray): ByteArray {
            val header = MAGIC.toByteArray(Charsets.US_ASCII) + byteArrayOf(format.toByte()) +
                phoneDigits.takeLast(2).padStart(2, '0').toByteArray(Charsets.US_ASCII)
            val nonce = ByteArray(12).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.copyOfRange(key.size - 32, key.size), "AES"), GCMParameterSpec(128, nonce))
            cipher.updateAAD(header)
            val body = header + nonce + cipher.doFinal(deflate(database))
            return if (format == 12) body + header.copyOfRange(5, 7) else body
        }

        private fun deflate(data: ByteArray): ByteArray {
            val deflater = Deflater()
            deflater.setInput(data)
            deflater.finish()
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            deflater.end()
            return out.toByteArray()
        }

        private fun inflate(data: ByteArray): ByteArray {
            val inflater = Inflater()
            inflater.setInput(data)
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val n = inflater.inflate(buffer)
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw IllegalStateException("truncated")
                out.write(buffer, 0, n)
            }
            inflater.end()
            return out.toByteArray()
        }
    }
}
