package unnamed

import android.graphics.Bitmap

/**
 * Reads the characters of one cell of a photographed 64-digit backup key. No OCR engine that runs
 * here (Arm and x86) is available, so nothing is recognised: every cell reads as empty and the
 * key is typed in by hand.
 */
object OcrEngine {
    /** The text read from [bitmap] turned by [degrees]; empty when nothing is recognised. */
    fun recognize(bitmap: Bitmap, degrees: Int): String = ""
}

typealias OcrRecognizer = OcrEngine
