package com.dalnonia.transfer.crop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R

/**
 * Crops a picked picture: the intent's data is the picture, MediaStore.EXTRA_OUTPUT where the crop
 * is written (PNG when "as_png" is true, else JPEG). The user frames the part to keep; Done writes
 * it and returns RESULT_OK, Cancel returns RESULT_CANCELED.
 */
class CropImageActivity : BaseActivity() {

    private lateinit var cropView: CropView
    private var output: Uri? = null
    private var asPng = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_crop_image)
        cropView = findViewById(R.id.crop_view)
        output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)
        asPng = intent.getBooleanExtra("as_png", false)

        val bitmap = intent.data?.let { decode(it) }
        if (bitmap == null || output == null) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        cropView.setImageBitmap(bitmap)

        findViewById<View>(R.id.crop_cancel_btn).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.crop_done_btn).setOnClickListener { saveCrop() }
    }

    /** Reads the picture, halving its size until neither side exceeds 2048 pixels. */
    private fun decode(source: Uri): Bitmap? {
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (bounds.outWidth / sample > MAX_SIDE || bounds.outHeight / sample > MAX_SIDE) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply { inSampleSize = sample }
            contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun saveCrop() {
        val target = output ?: return
        val cropped = cropView.getCroppedBitmap()
        val saved = try {
            contentResolver.openOutputStream(target)?.use {
                cropped.compress(if (asPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 90, it)
            } ?: false
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        if (saved) {
            setResult(Activity.RESULT_OK, Intent().putExtra(MediaStore.EXTRA_OUTPUT, target))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val MAX_SIDE = 2048
    }
}
