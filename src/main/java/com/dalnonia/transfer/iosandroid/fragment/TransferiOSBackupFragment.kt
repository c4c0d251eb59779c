/*
 * Shows progress while an iOS backup is transferred, using an animated image loaded by Glide, a
 * progress bar and a percentage label that setProgress updates. Tapping the main area resets
 * screen brightness and reschedules hideTask, which calls ScreenBrightness.enableKeepScreenOn on
 * the host activity.
 */
package com.dalnonia.transfer.iosandroid.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import unnamed.ScreenBrightness

class TransferiOSBackupFragment : BaseFragment() {

    /**
     * Both view fields stay null until onViewCreated runs, so calling setProgress before then
     * changes nothing.
     */
    var progressBar: ProgressBar? = null

    var progressText: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fmt_transfer_ios_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val iv_transfer = view.findViewById<ImageView>(R.id.iv_transfer)
        Glide.with(this).load(R.mipmap.gif_transfer).into(iv_transfer)


        progressBar = view.findViewById(R.id.pb_transfer)
        progressText = view.findViewById<TextView>(R.id.tv_transfer_progress)

        // A tap resets the brightness; hideTask runs again five seconds after the last tap
        view.findViewById<LinearLayout>(R.id.ll_transfer).setOnClickListener {
            // The tap is skipped when activity is null.
            activity?.let {
                ScreenBrightness.resetBrightness(it)
                // Removing the pending task first keeps at most one hideTask queued, so rapid taps
                // only push the deadline back.
                getHandler().removeCallbacks(hideTask)
                getHandler().postDelayed(hideTask, 5000)
            }
        }
    }


    private val hideTask = Runnable {
        dismissLoading(this@TransferiOSBackupFragment)
    }

    private fun dismissLoading(controller: TransferiOSBackupFragment) {
        controller.activity?.let { ScreenBrightness.enableKeepScreenOn(it) }
    }

    /**
     * For example, setProgress(42) sets the bar to 42 and the label to "42%". The value is not
     * clamped here.
     */
    fun setProgress(progress: Int) {
        progressBar?.progress = progress
        progressText?.text = progress.toString() + "%"
    }

}
