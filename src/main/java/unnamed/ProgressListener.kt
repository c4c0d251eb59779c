/*
 * Callback that receives progress as a Float value.
 */
package unnamed

interface ProgressListener {
    fun onProgress(progress: Float)
}
