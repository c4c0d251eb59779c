/*
 * Bottom sheet that asks the user to grant a storage folder through the system document-tree
 * picker. The grant button opens the picker, starting at Android/media on Android 11+ and at the
 * storage root on Android 8 to 10. The result callback accepts only four exact URIs, the tree or
 * document form of either location. An accepted URI is saved as "uriTree" in the "DirPermission"
 * preferences, a persistable read/write grant is taken, and the dialog closes. Any other choice
 * leaves the dialog open.
 */
package com.dalnonia.transfer.status.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import com.dalnonia.transfer.R
import unnamed.clickWithDebounce

class SAFPermissionBottomDialog : AbstractBottomDialog() {

    /**
     * Registered as a field initializer because AndroidX requires registration before the fragment
     * is created.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled pick, or one with no data URI, returns without changes.
            val uri = result.data?.data ?: return@registerForActivityResult
            // Exact string match. Example: a subfolder such as primary%3AAndroid%2Fmedia%2Fx fails
            // every comparison, so nothing is saved.
            if (uri.toString() == "content://com.android.externalstorage.documents/tree/primary%3A" ||
                uri.toString() == "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia" ||
                uri.toString() == "content://com.android.externalstorage.documents/document/primary%3A" ||
                uri.toString() == "content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia") {
                context?.getSharedPreferences("DirPermission", Context.MODE_PRIVATE)
                    ?.edit()
                    ?.putString("uriTree", uri.toString())
                    ?.apply()
                // Keeps access across restarts. If the fragment is detached, the null context
                // skips both the save and the grant.
                context?.contentResolver?.let { contentResolver ->
                    contentResolver.takePersistableUriPermission(uri, (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                }
                // Dismisses only on an accepted URI, so a wrong folder lets the user try again
                // from the same dialog.
                dismiss()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.bottom_dialog_saf_permission, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }
        (view.findViewById<View>(R.id.permission_go_to_grant)).clickWithDebounce {
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            // The initial-location extra applies from API 26 up. Older versions open the picker at
            // its default place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    intent.putExtra(
                        "android.provider.extra.INITIAL_URI",
                        Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia")
                    )
                } else {
                    intent.putExtra(
                        "android.provider.extra.INITIAL_URI",
                        Uri.parse("content://com.android.externalstorage.documents/document/primary%3A")
                    )
                }
            }
            // Asks the picker for read, write and persistable grants, which
            // takePersistableUriPermission relies on later.
            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            )
            permissionLauncher.launch(intent)
        }
    }
}
