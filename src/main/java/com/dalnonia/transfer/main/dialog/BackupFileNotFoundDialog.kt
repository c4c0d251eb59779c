/*
 * Tells the user that no backup was found and offers one button. The button logs the tap, opens
 * the backup guide activity and closes the dialog. The view itself is logged each time it is
 * created.
 */
package com.dalnonia.transfer.main.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.ios.ui.parse.EteGuideActivity
import unnamed.Analytics
import unnamed.Platform

class BackupFileNotFoundDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_goto_backup, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

        view.findViewById<TextView>(R.id.goto_backup).setOnClickListener { onGotoBackupClick(it) }
        // Runs on every view creation, so a re-created fragment logs the view again.
        Analytics.logFunctionEvent(context, Platform.iOS, "NoBackup_View", "")
    }

    private fun onGotoBackupClick(v: View) {
        Analytics.logFunctionEvent(context, Platform.iOS, "NoBackup_BackupClick", "")
        // The activity starts before dismiss, while the fragment is still attached and can reach
        // its host for startActivity.
        startActivity(Intent(context, EteGuideActivity::class.java))
        dismiss()
    }
}
