/*
 * Shows the single backup file found for the messenger stored in AppPrefs and routes the user from
 * it into decryption. Storage permission is requested in onCreate, through an activity-result
 * launcher on Android 11+ and the runtime dialog below that. Each grant path, and onResume, asks
 * BackUpFileVM.fetchFile to load the file. The fileLiveData observer switches between the content
 * and empty layouts and caches the file. Tapping the file calls queryHistory, whose existsLiveData
 * answer either opens DecryptCryptActivity directly or leads through handleBackupSelection's
 * dialogs, which store an EteType, launch the messenger or open a guide, each logging an analytics
 * event.
 */
package com.dalnonia.transfer.ios.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.model.BackupFile
import com.dalnonia.transfer.common.permission.AuthPermissionActivity
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.ios.ui.parse.DecryptCryptActivity
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import com.dalnonia.transfer.ios.vm.BackUpFileVM
import unnamed.AppLauncher
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.LogReporter
import unnamed.MessengerApp
import unnamed.PermissionChecker
import unnamed.Platform
import unnamed.SpanTextHelper

class BackupListIOSActivity : BaseActivity(), View.OnClickListener {

	/**
	 * Last non-null file delivered by fileLiveData; while it is null, tapping the file item does
	 * nothing.
	 */
	private var backupFile: BackupFile? = null
	private var contentLayout: LinearLayout? = null
	private var emptyLayout: LinearLayout? = null
    /**
     * Obtained from ViewModelProvider scoped to this activity, so it outlives recreation and keeps
     * its LiveData values; it is null only before initViews runs.
     */
    private var backUpFileVM: BackUpFileVM? = null
    // Set while a history check has not yet been handled, so a value retained by the view model
    // is not acted on again when the activity is recreated.
    private var awaitingHistory = false

	/**
	 * Registered as a field initializer because result launchers must be registered before the
	 * activity is started. The file is fetched only on RESULT_OK with the permission check still
	 * passing; every other outcome shows the empty state.
	 */
	private val authPermissionLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { result ->
		if (result.resultCode == Activity.RESULT_OK) {
			// 回到App页面，检查权限
			if (PermissionChecker.isGranted(this)) {
				// 权限已获取，继续加载文件列表
                backUpFileVM?.fetchFile(AppPrefs.instance.getTransferApp(this))
			} else {
				// 权限被拒绝，显示空状态
				contentLayout?.visibility = View.GONE
				emptyLayout?.visibility = View.VISIBLE
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_View", "Refuse")
			}
		} else {
			// 用户取消了权限申请，显示空状态
			contentLayout?.visibility = View.GONE
			emptyLayout?.visibility = View.VISIBLE
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_View", "Refuse")
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.act_backup_list)
		initViews()
		// On Android 11+ nothing is requested when permission is already held; loading then comes
		// from onResume, which runs right after onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11+ 先检查权限
			if (!PermissionChecker.isGranted(this)) {
				// 未授权，跳转到AuthPermissionActivity申请权限
				val intent = Intent(this, AuthPermissionActivity::class.java)
				authPermissionLauncher.launch(intent)
			}
		} else {
			// Android 10及以下使用传统权限申请方式
			PermissionChecker.requestPermissions(this)
		}
		Analytics.logAppsFlyerEvent(this, "android_ios_start")
	}

	private fun initViews() {
		findViewById<ImageButton>(R.id.backup_list_back).setOnClickListener(this)
		findViewById<TextView>(R.id.backup_list_title).text =
			getString(R.string.title_backup_list, AppPrefs.instance.getTransferApp(this))
		findViewById<LinearLayout>(R.id.backup_file_ll).setOnClickListener(this)
		findViewById<TextView>(R.id.backup_file_empty_btn).apply {
			setOnClickListener(this@BackupListIOSActivity)
			// ORs in the underline flag so the paint's existing flags are kept.
			paint.flags = paint.flags or Paint.UNDERLINE_TEXT_FLAG
		}
		findViewById<Button>(R.id.backup_last_goto_btn).setOnClickListener(this)

		findViewById<TextView>(R.id.tv_empty_backup_tips).apply {
			text = getString(R.string.empty_backup_text, AppPrefs.instance.getTransferApp(this.context))
		}

		contentLayout = findViewById<LinearLayout>(R.id.backup_file_content_ll)
		emptyLayout = findViewById<LinearLayout>(R.id.backup_file_empty_ll)
		val backupSizeTv = findViewById<TextView>(R.id.whatsapp_msg_info_size)
		val backupTimeTv = findViewById<TextView>(R.id.msg_file_data_tv)

        backUpFileVM = ViewModelProvider(this).get(BackUpFileVM::class.java)
        // LiveData replays its latest value to a new observer, so this also runs again after
        // recreation. A non-null file is cached and saved through AppPrefs.saveBackupFile. A
        // missing size or update time is formatted as 0.
        backUpFileVM?.fileLiveData?.observe(this) { file ->
			if (file != null) {
				contentLayout?.visibility = View.VISIBLE
				emptyLayout?.visibility = View.GONE
				backupFile = file
				AppPrefs.instance.saveBackupFile(this, file)
				// The same formatted size string is both displayed and sent as the Backup_Size
				// event value.
				val sizeText = FormatUtils2.formatSizeBinary(file.size ?: 0L)
				backupSizeTv.text = sizeText
				backupTimeTv.text = FormatUtils2.formatDateTime(file.update ?: 0L)
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_View", "Data")
				Analytics.logFunctionEvent(
					this,
					Platform.iOS,
					"Backup_Size",
					sizeText
				)
			} else {
				contentLayout?.visibility = View.GONE
				emptyLayout?.visibility = View.VISIBLE
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_View", "None")
			}
		}
        // Acts only after a click has set awaitingHistory. The flag is cleared first, so a
        // repeated or replayed value opens at most one screen.
        backUpFileVM?.existsLiveData?.observe(this) { exists ->
            if (!awaitingHistory) return@observe
            awaitingHistory = false
            if (exists) {
                openDecryptActivity()
            } else {
                handleBackupSelection()
            }
        }

        // 初始加载由页面恢复时的逻辑触发
	}

	/**
	 * Only the three known app values lead anywhere. The two standard ones get the method dialog,
	 * GBWhatsApp goes straight to decryption, and any other value does nothing.
	 */
	private fun handleBackupSelection() {
		val appPackage = AppPrefs.instance.getTransferApp(this)
		when {
			appPackage == MessengerApp.WhatsApp.value || appPackage == MessengerApp.WABusiness.value -> showMethodDialog()
			appPackage == MessengerApp.GBWhatsApp.value -> openDecryptActivity()
		}
	}

	/**
	 * Starts decryption and reports the cached file's size, time and path; with no cached file it
	 * formats 0 for size and time and prints null for the path.
	 */
	private fun openDecryptActivity() {
		val intent = Intent(this, DecryptCryptActivity::class.java)
		startActivity(intent)
		LogReporter.submitIosLog(
			"backup ios : size: ${FormatUtils2.formatSizeBinary(backupFile?.size ?: 0L)}==" +
				"time: ${FormatUtils2.formatDateTime(backupFile?.update ?: 0L)}==" +
				"path: ${backupFile?.path}"
		)
		Analytics.logFunctionEvent(this, Platform.iOS, "Backup_Click", "")
	}

	/**
	 * isEncrypted picks the encrypted or the plain wording. The chosen span string is passed as
	 * the only entry of the span array, together with the full content text.
	 */
	private fun showSuggestDialog(isEncrypted: Boolean) {
		val dialogView = View.inflate(this, R.layout.dialog_suggest_ete, null)
		val dialog = BaseDialog.Builder(supportFragmentManager)
			.setView(dialogView).build()
		// tv_suggest_ete_content
		val tvSuggestContent = dialogView.findViewById<TextView>(R.id.tv_suggest_ete_content)
		val ete2Content1Span: String
		val ete2Content: String
		if (isEncrypted) {
			ete2Content1Span = getString(R.string.backup_sugesst_content2_span_text)
			ete2Content = getString(R.string.backup_sugesst_content2_text)
		} else {
			ete2Content1Span = getString(R.string.backup_sugesst_content_span_text)
			ete2Content = getString(R.string.backup_sugesst_content_text)
		}
		SpanTextHelper.setSpanText(
			ete2Content,
			arrayOf(ete2Content1Span),
			tvSuggestContent
		)

		dialogView.findViewById<TextView>(R.id.tv_suggest_create_backup).setOnClickListener {
			dialog.dismiss()
			// Uses the same app-to-package mapping as the other launch buttons; unknown values
			// fall back to the default package.
			val packageName = when (AppPrefs.instance.getTransferApp(this)) {
				MessengerApp.WhatsApp.value -> "com.whatsapp"
				MessengerApp.WABusiness.value -> "com.whatsapp.w4b"
				MessengerApp.GBWhatsApp.value -> "com.gbwhatsapp"
				else -> "com.whatsapp"
			}
			AppLauncher.launchApp(this, packageName)
            if (isEncrypted) {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_EndtoEndClick", "Create")
            } else {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_NormalClick", "Create")
            }
        }

        dialogView.findViewById<TextView>(R.id.suggest_backup_tips_how).setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, EteGuideActivity::class.java)
            startActivity(intent)
            if (isEncrypted) {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_EndtoEndClick", "How")
            } else {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_NormalClick", "How")
            }
        }

        dialogView.findViewById<TextView>(R.id.tv_suggest_go_on).setOnClickListener {
            dialog.dismiss()
            // Continuing from the encrypted form stores EteType.Normal before decryption opens.
            // The plain form leaves the stored type unchanged.
            if (isEncrypted) {
                AppPrefs.instance.saveEteType(this, EteType.Normal)
            }
            openDecryptActivity()
            if (isEncrypted) {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_EndtoEndClick", "Continue")
            } else {
                Analytics.logFunctionEvent(this, Platform.iOS, "Backup_NormalClick", "Continue")
            }
        }

		dialog.show()

	}

	private fun showMethodDialog() {
		// A path containing "crypt15" counts as encrypted, so ".../backup.crypt15" gives true and
		// ".../backup.crypt14" gives false. A null file or path counts as not encrypted and gets
		// the plain suggestion dialog.
		val isEncryption = (backupFile?.path?.contains("crypt15") == true)
		if (!isEncryption) {
			// 建议创建ete备份
			showSuggestDialog(false)
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_NormalView", "")
			return
		}

		val dialogView = View.inflate(this, R.layout.dialog_select_ete, null)
		val dialog = BaseDialog.Builder(supportFragmentManager).setView(dialogView).build()

		// Dismisses the dialog and launches the mapped messenger package, logging the Forget
		// choice.
		dialogView.findViewById<TextView>(R.id.tv_select_forget_btn).setOnClickListener {
			// 忘记备份密码
			dialog.dismiss()
			val packageName = when (AppPrefs.instance.getTransferApp(this)) {
				MessengerApp.WhatsApp.value -> "com.whatsapp"
				MessengerApp.WABusiness.value -> "com.whatsapp.w4b"
				MessengerApp.GBWhatsApp.value -> "com.gbwhatsapp"
				else -> "com.whatsapp"
			}
			AppLauncher.launchApp(this, packageName)
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_MethodClick", "Forget")
		}

		// Replaces this dialog with the suggestion dialog in its encrypted form, which logs its
		// own clicks under Backup_EndtoEndClick.
		dialogView.findViewById<TextView>(R.id.tv_select_normal_btn).setOnClickListener {
			// 端到端备份建议
			dialog.dismiss()
			showSuggestDialog(true)
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_MethodClick", "Normal")
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_EndtoEndView", "")
		}

		dialogView.findViewById<TextView>(R.id.tv_select_bit_btn).setOnClickListener {
			// Stores EteType.Byte in AppPrefs before decryption opens; this is the only branch
			// that stores Byte.
			AppPrefs.instance.saveEteType(this, EteType.Byte)
			// 我的手机为64位
			dialog.dismiss()
			openDecryptActivity()
			Analytics.logFunctionEvent(this, Platform.iOS, "Backup_MethodClick", "64bit")
		}
		dialog.show()
		Analytics.logFunctionEvent(this, Platform.iOS, "Backup_MethodView", "")
	}

	override fun onClick(v: View?) {
		when (v?.id) {
			R.id.backup_list_back -> {
				onBackPressed()
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_Back", "")
			}
			// Sets the flag before querying so that the existsLiveData observer acts on this
			// answer.
			R.id.backup_file_ll -> backupFile?.let { file ->
                awaitingHistory = true
                backUpFileVM?.queryHistory(this, file)
            }
			R.id.backup_file_empty_btn -> {
				val intent = Intent(this, BackupGuideActivity::class.java)
				intent.putExtra("app", AppPrefs.instance.getTransferApp(this))
				startActivity(intent)
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_Tutorials", "")
			}
			R.id.backup_last_goto_btn -> {
				val packageName = when (AppPrefs.instance.getTransferApp(this)) {
					MessengerApp.WhatsApp.value -> "com.whatsapp"
					MessengerApp.WABusiness.value -> "com.whatsapp.w4b"
					MessengerApp.GBWhatsApp.value -> "com.gbwhatsapp"
					else -> "com.whatsapp"
				}
				AppLauncher.launchApp(this, packageName)
				Analytics.logFunctionEvent(this, Platform.iOS, "Backup_Create", "")
			}
		}
	}


	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<out String>,
		grantResults: IntArray
	) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// Only request code 565 is handled, and an empty result array leaves the screen unchanged.
		when (requestCode) {
			565 -> {
				if (!grantResults.isEmpty()) {
					// Collects the permissions whose result is not granted. For example, if two
					// permissions are requested and the second is denied, the list has one entry,
					// which shows the empty state and the settings dialog.
					val permissionList: List<String> = grantResults.indices
						.filter { grantResults[it] != PackageManager.PERMISSION_GRANTED }
						.map { permissions[it] }
					if (permissionList.isNotEmpty()) {
						contentLayout?.visibility = View.GONE
						emptyLayout?.visibility = View.VISIBLE
						DialogHelper.showPermissionSettingDialog(this)
						Analytics.logFunctionEvent(this, Platform.iOS, "Backup_View", "Refuse")
						Analytics.logFunctionEvent(this, Platform.iOS, "Backup_Read", "")
						} else {
                        // All permissions were granted, so the file is loaded right away.
                        backUpFileVM?.fetchFile(AppPrefs.instance.getTransferApp(this))
					}
				}
			}
		}
	}

	/**
	 * Reloads on every resume while permission is held, so coming back from settings or from the
	 * messenger refreshes the file. Without permission nothing is fetched and the layouts keep
	 * their last state.
	 */
	override fun onResume() {
		super.onResume()
		// 在页面恢复时检查权限状态和文件列表
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11+ 权限检查
			if (PermissionChecker.isGranted(this)) {
                backUpFileVM?.fetchFile(AppPrefs.instance.getTransferApp(this))
			}
		} else {
			// Android 10及以下权限检查
			if (PermissionChecker.hasLegacyPermission(this)) {
                backUpFileVM?.fetchFile(AppPrefs.instance.getTransferApp(this))
			}
		}
	}
}
