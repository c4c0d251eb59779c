// Stand-in for the vendor's native library Crypt12 behind com.dalnonia.icarefone.common.jni.Crypt12:
// the messenger's Android backups and the account service that gives their keys.
//
// Backup file (msgstore.db.crypt12 / .crypt14 / .crypt15) as this stand-in writes and reads it:
//   bytes 0-3      "MSGB"
//   byte  4        format: 12, 14 or 15
//   bytes 5-6      the last two digits of the account's phone number (ASCII)
//   bytes 7-18     a random 12-byte nonce
//   bytes 19..n-3  AES-256-GCM (128-bit tag) of the deflated database, bytes 0-18 authenticated
//                  with it
//   bytes n-2,n-1  the two digits again (a crypt12 backup is read from its end)
// The key is the last 32 bytes of the key file. A key file the account service writes holds
// "<full phone number>\n" followed by the 32 key bytes; a 64-digit key typed in the app is
// written as the 32 bytes alone. BackupCipher.write makes such a backup from a database.
// Decrypt codes: 0 done, 101 no backup, 102 no usable key file, 108 not a backup of that format,
// 109 the key does not open it, 110 the database could not be written.
//
// The account service keeps its accounts in the folder named by the system property
// transfer.accounts (without it the service cannot be reached: code 104):
//   <full number>.properties   key=<the account's backup key, 64 hex digits>
//                              password=<password of its end-to-end encrypted backup>
//                              device=<the device it is active on; in-app codes go there>
//                              twoStep=true      the key is refused (two-step verification)
//                              captcha=true      code requests need a captcha first (six digits in a picture)
//                              verified=true     written once a code is confirmed
//                              captchaPassed=true  written once a captcha is answered
//   codes.log                  "<time ms> <full number> <sms|voice|inapp|captcha> <code>" for
//                              each code sent; the code is also logged (tag AccountStandIn).
//                              Entered codes are checked against the last one sent; an
//                              account gets at most 5 codes and 5 captchas an hour.
//   keys.log                   "<time ms> <full number> <orderid> <token>" for each key given
// AuthByCode answers in rep[0] with the JSON of SmsAuthModel (modes 1, 2, 6 code requests, 4
// captcha, 5 captcha answer) or AuthResultModel (0 state, 3 code check). A key comes back
// (GetDecryptkey / GetE2EDecryptkey) only for a verified account without two-step verification
// and with an order id and token: 0 written, 1 no account, 2 not verified, 3 two-step, 4 no
// order, 5 no key kept, -2 no end-to-end password given, 103 a wrong one.
package com.dalnonia.host

import android.util.Base64
import android.util.Log
import com.dalnonia.icarefone.common.jni.Crypt12
import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.security.SecureRandom
import java.util.Properties
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = Crypt12::class, isInAndroidSdk = false)
class ShadowCrypt12 {

    @Implementation
    fun DecryptCrypt12ToDb(crypt_path: String?, key_path: String?, db_path: String?): Int =
        BackupCipher.read(crypt_path, key_path, db_path, setOf(12, 14))

    @Implementation
    fun DecryptCrypt15ToDb(crypt_path: String?, key_path: String?, db_path: String?): Int =
        BackupCipher.read(crypt_path, key_path, db_path, setOf(15))

    @Implementation
    fun EncryptDbToCrypt14(db_path: String?, key_path: String?, crypt_path: String?): Int {
        val db = File(db_path ?: return BackupCipher.NO_BACKUP)
        if (!db.isFile) return BackupCipher.NO_BACKUP
        val keyFile = File(key_path ?: return BackupCipher.NO_KEY)
        val key = BackupCipher.keyOf(keyFile) ?: return BackupCipher.NO_KEY
        val phone = BackupCipher.phoneOf(keyFile) ?: keyFile.name.substringBefore('_').filter { it.isDigit() }
        if (phone.length < 2) return BackupCipher.NO_KEY
        return BackupCipher.write(db, key, 14, phone.takeLast(2), File(crypt_path ?: return BackupCipher.NOT_WRITTEN))
    }

    @Implementation
    fun GetTwoSuffixFromCrypt14(crypt_path: String?, out: Array<String>): Int = suffix(crypt_path, 14, out)

    @Implementation
    fun GetTwoSuffixFromCrypt15(crypt_path: String?, out: Array<String>): Int = suffix(crypt_path, 15, out)

    private fun suffix(path: String?, format: Int, out: Array<String>): Int {
        val header = BackupCipher.header(File(path ?: return BackupCipher.NO_BACKUP)) ?: return BackupCipher.NO_BACKUP
        if (header[4].toInt() != format) return BackupCipher.WRONG_FORMAT
        out[0] = String(header, 5, 2, Charsets.US_ASCII)
        return 0
    }

    @Implementation
    fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, rep: Array<String>): Int =
        AccountStore.auth(mode, account, token, code, null, rep)

    @Implementation
    fun AuthByCode(mode: Int, account: String?, token: String?, code: String?, captcha: String?, rep: Array<String>): Int =
        AccountStore.auth(mode, account, token, code, captcha, rep)

    @Implementation
    fun GetDecryptkey(phone: String?, crypt_path: String?, key_path: String?, orderid: String?, token: String?): Int =
        AccountStore.giveKey(phone, null, key_path, orderid, token)

    @Implementation
    fun GetE2EDecryptkey(
        phone: String?,
        password: String?,
        password_len: Int,
        key_path: String?,
        orderid: String?,
        token: String?
    ): Int {
        if (password.isNullOrEmpty() || password.length != password_len) return AccountStore.NO_PASSWORD
        return AccountStore.giveKey(phone, password, key_path, orderid, token)
    }
}

/** The stand-in's backup file format (described at the top of this file). */
object BackupCipher {
    const val NO_BACKUP = 101
    const val NO_KEY = 102
    const val WRONG_FORMAT = 108
    const val WRONG_KEY = 109
    const val NOT_WRITTEN = 110
    private val MAGIC = "MSGB".toByteArray(Charsets.US_ASCII)
    private const val HEADER = 19
    private val random = SecureRandom()

    /** The key in [keyFile]: its last 32 bytes, or null when it is shorter. */
    fun keyOf(keyFile: File): ByteArray? {
        if (!keyFile.isFile) return null
        val bytes = keyFile.readBytes()
        return if (bytes.size < 32) null else bytes.copyOfRange(bytes.size - 32, bytes.size)
    }

    /** The phone number a key file of the account service names, or null for a bare key. */
    fun phoneOf(keyFile: File): String? {
        val bytes = keyFile.readBytes()
        if (bytes.size <= 32) return null
        return String(bytes, 0, bytes.size - 32, Charsets.US_ASCII).trim().takeIf { it.isNotEmpty() }
    }

    /** Writes [db] encrypted under [key] as a backup of [format] for a number ending in [digits]. */
    fun write(db: File, key: ByteArray, format: Int, digits: String, out: File): Int {
        if (key.size != 32 || digits.length != 2) return NO_KEY
        val packed = ByteArrayOutputStream()
        DeflaterOutputStream(packed, Deflater(Deflater.BEST_COMPRESSION)).use { it.write(db.readBytes()) }
        val header = ByteArray(HEADER)
        MAGIC.copyInto(header)
        header[4] = format.toByte()
        digits.toByteArray(Charsets.US_ASCII).copyInto(header, 5)
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        nonce.copyInto(header, 7)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(header)
        val sealed = cipher.doFinal(packed.toByteArray())
        return try {
            out.parentFile?.mkdirs()
            out.outputStream().use {
                it.write(header)
                it.write(sealed)
                it.write(header, 5, 2)
            }
            0
        } catch (e: Exception) {
            NOT_WRITTEN
        }
    }

    /** The first 19 bytes of a backup of this format, or null when [backup] is none. */
    fun header(backup: File): ByteArray? {
        if (!backup.isFile || backup.length() < HEADER + 2 + 16) return null
        val bytes = backup.inputStream().use { input -> ByteArray(HEADER).also { input.read(it) } }
        return if (bytes.copyOfRange(0, 4).contentEquals(MAGIC)) bytes else null
    }

    fun read(cryptPath: String?, keyPath: String?, dbPath: String?, formats: Set<Int>): Int {
        val backup = File(cryptPath ?: return NO_BACKUP)
        val header = header(backup) ?: return if (backup.isFile) WRONG_FORMAT else NO_BACKUP
        if (header[4].toInt() !in formats) return WRONG_FORMAT
        val key = keyOf(File(keyPath ?: return NO_KEY)) ?: return NO_KEY
        val bytes = backup.readBytes()
        val plain = try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, header, 7, 12))
            cipher.updateAAD(header)
            cipher.doFinal(bytes, HEADER, bytes.size - HEADER - 2)
        } catch (e: Exception) {
            return WRONG_KEY
        }
        return try {
            val out = File(dbPath ?: return NOT_WRITTEN)
            out.parentFile?.mkdirs()
            InflaterInputStream(plain.inputStream()).use { input -> out.outputStream().use { input.copyTo(it) } }
            0
        } catch (e: Exception) {
            NOT_WRITTEN
        }
    }
}

/** The account and key service (described at the top of this file). */
object AccountStore {
    const val STORE_PROPERTY = "transfer.accounts"
    const val UNREACHABLE = 104
    const val NO_ACCOUNT = 1
    const val NOT_VERIFIED = 2
    const val TWO_STEP = 3
    const val NO_ORDER = 4
    const val NO_KEY = 5
    const val NO_PASSWORD = -2
    const val WRONG_PASSWORD = 103
    private const val TAG = "AccountStandIn"
    private const val MAX_CODES = 5
    private const val MAX_CAPTCHAS = 5
    private const val HOUR = 3_600_000L
    private val waits = mapOf("sms" to 60, "voice" to 120, "inapp" to 60)
    private val random = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    private class Sent(val time: Long, val number: String, val kind: String, val code: String)

    private fun store(): File? = System.getProperty(STORE_PROPERTY)?.let { File(it) }?.takeIf { it.isDirectory }

    private fun accountFile(store: File, number: String) = File(store, "$number.properties")

    private fun load(file: File): Properties? {
        if (!file.isFile) return null
        return Properties().also { p -> file.inputStream().use { p.load(it) } }
    }

    private fun save(file: File, props: Properties) {
        file.outputStream().use { props.store(it, null) }
    }

    private fun sent(store: File, number: String): List<Sent> {
        val log = File(store, "codes.log")
        if (!log.isFile) return emptyList()
        return log.readLines().mapNotNull { line ->
            val parts = line.trim().split(" ")
            if (parts.size == 4 && parts[1] == number) Sent(parts[0].toLongOrNull() ?: 0L, parts[1], parts[2], parts[3]) else null
        }
    }

    private fun send(store: File, number: String, kind: String, length: Int): String {
        val code = (1..length).map { random.nextInt(10) }.joinToString("")
        File(store, "codes.log").appendText("${System.currentTimeMillis()} $number $kind $code\n")
        Log.i(TAG, "$kind code for +$number: $code")
        return code
    }

    private fun reply(rep: Array<String>, vararg fields: Pair<String, Any?>): Int {
        rep[0] = gson.toJson(linkedMapOf(*fields).filterValues { it != null })
        return 0
    }

    /** Seconds before a code of [kind] may be sent again, after [list]. */
    private fun waitFor(list: List<Sent>, kind: String, now: Long): Int {
        val last = list.lastOrNull { it.kind == kind } ?: return 0
        val left = waits.getValue(kind) - ((now - last.time) / 1000).toInt()
        return if (left > 0) left else 0
    }

    @Synchronized
    fun auth(mode: Int, account: String?, token: String?, code: String?, captcha: String?, rep: Array<String>): Int {
        val store = store() ?: return UNREACHABLE
        val number = (account.orEmpty() + token.orEmpty()).filter { it.isDigit() }
        val file = accountFile(store, number)
        val props = load(file) ?: return reply(rep, "status" to "fail", "reason" to "no_account")
        val device = props.getProperty("device")?.takeIf { it.isNotEmpty() }
        val list = sent(store, number)
        val now = System.currentTimeMillis()
        when (mode) {
            0 -> return if (props.getProperty("verified") == "true") {
                reply(rep, "status" to "ok", "oldDevice" to device)
            } else {
                reply(rep, "status" to "fail", "reason" to "not_verified", "oldDevice" to device)
            }
            1, 2, 6 -> {
                val kind = when (mode) {
                    1 -> "sms"
                    2 -> "voice"
                    else -> "inapp"
                }
                if (props.getProperty("captcha") == "true" && props.getProperty("captchaPassed") != "true") {
                    return reply(rep, "status" to "fail", "reason" to "captcha")
                }
                if (kind == "inapp" && device == null) {
                    return reply(rep, "status" to "fail", "reason" to "no_device")
                }
                if (list.count { it.kind != "captcha" && now - it.time < HOUR } >= MAX_CODES) {
                    return reply(rep, "status" to "fail", "reason" to "too_many")
                }
                if (waitFor(list, kind, now) > 0) {
                    return reply(rep, "status" to "fail", "reason" to "wait",
                        "smsWait" to waitFor(list, "sms", now), "voiceWait" to waitFor(list, "voice", now))
                }
                send(store, number, kind, 6)
                val after = sent(store, number)
                return reply(rep, "status" to "ok", "smsWait" to waitFor(after, "sms", now), "voiceWait" to waitFor(after, "voice", now))
            }
            3 -> {
                val last = list.lastOrNull { it.kind != "captcha" }
                    ?: return reply(rep, "status" to "fail", "reason" to "no_code")
                if (code.orEmpty().trim() != last.code) {
                    return reply(rep, "status" to "fail", "reason" to "mismatch")
                }
                if (props.getProperty("twoStep") == "true") {
                    return reply(rep, "status" to "fail", "reason" to "key_error", "oldDevice" to device)
                }
                props.setProperty("verified", "true")
                save(file, props)
                return reply(rep, "status" to "ok", "oldDevice" to device)
            }
            4 -> {
                if (list.count { it.kind == "captcha" && now - it.time < HOUR } >= MAX_CAPTCHAS) {
                    return reply(rep, "status" to "fail", "reason" to "too_many")
                }
                val text = send(store, number, "captcha", 6)
                return reply(rep, "status" to "ok", "reason" to "captcha", "image" to CaptchaImage.png(text))
            }
            5 -> {
                val last = list.lastOrNull { it.kind == "captcha" }
                    ?: return reply(rep, "status" to "fail", "reason" to "no_code")
                if (captcha.orEmpty().trim() == last.code) {
                    props.setProperty("captchaPassed", "true")
                    save(file, props)
                    return reply(rep, "status" to "ok")
                }
                if (list.count { it.kind == "captcha" && now - it.time < HOUR } >= MAX_CAPTCHAS) {
                    return reply(rep, "status" to "fail", "reason" to "too_many")
                }
                val text = send(store, number, "captcha", 6)
                return reply(rep, "status" to "fail", "reason" to "mismatch", "image" to CaptchaImage.png(text))
            }
            else -> {
                reply(rep, "status" to "fail", "reason" to "unknown_mode")
                return -1
            }
        }
    }

    /** Writes the account's key to [keyPath]; [password] is the end-to-end password, if asked for. */
    @Synchronized
    fun giveKey(phone: String?, password: String?, keyPath: String?, orderid: String?, token: String?): Int {
        val store = store() ?: return UNREACHABLE
        val number = phone.orEmpty().filter { it.isDigit() }
        val props = load(accountFile(store, number)) ?: return NO_ACCOUNT
        if (props.getProperty("verified") != "true") return NOT_VERIFIED
        if (props.getProperty("twoStep") == "true") return TWO_STEP
        if (orderid.isNullOrEmpty() || token.isNullOrEmpty()) return NO_ORDER
        if (password != null && password != props.getProperty("password")) return WRONG_PASSWORD
        val hex = props.getProperty("key")?.trim().orEmpty()
        if (hex.length != 64 || !hex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return NO_KEY
        val key = ByteArray(32) { i -> hex.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        val out = File(keyPath ?: return NO_KEY)
        out.parentFile?.mkdirs()
        out.outputStream().use {
            it.write("$number\n".toByteArray(Charsets.US_ASCII))
            it.write(key)
        }
        File(store, "keys.log").appendText("${System.currentTimeMillis()} $number $orderid $token\n")
        return 0
    }
}

/** A captcha picture: the digits drawn black on white in a small block font, as a Base64 PNG. */
object CaptchaImage {
    private val FONT = arrayOf(
        "111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
        "111100111001111", "111100111101111", "111001010010010", "111101111101111", "111101111001111"
    )
    private const val SCALE = 6

    fun png(text: String): String {
        val width = SCALE * (2 + text.length * 4 - 1)
        val height = SCALE * 7
        val rows = ByteArrayOutputStream()
        for (y in 0 until height) {
            rows.write(0)
            for (x in 0 until width) {
                val cellX = x / SCALE - 1
                val cellY = y / SCALE - 1
                val digit = cellX / 4
                val column = cellX % 4
                val ink = cellX >= 0 && cellY in 0..4 && digit < text.length && column < 3 &&
                    FONT[text[digit] - '0'][cellY * 3 + column] == '1'
                rows.write(if (ink) 0 else 255)
            }
        }
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val ihdr = ByteArrayOutputStream()
        DataOutputStream(ihdr).apply {
            writeInt(width)
            writeInt(height)
            writeByte(8)
            writeByte(0)
            writeByte(0)
            writeByte(0)
            writeByte(0)
        }
        chunk(out, "IHDR", ihdr.toByteArray())
        val packed = ByteArrayOutputStream()
        DeflaterOutputStream(packed).use { it.write(rows.toByteArray()) }
        chunk(out, "IDAT", packed.toByteArray())
        chunk(out, "IEND", ByteArray(0))
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun chunk(out: ByteArrayOutputStream, type: String, data: ByteArray) {
        val stream = DataOutputStream(out)
        stream.writeInt(data.size)
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        stream.write(typeBytes)
        stream.write(data)
        val crc = CRC32()
        crc.update(typeBytes)
        crc.update(data)
        stream.writeInt(crc.value.toInt())
    }
}
