/*
 * Hosts the two-tab main screen and its startup dialogs. After the tabs are built,
 * showPolicyDialog either asks for policy consent or, once consent is stored, offers to resume an
 * unfinished transfer. Resuming opens the iOS backup list or the Wi-Fi guide depending on the
 * stored pending type. The Wi-Fi path first finds the backup file whose modification time equals
 * the stored task time. Leaving with back needs a second press within 2000 ms, and the process is
 * then ended.
 */
package com.dalnonia.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Process
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.android.WifiGuideActivity
import com.dalnonia.transfer.ios.ui.BackupListIOSActivity
import com.dalnonia.transfer.main.MainFragment
import com.dalnonia.transfer.mine.MineFragment
import java.io.File
import kotlin.system.exitProcess
import unnamed.Analytics
import unnamed.AppSelectionManager
import unnamed.AppType
import unnamed.BackupPaths
import unnamed.ButtonStyler
import unnamed.FileMatcher
import unnamed.PendingTransfer
import unnamed.StatusBarHelper
import unnamed.TabHolder
import unnamed.TransferState
import unnamed.UrlConfig

class MainActivity : BaseActivity() {

    /**
     * tabIconRes, tabTitleRes and fragments are parallel by index, with 0 for the transfer tab and
     * 1 for the mine tab. setupTabs builds exactly two tabs, so each array must keep two entries.
     */
    val tabIconRes: IntArray = intArrayOf(
        R.drawable.tab_transfer_bg,
        R.drawable.tab_mine_bg
    )
    val tabTitleRes: IntArray = intArrayOf(
        R.string.transfer,
        R.string.mine
    )
    val fragments: List<Fragment> = listOf(
        MainFragment(),
        MineFragment()
    )
    /**
     * Time of the last back press that showed the exit hint; 0 means no press yet.
     */
    var lastBackPressTime: Long = 0L

    /**
     * Selected tabs get ButtonStyler's title styling. Unselected tabs clear the paint shader
     * before the plain color is set, because a paint shader takes precedence over the text color.
     */
    fun updateTabView(tab: TabLayout.g, isSelected: Boolean) {
        val holder = TabHolder(tab.d()!!)
        holder.icon.isSelected = isSelected
        if (isSelected) {
            ButtonStyler.applyStyle(this, holder.title)
        } else {
            holder.title.paint.shader = null
            holder.title.setTextColor(resources.getColor(R.color.text_unselect))
        }
    }

    override fun onBackPressed() {
        val millis: Long = System.currentTimeMillis()
        // For example, a press at 10000 ms after one at 9000 ms falls within 2000 ms and exits. A
        // press at 12500 ms would instead show the hint again and store 12500. The first press
        // always shows the hint, since lastBackPressTime starts at 0.
        if (millis - lastBackPressTime > 2000) {
            val message: String = getString(R.string.click_to_exit)
            showToastMessage(message)
            lastBackPressTime = millis
        } else {
            super.onBackPressed()
            Process.killProcess(Process.myPid())
            exitProcess(1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_main)
        setupTabs()
        showPolicyDialog()
        StatusBarHelper.applyStatusBar(this)
    }

    fun showTransferInterruptDialog() {
        val manager: AppSelectionManager = AppSelectionManager.instance
        // A stored state equal to the FINISH ordinal means nothing is pending, so no dialog
        // appears.
        val taskState: Int = manager.getTaskState(this)
        if (taskState == TransferState.FINISH.ordinal) {
            return
        }
        val view: View = View.inflate(this, R.layout.dialog_transfer_interrupt, null)
        val dialogBuilder: BaseDialog.Builder = BaseDialog.Builder(this)
        dialogBuilder.setView(view)
        val dialog: BaseDialog = dialogBuilder.build()
        // Declining only closes the dialog and records an analytics event; the stored task state
        // is left unchanged here.
        view.findViewById<TextView>(R.id.btn_not_continue).setOnClickListener {
            dialog.dismiss()
            Analytics.instance.track(this, "Task_Resume", "Task_cancel", "")
        }
        view.findViewById<TextView>(R.id.btn_continue).setOnClickListener {
            dialog.dismiss()
            val manager = AppSelectionManager.instance
            // Any value other than 1 or 2 only dismisses the dialog.
            val type = manager.getPendingType(this)
            // 1: resume the iOS backup flow, 2: resume the Android Wi-Fi flow
            if (type == 1) {
                openActivity(BackupListIOSActivity::class.java)
                Analytics.instance.track(this, "Task_Resume", "To_IOS", "")
            } else if (type == 2) {
                // The pending backup is looked up first and may be null; resumeTransfer receives
                // it either way before the Wi-Fi guide opens.
                val pendingTransfer: PendingTransfer? = findPendingTransfer()
                manager.resumeTransfer(pendingTransfer)
                openActivity(WifiGuideActivity::class.java)
                Analytics.instance.track(this, "Task_Resume", "To_Android", "")
            }
        }

        dialog.showDialog()
    }

    fun showPolicyDialog() {
        val manager: AppSelectionManager = AppSelectionManager.instance
        val policyState: Int = manager.getPolicyState(this)
        // A policy state of 0 means consent has not been recorded; any other value skips straight
        // to the resume check.
        if (policyState == 0) {
            val view: View = View.inflate(this, R.layout.dialog_policy, null)
            val dialogBuilder: BaseDialog.Builder = BaseDialog.Builder(this)
            dialogBuilder.setView(view)
            val dialog: BaseDialog = dialogBuilder.build()
            val content: TextView = view.findViewById(R.id.tv_policy_content)
            val contentStr: String = getString(R.string.policy_content)
            val policyStr: String = getString(R.string.policy_text)
            val agreementStr: String = getString(R.string.user_agreement)
            // Both link phrases must appear verbatim in policy_content, since indexOf returns -1
            // otherwise. If a phrase occurs more than once, only its first occurrence becomes a
            // link.
            val policyStringIndex: Int = contentStr.indexOf(policyStr)
            val agreementStringIndex: Int = contentStr.indexOf(agreementStr)
            val string: SpannableStringBuilder = SpannableStringBuilder()
            string.append(contentStr)
            // Each span reads its URL from UrlConfig at click time and opens it with ACTION_VIEW.
            val policyClickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent: Intent =
                        Intent(Intent.ACTION_VIEW, Uri.parse(UrlConfig.policyUrl(this@MainActivity)))
                    startActivity(intent)
                }
            }
            val userAgreementClickableSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent: Intent =
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(UrlConfig.userAgreementUrl(this@MainActivity))
                        )
                    startActivity(intent)
                }
            }
            string.setSpan(
                policyClickableSpan,
                policyStringIndex,
                policyStringIndex + policyStr.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            string.setSpan(
                userAgreementClickableSpan,
                agreementStringIndex,
                agreementStringIndex + agreementStr.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            val policyForegroundColorSpan =
                ForegroundColorSpan(resources.getColor(R.color.light_blue))
            val userAgreementForegroundColorSpan =
                ForegroundColorSpan(resources.getColor(R.color.light_blue))
            string.setSpan(
                policyForegroundColorSpan,
                policyStringIndex,
                policyStringIndex + policyStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            string.setSpan(
                userAgreementForegroundColorSpan,
                agreementStringIndex,
                agreementStringIndex + agreementStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            content.movementMethod = LinkMovementMethod.getInstance()
            content.text = string
            // Disagreeing closes the activity without calling acceptPolicy, so the stored policy
            // state stays unchanged.
            view.findViewById<View>(R.id.tv_policy_disagree).setOnClickListener {
                dialog.dismiss()
                finish()
            }
            // Accepting stores consent and closes the dialog. The resume dialog is not shown in
            // this pass; it can appear on a later onCreate.
            view.findViewById<View>(R.id.tv_policy_agree).setOnClickListener {
                val manager: AppSelectionManager = AppSelectionManager.instance
                manager.acceptPolicy(this)
                dialog.dismiss()
            }
            dialog.setCancelable(false)
            dialog.showDialog()
        } else {
            showTransferInterruptDialog()
        }
    }

    /**
     * The tab view is inflated without a parent, and its icon and title are filled from the
     * arrays; index must be 0 or 1 to match the two-entry arrays.
     */
    fun createTabView(index: Int): View {
        val layoutInflater: LayoutInflater = LayoutInflater.from(this)
        val itemView: View = layoutInflater.inflate(R.layout.item_main_tab, null)
        val tabHolder: TabHolder = TabHolder(itemView)
        tabHolder.icon.setImageResource(tabIconRes[index])
        tabHolder.title.text = getString(tabTitleRes[index])
        return itemView
    }

    /**
     * Reads the stored task time and app type. For each of the two supported type keys, it tries
     * the primary backup directory before the alternate one and pairs the file it finds with that
     * directory's key through FileMatcher.create. Returns null for any other type, or when neither
     * directory holds a match.
     */
    fun findPendingTransfer(): PendingTransfer? {
        val manager: AppSelectionManager = AppSelectionManager.instance
        val backupTime: Long = manager.getTaskTime(this)
        val appType: String? = manager.getAppType(this)
        val paths = BackupPaths.instance
        val matcher = FileMatcher.instance
        if (appType == AppType.WhatsApp.key()) {
            val waFile: File? = findBackupFile(paths.waDir(), backupTime)
            if (waFile != null) {
                return matcher.create(waFile, paths.waKey())
            }
            val newWaFile: File? = findBackupFile(paths.waAltDir(), backupTime)
            if (newWaFile != null) {
                return matcher.create(newWaFile, paths.waAltKey())
            }
        } else if (appType == AppType.WABusiness.key()) {
            val businessFile: File? = findBackupFile(paths.businessDir(), backupTime)
            if (businessFile != null) {
                return matcher.create(businessFile, paths.businessKey())
            }
            val newBusinessFile: File? = findBackupFile(paths.businessAltDir(), backupTime)
            if (newBusinessFile != null) {
                return matcher.create(newBusinessFile, paths.businessAltKey())
            }
        }
        return null
    }

    fun setupTabs() {
        val tabLayout: TabLayout = findViewById(R.id.main_tab)
        // The a override does nothing, b styles the tab as unselected, and c shows
        // fragments[tab.f()] in the container and styles the tab as selected.
        tabLayout.addOnTabSelectedListener(
            object : TabLayout.d {
                override fun a(tab: TabLayout.g) {
                }

                override fun b(tab: TabLayout.g) {
                    updateTabView(tab, false)
                }

                override fun c(tab: TabLayout.g) {
                    val fragment: Fragment = fragments[tab.f()]
                    val transaction = supportFragmentManager.beginTransaction()
                    // replace removes whatever fragment was in the container, so only one tab's
                    // fragment is attached at a time.
                    transaction.replace(R.id.fragment_container, fragment)
                    transaction.commit()
                    updateTabView(tab, true)
                }
            }
        )
        // Exactly two tabs are built to match the two-entry arrays, and each tab's custom view
        // comes from createTabView.
        for (i in 0..1) {
            val tab: TabLayout.g = tabLayout.v()
            tab.n(createTabView(i))
            tabLayout.b(tab)
        }
    }

    /**
     * Scans only the direct children of dirPath; listFiles gives null for a missing or unreadable
     * directory, which leads to a null result. A file matches only when its lastModified equals
     * pathTime to the millisecond and FileMatcher accepts its name. The first match in listing
     * order is returned.
     */
    fun findBackupFile(dirPath: String, pathTime: Long): File? {
        val files: Array<File>? = File(dirPath).listFiles()
        if (files != null) {
            for (file in files) {
                val lastTime: Long = file.lastModified()
                if (lastTime == pathTime) {
                    if (FileMatcher.instance.isMatch(file.name)) {
                        return file
                    }
                }
            }
        }
        return null
    }

}
