package unnamed

import java.io.File

object FileUtils {
    fun writeText(text: String, path: String) {
        File(path).apply { parentFile?.mkdirs() }.writeText(text)
    }

    fun appendText(text: String, file: File) {
        file.parentFile?.mkdirs()
        file.appendText(text)
    }

    fun readText(file: File): String = file.readText()
}
