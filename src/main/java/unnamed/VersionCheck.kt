/*
 * Asks VersionApi for the latest version in the background and handles the answer on the main
 * thread. A non-negative result sets updateAvailable, shows a dialog with close and update
 * buttons, and logs a New_Version event. Any other result clears the flag and may show a toast.
 * Pressing update dismisses the dialog, opens the update page and logs Version_Update.
 */
package unnamed

import android.view.View
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object VersionCheck {
    /**
     * Written only on the main dispatcher inside checkVersion and stays false until a check
     * reports back.
     */
    var updateAvailable: Boolean = false

    fun checkVersion(activity: FragmentActivity, showToast: Boolean) {
        // Both launches use the activity's lifecycleScope, so they are cancelled when the activity
        // is destroyed.
        val lifecycleScope = activity.lifecycleScope
        lifecycleScope.launch(Dispatchers.Default) {
            VersionApi.requestLatestVersion(activity, object : VersionCallback {
                override fun onResult(result: Int) {
                    // Dialogs, views and toasts are handled on Dispatchers.Main, whatever thread
                    // delivers the callback.
                    lifecycleScope.launch(Dispatchers.Main) {
                        // Zero or any positive result counts as an update; negative results mean
                        // none.
                        if (result >= 0) {
                            updateAvailable = true
                            val dialogView = View.inflate(activity, R.layout.dialog_new_version, null)
                            val dialog = BaseDialog.Builder(activity)
                                .setView(dialogView)
                                .build()
                            dialogView.findViewById<View>(R.id.update_closed_iv)
                                .setOnClickListener { dismissDialog(dialog, it) }
                            dialogView.findViewById<View>(R.id.version_dialog_update)
                                .setOnClickListener { onUpdateClick(dialog, activity, it) }
                            dialog.showDialog()
                            Analytics.logFunctionEvent(
                                activity,
                                AnalyticsPage.Home,
                                "New_Version",
                                ""
                            )
                        } else {
                            updateAvailable = false
                            // The no-update toast appears only when the caller passed
                            // showToast=true.
                            if (showToast) {
                                Toast.makeText(activity, R.string.mine_version_check_new, Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            })
        }
    }

    private fun dismissDialog(dialog: BaseDialog, v: View) {
        dialog.dismiss()
    }

    private fun onUpdateClick(dialog: BaseDialog, activity: FragmentActivity, v: View) {
        dialog.dismiss()
        UpdateLauncher.openUpdatePage(activity)
        Analytics.logFunctionEvent(
            activity,
            AnalyticsPage.Home,
            "Version_Update",
            ""
        )
    }
}
