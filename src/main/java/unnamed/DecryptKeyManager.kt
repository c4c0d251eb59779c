package unnamed

import android.content.Context
import com.dalnonia.icarefone.common.jni.Crypt12
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

object DecryptKeyManager {

    // Calls itself again, at most twice, while the result signals a failed or empty key
    fun decryptWithRetry(
        retryCount: Int,
        crypt: String,
        e2eKey: String?,
        fullPhone: String,
        keyPath: String,
        orderid: String,
        token: String
    ): Int {
        val decryptKit = if (crypt.contains("crypt15")) {
            // A crypt15 name with no E2E key gives -2 without a native call. -2 is not a retry
            // code, so it is returned at once.
            if (e2eKey.isNullOrEmpty()) {
                -2
            } else {
                Crypt12.GetE2EDecryptkey(fullPhone, e2eKey, e2eKey.length, keyPath, orderid, token)
            }
        } else {
            Crypt12.GetDecryptkey(fullPhone, crypt, keyPath, orderid, token)
        }
        LogReporter.submitIosLog("create kit :$decryptKit")
        if (retryCount < 2) {
            if (crypt.contains("crypt15")) {
                if (decryptKit == 104 || decryptKit == 106) {
                    return decryptWithRetry(
                        retryCount + 1,
                        crypt,
                        e2eKey,
                        fullPhone,
                        keyPath,
                        orderid,
                        token
                    )
                }
            } else if (decryptKit == 0 && isKeyFileEmpty(keyPath) || (decryptKit == 1 || decryptKit == 2 || decryptKit == 3 || decryptKit == 4 || decryptKit == 5 || decryptKit == 6)) {
                LogReporter.submitIosLog("check 14 kit empty")
                return decryptWithRetry(
                    retryCount + 1,
                    crypt,
                    e2eKey,
                    fullPhone,
                    keyPath,
                    orderid,
                    token
                )
            }
        }
        return decryptKit
    }

    /**
     * Returns true when the path is null or empty, when the last 32 bytes of the file are all
     * zero, or when an IOException occurs. In the last two cases the file is deleted, so a retry
     * starts without it.
     */
    fun isKeyFileEmpty(keyFilePath: String?): Boolean {
        if (keyFilePath.isNullOrEmpty()) return true
        val keyFile = File(keyFilePath)
        try {
            val inputStream = FileInputStream(keyFile)
            val tail = ByteArray(32)
            inputStream.skip(keyFile.length() - 32)
            inputStream.read(tail, 0, 32)
            inputStream.close()
            for (i in 0..31) {
                if (tail[i].toInt() != 0) return false
            }
            keyFile.delete()
            return true
        } catch (e: IOException) {
            e.printStackTrace()
            keyFile.delete()
            return true
        }
    }

    fun writeKeyFile(context: Context, type: String, inHex: String, code: String, phone: String, crypt: String): String {
        val backupFile = AppPrefs.getInstance().getBackupFile(context)
        val updateDate = backupFile?.update
        // The !! throws if no backup file is saved or its update time is null. Example: code "1",
        // phone "555" and crypt "msgstore.db.crypt14" give "1-555_<formatted time>-v14".
        val fileName = "$code-$phone" + "_" + FormatUtils2.formatFileTime(updateDate!!) + cryptVersionSuffix(crypt)
        // Any unknown type falls back to the WhatsApp key directory.
        val dir = when (type) {
            MessengerApp.WhatsApp.value -> AppConfig.waIosKeyDir
            MessengerApp.WABusiness.value -> AppConfig.waBusinessIosKeyDir
            MessengerApp.GBWhatsApp.value -> AppConfig.gbIosKeyDir
            else -> AppConfig.waIosKeyDir
        }
        if (!File(dir).exists()) {
            File(dir).mkdirs()
        }
        // No separator is inserted between dir and fileName.
        val filePath = "$dir$fileName"
        // "0a1F" becomes the bytes 0x0A and 0x1F. With an odd length the last digit is dropped,
        // and a non-hex pair throws NumberFormatException.
        val buffer = ByteArray(inHex.length / 2)
        // Two hex digits per byte
        for (i in 0..inHex.length - 2 step 2) {
            val byte = inHex.substring(i, i + 2)
            buffer[i / 2] = byte.toInt(16).toByte()
        }
        val outputStream = FileOutputStream(filePath)
        outputStream.write(buffer)
        outputStream.close()
        return filePath
    }

    fun cryptVersionSuffix(cryptName: String): String {
        // crypt15 is checked before crypt14. Any other name maps to "-v12".
        return when {
            cryptName.contains("crypt15") -> "-v15"
            cryptName.contains("crypt14") -> "-v14"
            else -> "-v12"
        }
    }

    /**
     * Returns the file's last two bytes, each as a char, or "--" on IOException.
     */
    fun readFileTail(file: File): String {
        return try {
            val fileInputStream = FileInputStream(file)
            val buffer = ByteArray(2)
            fileInputStream.skip(file.length() - 2)
            fileInputStream.read(buffer, 0, 2)
            val char0 = buffer[0].toChar()
            val char1 = buffer[1].toChar()
            fileInputStream.close()
            "" + char0 + char1
        } catch (e: IOException) {
            e.printStackTrace()
            "--"
        }
    }
}
