/*
 * Shows a non-cancelable progress dialog with a bar and a "title (done/max)" label. newInstance
 * puts title and max into the arguments, and onViewCreated reads them back. It then redraws from
 * the progress and finished fields. Callers call incrementProgress once per finished step and
 * completeAndDismiss at the end. Both fields are plain members, so calls made before the view
 * exists still show correctly once onViewCreated runs.
 */
package com.dalnonia.transfer.status.detail.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalnonia.transfer.R

class DoingDialog : DialogFragment() {

    /**
     * Null until onViewCreated, which is why every update uses safe calls.
     */
    var contentView: TextView? = null
    var progressBar: ProgressBar? = null

    fun close() {
        dismiss()
    }

    /**
     * Sets finished first so that, if the view is created later, onViewCreated shows the full
     * count instead of the partial one.
     */
    fun completeAndDismiss() {
        finished = true
        contentView?.text = "$title ($max/$max)"
        dismiss()
    }

    private var finished = false
    private var progress = 0
    fun incrementProgress() {
        // Pre-increment makes the first call show 1; with max 3, two calls display "title (2/3)".
        progressBar?.progress = ++progress
        contentView?.text = "$title ($progress/$max)"
    }

    var title = ""
    var max = 0
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches cannot close it; only close or completeAndDismiss do.
        isCancelable = false
        contentView = view.findViewById(R.id.doing_content)
        progressBar = view.findViewById(R.id.doing_progress)
        arguments?.getString(TITLE_KEY)?.let {
            title = it
        }
        // Bundle.getInt returns 0 for a missing key, so this block runs whenever arguments exist,
        // and max can be 0.
        arguments?.getInt(MAX_KEY)?.let {
            progressBar?.max = it; max = it
            if (finished) {
                progressBar?.progress = max
                contentView?.text = "$title ($max/$max)"
            } else {
                progressBar?.progress = progress
                contentView?.text = "$title ($progress/$max)"
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
                R.layout.dialog_fragment_doing, container, false
        )
    }


    companion object Factory {
        private const val TITLE_KEY = "title"
        private const val MAX_KEY = "max"
        /**
         * Title and max are kept in the arguments so they survive recreation of the fragment.
         */
        fun newInstance(title: String, max: Int): DoingDialog {
            val f = DoingDialog()
            f.arguments = Bundle().apply {
                putString(TITLE_KEY, title)
                putInt(MAX_KEY, max)
            }
            return f
        }
    }


}
