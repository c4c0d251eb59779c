/*
 * Shows transfer progress as a bar plus a percentage label. Before onViewCreated both view fields
 * are null, so an earlier updateProgress call changes nothing. Tapping the progress area locks the
 * screen for two seconds through ScreenLockHelper.
 */
package com.dalnonia.transfer.ios.fragment.trans

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import unnamed.ScreenLockHelper

class TransferProgressFragment : BaseFragment() {

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null

    /**
     * The bar takes the raw value, but the label shows half of it using integer division. For
     * example, 150 gives a bar value of 150 and "75%", and 3 gives "1%".
     */
    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
        progressText?.text = "${progress / 2}%"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_transfer_ios_progress, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.transfer_ios_pb)
        progressText = view.findViewById(R.id.transfer_ios_progress_tv)

        val progressLl = view.findViewById<LinearLayout>(R.id.transfer_ios_progress_ll)
        progressLl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A tap locks the screen, then unlocks it 2000 ms later on the main looper.
                // The activity is captured at tap time, so the unlock runs even if the fragment
                // has been detached by then.
                val activity = requireActivity()
                ScreenLockHelper.lock(activity)
                Handler(Looper.getMainLooper()).postDelayed(object: Runnable {
                    override fun run() {
                        ScreenLockHelper.unlock(activity)
                    }

                }, 2000)
            }
        })
    }

}
