/*
 * Shows a bottom dialog that sends the user to this app's system settings page to grant storage
 * write access, and closes itself once that access is held. The grant button opens the settings
 * screen through an activity-result launcher. The launcher's callback checks the permission again
 * when the user returns, while the close icon dismisses the dialog at once.
 */
package com.dalnonia.transfer.status.dialog

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.dalnonia.transfer.R
import unnamed.setOnSingleClickListener

class StorePermissionBottomDialog : AbstractBottomDialog() {
    /**
     * Registered as a field so it exists before the fragment is created, which the activity-result
     * API requires; its callback fires when the user leaves the settings screen.
     */
    private val settingsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onSettingsResult(it)
        }

    private fun onSettingsResult(result: ActivityResult) {
        // The runtime check only applies from API 23 up to API 28; on any other API level the
        // dialog stays open after the user returns from settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return

        if (requireContext().checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Permission granted.
            dismiss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.bottom_dialog_store_permission, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val close = view.findViewById<ImageView>(R.id.close)
        close.setOnClickListener(::onCloseClick)
        view.findViewById<View>(R.id.permission_go_to_grant).apply {
            setOnSingleClickListener {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", requireContext().packageName, null)
                intent.data = uri
                settingsLauncher.launch(intent)
            }
        }
    }

    private fun onCloseClick(view: View) {
        dismiss()
    }
}
