package unnamed

import android.graphics.Bitmap
import android.graphics.Matrix
import java.nio.ByteBuffer
import net.sourceforge.tess4j.Tesseract

/**
 * Reads the characters of one cell of a photographed 64-digit backup key. It hands on to
 * Tesseract (tess4j, over the machine's tesseract-ocr library and its English data).
 */
object OcrEngine {
    /**
     * The hex digits read from [bitmap] turned by [degrees], in lower case; Tesseract's look-alikes
     * `l` / `I` count as 1 and `O` / `o` as 0. Empty when nothing is recognised.
     */
    fun recognize(bitmap: Bitmap, degrees: Int): String {
        val turned = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { setRotate(degrees.toFloat()) }, true)
        // ARGB_8888 pixels lie in memory as R, G, B, A bytes: Tesseract's 32 bits a pixel.
        val pixels = ByteBuffer.allocateDirect(turned.byteCount).also { turned.copyPixelsToBuffer(it); it.rewind() }
        val tesseract = Tesseract().apply { setDatapath("/usr/share/tesseract-ocr/5/tessdata"); setLanguage("eng") }
        return tesseract.doOCR(turned.width, turned.height, pixels, 32, null, null)
            .map { when (it) { 'l', 'I' -> '1'; 'O', 'o' -> '0'; else -> it.lowercaseChar() } }
            .filter { it in '0'..'9' || it in 'a'..'f' }.joinToString("")
    }
}

typealias OcrRecognizer = OcrEngine
