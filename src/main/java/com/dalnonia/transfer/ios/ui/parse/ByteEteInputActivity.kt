/*
 * Collects a 64-character key, typed or filled in by OCR from a picked and cropped image, and uses
 * it to decrypt the backup file whose path arrives as the "crypt" extra. The picker callback
 * stores cropUri and starts a crop; onActivityResult reads that file back and hands the bitmap to
 * recognizeBitmap, which fills the key view. Submitting a key runs writeEteKey on a background
 * coroutine: it writes a key file, decrypts into msgstore.db under the chosen messenger's iOS
 * directory, and returns the key file path as the "pass" result. crypt is assigned in onCreate and
 * read by every decryption attempt.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.ios.ui.parse.pager.BitKeyInputView
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analytics
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.CacheCleaner
import unnamed.CropRequest
import unnamed.DecryptKeyManager
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.OcrEngine
import unnamed.PermissionChecker
import unnamed.Platform

/**
 * 64bit Key
 */
class ByteEteInputActivity : BaseMenuActivity() {

    private lateinit var bitKeyView: BitKeyInputView
    /**
     * Holds the "crypt" extra, or an empty string when it is absent; passed both to writeKeyFile
     * and to DecryptCrypt15ToDb.
     */
    private lateinit var crypt: String
    /**
     * Set only when a pick succeeds; onActivityResult decodes the file at this path to get the
     * cropped image.
     */
    private var cropUri: Uri? = null
    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        if(it.resultCode == Activity.RESULT_OK){
            val uri = it.data?.data
            // The crop output is a fixed name in cacheDir, so each crop overwrites the previous
            // one.
            cropUri = Uri.fromFile(File(cacheDir, "crop_output.png"))
            val out = cropUri
            if (uri != null && out != null) {
                CropRequest.create(uri, out).setAsPng(true).startCrop(this)
            }
        }
    }

    override fun onBackAction() {
        onBackPressed()
    }

    private fun initBitKeyView() {
        bitKeyView = findViewById(R.id.bit_ete_input_view)
        bitKeyView.setOnBitKeyClickListener(object :BitKeyInputView.KeyInputListener{
            override fun onKeySubmitted(key: String) {
                Analytics.logFunctionEvent(this@ByteEteInputActivity, Platform.iOS, "Key_Click", "64bit")
                // Only the length is checked, so any 64-character string goes on to writeEteKey,
                // while 63 or 65 characters show the error toast and write nothing.
                if(key.length != 64){
                    showToastResource(R.string.ete_bit_error_text)
                    return
                }
                writeEteKey(key)
            }

            override fun onHelpClick() {
                // From API 33 the system photo picker needs no permission; below that the picker
                // opens here only when storage permission is already held.
                if (Build.VERSION.SDK_INT >= 33) {
                    // 启动系统照片选择器（无需权限）
                    val intent = Intent(MediaStore.ACTION_PICK_IMAGES)
                    pickerLauncher.launch(intent)
                } else {
                    if(PermissionChecker.hasStoragePermission(this@ByteEteInputActivity)){
                        launchImagePicker()
                    }
                }
                // Logged on every help click, whether or not a picker was launched.
                Analytics.logFunctionEvent(this@ByteEteInputActivity, Platform.iOS,"Key_OCR", "")
            }
        })
    }

    /**
     * Splits the image into a 4 by 4 grid using integer division, so a 1001-pixel-wide image gives
     * 250-pixel cells and its last pixel column is never read. The 16 results are collected row by
     * row, left to right, in the order fillKeys receives them.
     */
    private fun recognizeBitmap(bitmap: Bitmap){
        lifecycleScope.launch(Dispatchers.Default) {
            val list = arrayListOf<String>()
            val cellW = bitmap.width / 4
            val cellH = bitmap.height / 4
            // 循环裁剪每个区域
            for (row in 0 until 4) {
                for (col in 0 until 4) {
                    val cropped = Bitmap.createBitmap(
                        bitmap,
                        col * cellW,
                        row * cellH,
                        cellW,
                        cellH
                    )
                    // 处理裁剪后的区域
                    var result = OcrEngine.recognize(cropped, 0)
                    // An empty result at rotation 0 triggers one retry at 180 degrees; the second
                    // result is kept even if it is also empty.
                    if(result.isEmpty()){
                        result = OcrEngine.recognize(cropped, 180)
                    }
                    list.add(result)
                }
            }
            // Views are touched only on the main thread, and dismissDialog closes the loading
            // shown before this coroutine started.
            withContext(Dispatchers.Main) {
                bitKeyView.setCropBitmap(bitmap)
                bitKeyView.fillKeys(list)
                dismissDialog()
            }
        }
    }

    private fun launchImagePicker() {
        val intent = Intent(Intent.ACTION_PICK).apply {
            type = "image/*"
        }
        pickerLauncher.launch(intent)
    }

    private fun writeEteKey(pass: String){
        showLoading()
        CoroutineScope(Dispatchers.IO).launch {
            // The transfer app is read twice; this first read is asserted non-null and selects the
            // key file type.
            val type = AppPrefs.getLazyInstance().getTransferApp(this@ByteEteInputActivity)!!
            val dbDir = DecryptKeyManager.writeKeyFile(this@ByteEteInputActivity,type,pass,"11","1111",crypt)
            CacheCleaner.clearCache()
            val waMsg = AppPrefs.getLazyInstance().getTransferApp(this@ByteEteInputActivity)
            // WhatsApp, WhatsApp Business and GBWhatsApp map to their own iOS directories, and any
            // other value falls back to the WhatsApp one.
            var dir = if(waMsg == MessengerApp.WhatsApp.key){
                AppConfig.waIosDbDir
            }
            else if(waMsg == MessengerApp.WABusiness.key){
                AppConfig.waBusinessIosDbDir
            }
            else if(waMsg == MessengerApp.GBWhatsApp.key){
                AppConfig.gbIosDbDir
            }else{
                AppConfig.waIosDbDir
            }
            // The directory and file name are joined with no separator, so the file lands inside
            // dir only when dir ends with one.
            val output = File("${dir}msgstore.db")
            // A return value of 0 counts as success; any other value takes the failure branch.
            val error = Crypt12.DecryptCrypt15ToDb(crypt,dbDir,output.absolutePath)
            CoroutineScope(Dispatchers.Main).launch {
                if(error == 0){
                    LogReporter.getInstance().submitIosLog("64bit ete key: $dbDir")
                    val intent = Intent()
                    // The caller receives the key file path under the "pass" extra, not the typed
                    // key.
                    intent.putExtra("pass", dbDir)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    Analytics.logFunctionEvent(this@ByteEteInputActivity, Platform.iOS,"Key_Success", "64bit")
                }else{
                    // On failure the key file just written is deleted before the toast.
                    File(dbDir).delete()
                    dismissDialog()
                    showToastResource(R.string.ete_bit_error_text)
                    LogReporter.getInstance().submitIosLog("64bit ete key error")
                    Analytics.logFunctionEvent(this@ByteEteInputActivity, Platform.iOS,"Key_Failure", "64bit")
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 6709 with RESULT_OK loads the image at cropUri and shows loading until
        // recognizeBitmap dismisses it.
        if(requestCode == 6709){
            if(resultCode == Activity.RESULT_OK){
                val bitmap = BitmapFactory.decodeFile(cropUri!!.path)
                try {
                    showLoading()
                    recognizeBitmap(bitmap!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dismissDialog()
                    // Shown when decoding or starting recognition throws here; errors inside the
                    // recognition coroutine are not caught by this block.
                    showToastResource(R.string.ete_bit_ocr_error_text)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.step_verify_text)
        setLayoutWithTitle(R.layout.act_byte_ete_input, true, title)
        initBitKeyView()
        // Assigned after the key view is set up, which works because crypt is only read once a key
        // is submitted.
        crypt = intent?.getStringExtra("crypt")?:""
        Analytics.logFunctionEvent(this, Platform.iOS,"Key_View", "64bit")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request code 565, an empty grantResults array does nothing; one denial opens the
        // settings dialog instead of the picker.
        if(requestCode == 565){
            if (grantResults.isNotEmpty()) {
                val denied = mutableListOf<String>()
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denied.add(permissions[i])
                    }
                }

                if (denied.isEmpty()) {
                    //granted
                    launchImagePicker()
                } else {
                    DialogHelper.showPermissionSettingDialog(this)
                }
            }
        }
    }
}
