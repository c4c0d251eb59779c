package unnamed

import java.io.File
import java.io.InputStream

object FileUtils {
    fun writeText(text: String, path: String) {
        File(path).apply { parentFile?.mkdirs() }.writeText(text)
    }

    fun appendText(text: String, file: File) {
        file.parentFile?.mkdirs()
        file.appendText(text)
    }

    fun readText(file: File): String = file.readText()

    /** Copies [src] over [dst], making its folder; false if that fails. */
    fun copyFile(src: File, dst: File): Boolean = try {
        dst.parentFile?.mkdirs()
        src.copyTo(dst, overwrite = true)
        true
    } catch (e: Exception) {
        false
    }

    fun copyFileFromPath(src: File, dst: File): Boolean = copyFile(src, dst)

    fun copyFileSafe(src: File, dst: File): Boolean = copyFile(src, dst)

    /** Writes all of [input] to [target] and closes it. */
    fun copyStreamTo(input: InputStream, target: File) {
        target.parentFile?.mkdirs()
        input.use { ins -> target.outputStream().use { ins.copyTo(it) } }
    }

    fun copyStreamToFile(input: InputStream, target: File) = copyStreamTo(input, target)
}
