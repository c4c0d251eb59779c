/*
 * Builds an Intent for CropImageActivity that carries the source Uri as data and the destination
 * under MediaStore.EXTRA_OUTPUT. create() makes the request, setAsPng() adds an option and returns
 * the same request, and buildIntent() or startCrop() finishes it.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import com.dalnonia.transfer.crop.CropImageActivity

class CropRequest private constructor(source: Uri, destination: Uri) {
    private val intent = Intent()


    init {
        intent.data = source

        intent.putExtra(MediaStore.EXTRA_OUTPUT, destination)
    }

    fun setAsPng(asPng: Boolean): CropRequest {
        intent.putExtra("as_png", asPng)

        return this
    }

    /**
     * Throws NullPointerException when context is null. Each call returns the same Intent
     * instance.
     */
    fun buildIntent(context: Context?): Intent {
        intent.setClass(context!!, CropImageActivity::class.java)

        return intent
    }

    fun startCrop(activity: Activity, requestCode: Int = 6709) {
        activity.startActivityForResult(buildIntent(activity), requestCode)
    }

    companion object {
        fun create(source: Uri, destination: Uri): CropRequest = CropRequest(source, destination)
    }
}
