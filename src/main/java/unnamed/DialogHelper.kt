/*
 * Builds and shows modal dialogs over a FragmentActivity, each from its own layout. Every method
 * follows the same order: inflate the view, build a BaseDialog around it, bind click listeners,
 * then show. The build must come before the listeners because they capture the dialog in order to
 * dismiss it. Some buttons only dismiss the dialog. Others start another activity, an external
 * page or an app, and some of those leave the dialog open. Two methods can return early without
 * showing anything: one on a null activity and one on the stored transfer-app setting.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.ui.BackupListIOSActivity
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import com.dalnonia.transfer.ios.ui.parse.TwoStepGuideActivity
import com.dalnonia.transfer.main.MainActivity

object DialogHelper {
    fun showDisconnectGoogleDialog(activity: FragmentActivity) {
        val view = View.inflate(activity, R.layout.dialog_disconnect_google, null)

        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()

        // The only wired button just dismisses the dialog.
        view.findViewById<TextView>(R.id.disconnect_google_ok).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun showFreeSizeNotEnoughDialog(activity: FragmentActivity, needSize:Long) {
        val view = View.inflate(activity, R.layout.dialog_free_size_not_enough, null)

        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()

        // The needed size is shown in 1000-based units, so a needSize of 1_500_000 appears as
        // "1.50 MB".
        view.findViewById<TextView>(R.id.not_enough_title_tv).text = activity.getString(R.string.size_not_enough_title, FormatUtils2.formatSizeDecimal(needSize))
        view.findViewById<TextView>(R.id.not_enough_ok).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    fun showMdmErrorDialog(activity: FragmentActivity) {
        val view = View.inflate(activity, R.layout.dialog_mdm_error, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()

        // Neither button here dismisses the dialog, so it stays open behind the opened web or
        // video page.
        view.findViewById<TextView>(R.id.mdm_apple_btn).setOnClickListener {
            AppLauncher.openWebPage(activity, "https://support.apple.com/guide/profile-manager/remove-a-device-pmd67f07181/mac","MDM")
        }
        view.findViewById<TextView>(R.id.mdm_third_btn).setOnClickListener {
            AppLauncher.openVideoPage(
                activity,
                "https://www.youtube.com/watch?v=7a55nmSXfdg",
                "MDM"
            )
        }
        dialog.show()
    }

    fun showNoticeDialog(activity: FragmentActivity, text:String) {
        val view = View.inflate(activity, R.layout.dialog_notice, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()
        // The caller's text replaces the layout's notice content as it is.
        view.findViewById<TextView>(R.id.notice_content_tv).setText(text)
        view.findViewById<TextView>(R.id.btn_reattach).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * A null activity returns at once, so no dialog is created.
     */
    fun showPermissionSettingDialog(activity: FragmentActivity?) {
        if (activity == null) {
            return
        }
        val view = View.inflate(activity, R.layout.dialog_permission_setting, null)
        // The dismiss listener is registered with an empty body and has no effect.
        val dialog = BaseDialog.Builder(activity)
            .setOnDismissListener {
            }
            .setView(view)
            .build()
        view.findViewById<TextView>(R.id.permission_setting_btn).setOnClickListener {
            // The click opens the system app-details settings screen for this package and leaves
            // the dialog showing.
            val intent = Intent()
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // Uri.fromParts builds a "package:" URI from this app's package name, which the
            // settings action uses to pick the app.
            intent.data = Uri.fromParts("package", activity.packageName, null)
            activity.startActivity(intent)
        }
        dialog.show()
    }

    fun showTwoStepErrorDialog(activity: FragmentActivity, type:String) {
        val view = View.inflate(activity, R.layout.dialog_two_step_notice, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()
        // The type string is inserted into the localized error template.
        val noticeText = activity.getString(R.string.two_step_error_text, type)
        // The safe call skips setting the text when the layout lacks this view.
        view.findViewById<TextView>(R.id.tv_two_step_notice)?.text = noticeText
        // The close button's label is replaced at runtime with the shared OK string.
        view.findViewById<TextView>(R.id.btn_two_step_close).apply {
            text = activity.getString(R.string.ok_text)
        }.setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.two_step_tips_how).setOnClickListener {
            activity.startActivity(Intent(activity, TwoStepGuideActivity::class.java))
        }
        dialog.show()
    }

    /**
     * This method takes no callback parameter. Apart from an empty dismiss listener, it builds the
     * same dialog as showNoticeDialog.
     */
    fun showNoticeDialogWithCallback(activity: FragmentActivity, text:String) {
        val view = View.inflate(activity, R.layout.dialog_notice, null)
        val dialog = BaseDialog.Builder(activity)
            .setOnDismissListener {
            }
            .setView(view)
            .build()
        view.findViewById<TextView>(R.id.notice_content_tv).text = text
        view.findViewById<TextView>(R.id.btn_reattach).apply {
            setOnClickListener {
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    fun showSuccessExitDialog(activity: FragmentActivity) {
        val view = View.inflate(activity, R.layout.dialog_success_exit, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()
        view.findViewById<TextView>(R.id.btn_exit_main_no).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.btn_exit_main_ok).setOnClickListener {
            // The dialog is dismissed before MainActivity starts. The intent has no flags, so
            // MainActivity opens on top of the current stack.
            dialog.dismiss()
            activity.startActivity(Intent(activity, MainActivity::class.java))
        }
        dialog.show()
    }

    fun showBackStepDialog(activity: FragmentActivity) {
        val view = View.inflate(activity, R.layout.dialog_back_step, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()
        view.findViewById<View>(R.id.btn_back_step_no).setOnClickListener {
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.btn_back_step_ok).setOnClickListener {
            dialog.dismiss()
            // After dismissal, the activity's back handling runs as if the back key had been
            // pressed.
            activity.onBackPressed()
        }
        dialog.show()
    }

    fun showDecryptErrorDialog(activity: FragmentActivity) {
        // When the stored transfer app is MessengerApp.GBWhatsApp, the method returns without
        // showing the dialog.
        if (AppPrefs.lazyInstance.getTransferApp(activity) == MessengerApp.GBWhatsApp.appType) {
            return
        }
        val view = View.inflate(activity, R.layout.dialog_decrypt_error_ete_guide, null)
        val dialog = BaseDialog.Builder(activity)
            .setView(view)
            .build()
        view.findViewById<TextView>(R.id.decrypt_error_btn_how).setOnClickListener {
            activity.startActivity(Intent(activity, EteGuideActivity::class.java))
        }
        view.findViewById<Button>(R.id.decrypt_error_btn_goto_backup).setOnClickListener {
            // The backup list activity starts first. The messenger app is then launched on top of
            // it.
            activity.startActivity(Intent(activity, BackupListIOSActivity::class.java))

            // The stored app type is read again at click time, so the launch follows the value at
            // that moment, not the value when the dialog opened.
            val messengerApp = AppPrefs.lazyInstance.getTransferApp(activity)
            // Each known type maps to its own package name. Any other value launches no app, but
            // the backup list has already been started.
            if (messengerApp == MessengerApp.WhatsApp.appType) {
                AppLauncher.launchApp(activity, "com.whatsapp")
            } else if (messengerApp == MessengerApp.WABusiness.appType) {
                AppLauncher.launchApp(activity, "com.whatsapp.w4b")
            } else if (messengerApp == MessengerApp.GBWhatsApp.appType) {
                AppLauncher.launchApp(activity, "com.gbwhatsapp")
            }
        }
        dialog.show()
    }
}
