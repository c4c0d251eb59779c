/*
 * Builds the receive-side uninstall instructions for the chosen app. Step 1 is formatted with the
 * app name and has two warning phrases coloured. An illustration is picked by comparing the app
 * name against the backup app variants, and step 2 is filled in with the same name.
 */
package com.dalnonia.transfer.android.receive

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalnonia.transfer.R
import unnamed.AppPrefs
import unnamed.BackupAppVariant

class ReceiveUninstallView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr) {
    init {
        val view = View.inflate(context, R.layout.view_receive_uninstall, this)
        val downLoadApp = AppPrefs.lazyInstance.getReceiveApp(context)
        val step1TextView = view.findViewById<TextView>(R.id.tv_transfer_step1)
        val step1Content = context.getString(R.string.transfer_step1, downLoadApp)
        val notCheck = context.getString(R.string.not_check)
        // Both phrases must appear in the formatted step 1 text: indexOf returns -1 when one is
        // missing, and setSpan rejects a negative start. Only the first occurrence of each phrase
        // is coloured.
        val notCheckStart = step1Content.indexOf(notCheck)
        val restoreFail = context.getString(R.string.restore_fail)
        val restoreFailStart = step1Content.indexOf(restoreFail)
        val step1Text = SpannableStringBuilder()
        step1Text.append(step1Content)
        // Exclusive on both ends, so text inserted at a phrase's edge later does not take the
        // warning colour.
        step1Text.setSpan(ForegroundColorSpan(resources.getColor(R.color.warn_color)), notCheckStart, notCheckStart + notCheck.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        step1Text.setSpan(ForegroundColorSpan(resources.getColor(R.color.warn_color)), restoreFailStart, restoreFailStart + restoreFail.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        step1TextView.text = step1Text

        val uninstallTips = view.findViewById<ImageView>(R.id.iv_uninstall_tips)
        // WhatsApp and GBWhatsApp share one image and WA Business has its own; any other name
        // keeps whatever image the layout sets.
        if (downLoadApp == BackupAppVariant.WhatsApp.appName) {
            uninstallTips.setImageResource(R.mipmap.icon_uninstall_whatsapp)
        } else if (downLoadApp == BackupAppVariant.WABusiness.appName) {
            uninstallTips.setImageResource(R.mipmap.icon_uninstall_business)
        } else if (downLoadApp == BackupAppVariant.GBWhatsApp.appName) {
            uninstallTips.setImageResource(R.mipmap.icon_uninstall_whatsapp)
        }

        val step2 = context.getString(R.string.transfer_step2, downLoadApp)
        view.findViewById<TextView>(R.id.tv_transfer_step2).text = step2
    }
}
