package unnamed

import android.content.Context
import java.io.File

/**
 * Copies a saved status into the phone's public media folders, one method per media kind.
 */
interface MediaFileSaver {
    fun saveAudio(context: Context, file: File, fileName: String): Boolean

    fun saveVideo(context: Context, file: File, fileName: String): Boolean

    fun saveImage(context: Context, file: File, fileName: String): Boolean
}
