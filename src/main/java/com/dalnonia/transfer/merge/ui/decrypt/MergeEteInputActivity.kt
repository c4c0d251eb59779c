/*
 * Collects the key that unlocks an end-to-end encrypted chat backup, either as a typed password or
 * as a 64-character key, and hands it back to the caller through setResult. The 64-character key
 * can also be read by OCR from a picked and cropped image. A typed password is returned as-is with
 * type normal. A 64-character key needs the user's order id and token; it is then written to a key
 * file and tried against the backup, and only a decrypt code of 0 returns the file path with type
 * 64bit. The image route runs picker, crop, onActivityResult with code 6709, then recognizeBitmap,
 * which fills the key view.
 */
package com.dalnonia.transfer.merge.ui.decrypt

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.dalnonia.icarefone.common.jni.Crypt12
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.SwitchKeyView
import com.dalnonia.transfer.ios.ui.parse.pager.BitKeyInputView
import com.dalnonia.transfer.ios.ui.parse.pager.KeyPagerAdapter
import com.dalnonia.transfer.ios.ui.parse.pager.NormalInputView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analytics
import unnamed.AppConfig
import unnamed.AppPrefs
import unnamed.BackupAppType
import unnamed.CropRequest
import unnamed.DecryptKeyManager
import unnamed.DialogHelper
import unnamed.LogReporter
import unnamed.OcrRecognizer
import unnamed.PermissionChecker
import unnamed.PlatformType
import unnamed.PremiumStatusRepository

class MergeEteInputActivity : BaseMenuActivity() {

    /**
     * Second pager page; lateinit, so it can only be used after initView, which the main-thread
     * step of recognizeBitmap relies on.
     */
    private lateinit var bitKeyView: BitKeyInputView
    /**
     * code, phone and crypt come from the launching intent and fall back to empty strings when an
     * extra is missing; all three go to DecryptKeyManager.writeKeyFile, and crypt is also the
     * source handed to the decrypt call.
     */
    private var code = ""
    private var phone = ""
    private var crypt = ""
    /**
     * Target file for the cropped image, set when a picked image comes back and read again in
     * onActivityResult to decode the crop.
     */
    private var cropUri: Uri? = null
    /**
     * Set by writeKeyFile on the IO thread, then passed to onKeyResult, which returns it on
     * success or deletes the file on failure.
     */
    private var keyFilePath = ""

    /**
     * Shared by both picker routes (ACTION_PICK_IMAGES and ACTION_PICK); its result only starts
     * the crop step, not recognition.
     */
    private val pickImageLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onCropResult(result)
    }

    /**
     * Cancelled picks are ignored. A picked image is cropped as a PNG into crop_output.png in the
     * cache directory, and the crop screen's result arrives in onActivityResult rather than
     * through this launcher.
     */
    private fun onCropResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            val resultUri: Uri? = result.data?.data
            cropUri = Uri.fromFile(File(cacheDir, "crop_output.png"))
            if (resultUri != null && cropUri != null) {
                CropRequest.create(resultUri, cropUri!!)
                    .setAsPng(true)
                    .startCrop(this)
            }
        }
    }

    override fun onBackAction() {
        onBackPressed()
    }

    private fun readIntentExtras() {
        intent?.let {
            code = it.getStringExtra("code") ?: ""
            phone = it.getStringExtra("phone") ?: ""
            crypt = it.getStringExtra("crypt") ?: ""
        }
    }

    /**
     * Page order matters: index 0 is the normal input and index 1 the bit key input, matching the
     * indexes PagerSwitchListener sets and the index onPageSelected passes to the switch, so
     * switch and pager stay in step in both directions.
     */
    private fun initView() {
        val inputSwitchView = findViewById<SwitchKeyView>(R.id.merge_ete_input_switch_view)
        val inputPager = findViewById<ViewPager>(R.id.merge_ete_input_pager)
        val pagerViews = ArrayList<View>()
        val normalView = NormalInputView(this, null)
        bitKeyView = BitKeyInputView(this, null)
        pagerViews.add(normalView)
        pagerViews.add(bitKeyView)
        val pagerAdapter = KeyPagerAdapter(pagerViews)
        inputPager.adapter = pagerAdapter
        inputSwitchView.setOnInputTypeChangeListener(PagerSwitchListener(inputPager))
        inputPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                inputSwitchView.setSelectedIndex(position)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        // A typed password is returned without any check, with type normal; Key_Success is still
        // logged after finish() because finish only schedules the close.
        normalView.setOnNormalParseListener { pass ->
            LogReporter.submitMergeLog("normal ete pass: <hidden>")
            Analytics.logFunctionEvent(
                this@MergeEteInputActivity,
                PlatformType.Merge,
                "Key_Click",
                "Normal"
            )
            val resultIntent = Intent()
            resultIntent.putExtra("type", "normal")
            resultIntent.putExtra("pass", pass)
            setResult(RESULT_OK, resultIntent)
            finish()
            Analytics.logFunctionEvent(
                this@MergeEteInputActivity,
                PlatformType.Merge,
                "Key_Success",
                "Normal"
            )
        }

        bitKeyView.setOnBitKeyClickListener(object : BitKeyInputView.KeyInputListener {
            override fun onKeySubmitted(key: String) {
                Analytics.logFunctionEvent(
                    this@MergeEteInputActivity,
                    PlatformType.Merge,
                    "Key_Click",
                    "64bit"
                )
                // Only the length is checked here; a wrong 64-character key fails later when
                // decryption returns nonzero. Example: 63 characters shows the error toast and
                // never reaches writeEteKey.
                if (key.length != 64) {
                    showToastResource(R.string.ete_bit_error_text)
                    return
                }
                writeEteKey(key)
            }

            override fun onHelpClick() {
                // On Android 13 and later the system photo picker opens directly; on older
                // versions the picker opens here only if PermissionChecker passes. Key_OCR is
                // logged in both branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13 + don't need permission
                    val pickIntent = Intent(MediaStore.ACTION_PICK_IMAGES)
                    pickImageLauncher.launch(pickIntent)
                } else {
                    // below Android 13 need permission
                    if (PermissionChecker.checkPermission(this@MergeEteInputActivity)) {
                        pickImage()
                    }
                }
                Analytics.logFunctionEvent(
                    this@MergeEteInputActivity,
                    PlatformType.Merge,
                    "Key_OCR",
                    ""
                )
            }
        })
    }

    /**
     * Splits the image into a 4 by 4 grid and runs OCR on each tile, giving 16 strings in
     * row-major order. Tile size uses integer division, so leftover pixels at the right and bottom
     * edges are skipped: an 803 by 402 image gives 200 by 100 tiles, and the tile at indexW 2,
     * indexH 1 starts at x 400, y 100. OCR runs on Dispatchers.Default; views are filled and the
     * loading dialog dismissed on Main.
     */
    fun recognizeBitmap(bitmap: Bitmap) {
        lifecycleScope.launch(Dispatchers.Default) {
            val codeList = ArrayList<String>()
            val w = bitmap.width / 4
            val h = bitmap.height / 4
            for (indexH in 0 until 4) {
                for (indexW in 0 until 4) {
                    val clip = Bitmap.createBitmap(bitmap, w * indexW, h * indexH, w, h)

                    var code = OcrRecognizer.recognize(clip, degrees = 0)
                    // A tile that reads as empty is tried again rotated 180 degrees; if it is
                    // still empty, the empty string keeps its slot so the positions stay aligned.
                    if (code.isEmpty()) {
                        code = OcrRecognizer.recognize(clip, degrees = 180)
                    }
                    codeList.add(code)
                }
            }

            withContext(Dispatchers.Main) {
                bitKeyView.setCropBitmap(bitmap)
                bitKeyView.fillKeys(codeList)
                dismissDialog()
            }
        }
    }

    /**
     * Picker for versions below Android 13, used after a passed permission check and after
     * permissions are granted in onRequestPermissionsResult.
     */
    private fun pickImage() {
        val pickIntent = Intent(Intent.ACTION_PICK)
        pickIntent.type = "image/*"
        pickImageLauncher.launch(pickIntent)
    }

    /**
     * Loading is shown here and dismissed by showWriteEteKeyError or by onKeyResult on failure; on
     * success the activity finishes instead. Order info is fetched off the main thread, and a
     * missing or empty order id or token stops before any key file is written.
     */
    private fun writeEteKey(key: String) {
        showLoading()
        lifecycleScope.launch(Dispatchers.Default) {
            val orderInfo = PremiumStatusRepository.getInstance().getOrderInfo(this@MergeEteInputActivity)
            val order_id = orderInfo?.orderId
            val token = orderInfo?.token
            if (order_id.isNullOrEmpty() || token.isNullOrEmpty()) {
                // order id null error
                withContext(Dispatchers.Main) {
                    showWriteEteKeyError(this@MergeEteInputActivity)
                }
                return@launch
            }

            // Key file writing and decryption run on IO, and the result is handed to Main for the
            // UI; keyFilePath is read only after writeKeyFile has set it.
            withContext(Dispatchers.IO) {
                val result = writeKeyFile(this@MergeEteInputActivity, key)
                withContext(Dispatchers.Main) {
                    onKeyResult(result, keyFilePath, key)
                }
            }
        }
    }

    /**
     * Writes the typed 64-digit key as a key file (its path is kept in keyFilePath) and checks it
     * by decrypting the backup with it. Returns the decrypt code; 0 means the key opens the
     * backup.
     */
    private fun writeKeyFile(context: Context, key: String): Int {
        // With no merge app saved, the WhatsApp value is used, which also selects the default
        // database directory.
        val app = AppPrefs.getInstance().getMergeApp(context) ?: BackupAppType.WhatsApp.value
        keyFilePath = DecryptKeyManager.writeKeyFile(context, app, key, code, phone, crypt)
        val dbDir = when (app) {
            BackupAppType.WABusiness.value -> AppConfig.waBusinessIosDbDir
            BackupAppType.GBWhatsApp.value -> AppConfig.gbIosDbDir
            else -> AppConfig.waIosDbDir
        }
        // Creates the target directory so the decrypt step can write msgstore.db into it.
        File(dbDir).mkdirs()
        return Crypt12.DecryptCrypt15ToDb(crypt, keyFilePath, File(dbDir, "msgstore.db").absolutePath)
    }

    /**
     * Without the order id and token no key file can be written, so the attempt ends here.
     */
    private fun showWriteEteKeyError(activity: BaseMenuActivity) {
        activity.dismissDialog()
        activity.showToastResource(R.string.merge_order_info_error)
    }

    /**
     * key is the written key file: its path is returned on success and the file is deleted on
     * failure.
     */
    private fun onKeyResult(result: Int, key: String, errorText: String) {
        // Zero is the only success code; any nonzero decrypt result shows the same error text as a
        // key of the wrong length.
        if (result == 0) {
            LogReporter.submitMergeLog("64bit ete key: <hidden>")
            val resultIntent = Intent()
            resultIntent.putExtra("type", "64bit")
            resultIntent.putExtra("pass", key)
            setResult(RESULT_OK, resultIntent)
            finish()
            Analytics.logFunctionEvent(
                this@MergeEteInputActivity,
                PlatformType.Merge,
                "Key_Success",
                "64bit"
            )
        } else {
            // Deletes the key file written for this attempt; the next submission writes a new one.
            File(key).delete()
            dismissDialog()
            showToastResource(R.string.ete_bit_error_text)
            LogReporter.submitMergeLog("64bit ete key error: <hidden>")
            Analytics.logFunctionEvent(
                this@MergeEteInputActivity,
                PlatformType.Merge,
                "Key_Failure",
                "64bit"
            )
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 6709: request code of the crop screen
        if (requestCode == 6709 && resultCode == RESULT_OK) {
            val bitmap = BitmapFactory.decodeFile(cropUri!!.path)
            try {
                showLoading()
                recognizeBitmap(bitmap!!)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                dismissDialog()
                showToastResource(R.string.ete_bit_ocr_error_text)
            }
        }
    }

    /**
     * Switch-to-pager half of the sync; animates to page 1 for the bit key and to page 0 for the
     * normal input.
     */
    private class PagerSwitchListener(private val pager: ViewPager) : SwitchKeyView.OnInputTypeChangeListener {
        override fun onBitKeySelected() {
            pager.setCurrentItem(1, true)
        }

        override fun onNormalSelected() {
            pager.setCurrentItem(0, true)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initView, which looks up its views; the intent extras are
        // only needed later, when a key is submitted.
        val title = getString(R.string.step_verify_text)
        setLayoutWithTitle(
            R.layout.act_merge_ete_input,
            true,
            title
        )
        initView()
        readIntentExtras()
        Analytics.logFunctionEvent(
            this@MergeEteInputActivity,
            PlatformType.Merge,
            "Key_View",
            ""
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For request code 565 the picker opens only if every returned permission was granted, and
        // any denial shows the settings dialog. Example: two permissions with one denied give a
        // one-item denied list and the dialog.
        if (requestCode == 565 && grantResults.isNotEmpty()) {
            val permissionDeniedList = ArrayList<String>()
            for (index in grantResults.indices) {
                if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                    permissionDeniedList.add(permissions[index])
                }
            }

            if (permissionDeniedList.isEmpty()) {
                pickImage()
            } else {
                DialogHelper.showPermissionSettingDialog(activity = this)
            }
        }
    }
}
