/*
 * Shows the main merge screen, whose WhatsApp button opens a bottom selection dialog of merge
 * directions. The fragment is the button's click listener. Each tap builds a new dialog, labels
 * it, attaches a listener and logs a click event. Picking Android-to-iOS stores WhatsApp as the
 * merge app, opens MergeBackupLastActivity and logs a second event.
 */
package com.dalnonia.transfer.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.dialog.BottomSelectDialog
import com.dalnonia.transfer.merge.ui.MergeBackupLastActivity
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.BackupAppType
import unnamed.BottomDialogListener
import unnamed.Platform

class DataMergeFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_main_merge, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Set up WhatsApp merge button click listener
        view.findViewById<LinearLayout>(R.id.main_merge_wa_btn).setOnClickListener(this)
    }

    /**
     * Only the merge button id is handled; a null view or any other id does nothing.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.main_merge_wa_btn -> {
                val dialog = BottomSelectDialog()
                // A fresh dialog is shown on every tap, and its labels and listener are attached
                // after show is called.
                dialog.show(childFragmentManager, "waMergeDialog")
                
                // The stay-tuned text is appended to the last two labels. The callbacks for
                // Android-to-Android and iOS-to-Android do nothing.
                dialog.setLabels(getString(R.string.select_wa_merge_method_text),
                        getString(R.string.main_android_ios_text),
                        getString(R.string.main_android_android_text) + getString(R.string.merge_stay_tuned_text),
                        getString(R.string.main_ios_android_text) + getString(R.string.merge_stay_tuned_text))
                
                dialog.setOnBottomDialogClickListener(object : BottomDialogListener {
                    override fun onAndroidToAndroidClick() {
                        // Not implemented
                    }

                    override fun onIosToAndroidClick() {
                        // Not implemented
                    }

                    override fun onAndroidToIosClick() {
                        // Saved before the activity starts so the next screen can read it.
                        // requireContext throws if the fragment is no longer attached.
                        AppPrefs.getInstance().saveMergeApp(requireContext(), BackupAppType.WhatsApp)
                        openMergeBackupActivity()
                        Analytics.logFunctionEvent(context, Platform.Home, "Merge_iOS_Click", "")
                    }
                })
                
                // Logged on every tap, before the user picks an option, so it counts dialog
                // openings rather than choices.
                Analytics.logFunctionEvent(context, Platform.Home, "Merge_Click", "")
            }
        }
    }
    
    private fun openMergeBackupActivity() {
        startActivity(Intent(activity, MergeBackupLastActivity::class.java))
    }
}
