/*
 * Shows a dialog with a transparent window that describes a backup dated by the string given to
 * newInstance, with two buttons whose actions come from caller-supplied listeners. The date
 * travels in the fragment arguments, so it survives re-creation. The listeners are plain fields:
 * they must be set before onViewCreated runs, and they are lost if the system re-creates the
 * fragment. After layout, the two buttons are given the same height.
 */
package com.dalnonia.transfer.main.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalnonia.transfer.R
import unnamed.Analytics
import unnamed.Platform

class BackupFileDialog : DialogFragment() {

    private var goToBackupListener: ((View) -> Unit)? = null

    private var continueDecryptListener: ((View) -> Unit)? = null

    companion object {
        /**
         * A null date is stored as it is and passed unchanged to the format string in
         * onViewCreated.
         */
        fun newInstance(date: String?): BackupFileDialog {
            val args = Bundle()
            args.putString("date", date)
            val fragment = BackupFileDialog()
            fragment.arguments = args
            return fragment
        }
    }

    fun setGoToBackupListener(listener: ((View) -> Unit)?) {
        goToBackupListener = listener
    }

    fun setContinueDecryptListener(listener: ((View) -> Unit)?) {
        continueDecryptListener = listener
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // Only cancellation is logged in this class; the button listeners add no logging here.
        Analytics.logFunctionEvent(context, Platform.iOS, "BackupDialogue_CloseClick", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_backup_file, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.setBackgroundDrawableResource(R.color.transparent)

        // content
        view.findViewById<TextView>(R.id.dialog_content).text =
            getString(R.string.backup_file_info, arguments?.getString("date"))

        // go to backup
        val goToBackupView = view.findViewById<TextView>(R.id.go_to_backup)
        // A null listener installs a null OnClickListener, so the button has no handler. A setter
        // called after this point does not reach the button.
        goToBackupView.setOnClickListener(goToBackupListener?.let { listener -> View.OnClickListener { v -> listener(v) } })

        // decrypt button
        val continueDecryptView = view.findViewById<TextView>(R.id.continue_decrypt)
        continueDecryptView.setOnClickListener(continueDecryptListener?.let { listener -> View.OnClickListener { v -> listener(v) } })

        // align height
        view.post { equalizeHeights(goToBackupView, continueDecryptView) }
    }

    /**
     * Raises the shorter view to the taller one's height. For example, heights of 120 and 96 px
     * make the second view 120 px, and equal heights change nothing.
     */
    private fun equalizeHeights(view1: TextView, view2: TextView) {
        val height1 = view1.height
        val height2 = view2.height

        if (height1 > height2) {
            view2.layoutParams = view2.layoutParams.apply { height = height1 }
        } else if (height1 < height2) {
            view1.layoutParams = view1.layoutParams.apply { height = height2 }
        }
    }
}
