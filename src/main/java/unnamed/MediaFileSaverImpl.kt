/*
 * Copies a file into a "Transfer Status" folder under public Music for audio, or under DCIM for
 * video and images, then asks the media scanner to index the copy. All three save methods follow
 * the same steps. Each builds the target path, creates missing parent folders, streams the bytes
 * through a 1 KB buffer, flushes, starts the scan and returns true. Any exception during the copy
 * prints its stack trace and yields false. Streams are closed in finally either way.
 */
package unnamed

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class MediaFileSaverImpl : MediaFileSaver {


    override fun saveAudio(context: Context, file: File, fileName: String): Boolean {
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // fileName is joined as a path, so a name containing slashes lands in deeper folders,
        // which mkdirs then creates. An existing file with that name is overwritten.
        val targetFile = File(musicDir, "Transfer Status/$fileName")

        val parent = targetFile.parentFile
        // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
        // throws and the method returns false.
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        var input: FileInputStream? = null
        var output: BufferedOutputStream? = null
        return try {
            input = FileInputStream(file)
            output = BufferedOutputStream(FileOutputStream(targetFile))
            val b = ByteArray(1024)
            var len = 0
            // read returns -1 at end of stream, which ends the loop. For example, a 2500-byte file
            // is copied as 1024, 1024 and 452 bytes.
            while (input.read(b).also { len = it } > 0) {
                output.write(b, 0, len)
            }
            // Flushing first means the buffered bytes reach the file before the scanner is asked
            // to read it.
            output.flush()
            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf("audio/*")
            ) { path, uri ->
                onAudioScanned(path, uri)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            // A stream that was never opened is null and is skipped. A close error is printed, not
            // rethrown, so the value from try or catch is still returned.
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }

    }



    override fun saveVideo(context: Context, file: File, fileName: String): Boolean {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        // Videos share the DCIM/Transfer Status folder with images, so files of the same name from
        // either method overwrite each other.
        val targetFile = File(dcimDir, "Transfer Status/$fileName")

        // 确保目录存在
        val parent = targetFile.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        var input: FileInputStream? = null
        var output: BufferedOutputStream? = null
        return try {
            input = FileInputStream(file)
            output = BufferedOutputStream(FileOutputStream(targetFile))
            val b = ByteArray(1024)
            var len = 0
            while (input.read(b).also { len = it } > 0) {
                output.write(b, 0, len)
            }
            output.flush()

            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf("video/*")
            ) { path, uri ->
                onVideoScanned(path, uri)
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    override fun saveImage(context: Context, file: File, fileName: String): Boolean {
        val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        val targetFile = File(dcimDir, "Transfer Status/$fileName")

        val parent = targetFile.parentFile
        if (parent != null && !parent.exists()) {
            parent.mkdirs()
        }

        var input: FileInputStream? = null
        var output: BufferedOutputStream? = null
        return try {
            input = FileInputStream(file)
            output = BufferedOutputStream(FileOutputStream(targetFile))
            val b = ByteArray(1024)
            var len = 0
            while (input.read(b).also { len = it } > 0) {
                output.write(b, 0, len)
            }
            output.flush()

            MediaScannerConnection.scanFile(
                context,
                arrayOf(targetFile.absolutePath),
                arrayOf("image/*")
            ) { path, uri ->
                onImageScanned(path, uri)
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        } finally {
            try {
                input?.close()
                output?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    private companion object {
        // The scan message is only built, not written anywhere.
        private fun onAudioScanned(path: String, uri: Uri) {
            StringBuilder().append("saveAudioToMusic: ").append(path).append(' ').append(uri)
        }

        private fun onVideoScanned(path: String, uri: Uri) {
            StringBuilder().append("saveVideoToAlbum: ").append(path).append(' ').append(uri)
        }

        private fun onImageScanned(path: String, uri: Uri) {
            StringBuilder().append("saveImageToAlbum: ").append(path).append(' ').append(uri)
        }
    }
}
