/*
 * Asks the user for folder access through the system document-tree picker, opened at the
 * Android/media folder of primary storage. It reports the outcome to its caller. onCreate shows a
 * privacy dialog straight away. The permission button launches the picker through
 * permissionLauncher, whose result goes to onPermissionResult. On success the picked URI is saved
 * with PermissionChecker and the activity finishes with RESULT_OK. Otherwise it shows a toast,
 * logs, and stays open so the user can try again.
 */
package com.dalnonia.transfer.common.permission

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.DocumentsContract
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import unnamed.LogReporter
import unnamed.PermissionChecker

class AuthPermissionActivity : BaseActivity(), View.OnClickListener {

    /**
     * Registered at field initialization because the Activity Result API requires registration
     * before the activity reaches STARTED.
     */
    private val permissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        onPermissionResult(this, it)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.act_auth_permission)

        findViewById<ImageButton>(R.id.ib_auth_permission_back).setOnClickListener(this)
        findViewById<Button>(R.id.btn_auth_permission).setOnClickListener(this)

        showPrivacyStatement()
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.ib_auth_permission_back -> onBackPressed()
            R.id.btn_auth_permission -> {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                val uri =
                    Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia")
                // EXTRA_INITIAL_URI exists only from API 26. Older versions open the picker at its
                // default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri)
                }
                permissionLauncher.launch(intent)

                LogReporter.submitIosLog("R request media permission")

            }
        }
    }

    fun showPrivacyStatement() {
        val view = View.inflate(this, R.layout.dialog_private_statement, null)

        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()

        view.findViewById<Button>(R.id.btn_privete_statement_close).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    companion object {
        @JvmStatic
        fun onPermissionResult(
            activity: AuthPermissionActivity,
            result: ActivityResult
        ) {
            if (result.resultCode == RESULT_OK) {
                // Any returned URI whose text contains "media" passes. For example, the tree URI
                // for primary:Android/media ends in primary%3AAndroid%2Fmedia and is accepted,
                // while one for Download is rejected.
                val isOk = result.data?.data != null && result.data?.data.toString().contains("media")
                if (isOk) {
                    PermissionChecker.saveUriPermission(activity, result.data?.data)
                    activity.setResult(RESULT_OK)
                    activity.finish()
                } else {
                    activity.showToastMessage(activity.getString(R.string.no_uri_permission))
                    LogReporter.submitIosLog("R no media permission")
                    val data = result.data?.data?.toString()
                    if (!TextUtils.isEmpty(data)) {
                        data?.length!!
                    }
                }
            } else {
                // Reached when the picker returns no RESULT_OK, for example when the user backs
                // out.
                activity.showToastMessage(activity.getString(R.string.no_uri_permission))
                LogReporter.submitIosLog("R cancel or refuse permission")
            }
        }
    }
}
