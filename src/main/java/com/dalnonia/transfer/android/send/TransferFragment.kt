/*
 * Runs the transfer progress screen. It keeps the screen on, plays an animated icon and starts the
 * transfer through TransferVM with a listener. That listener puts progress and speed on the screen
 * on the UI thread and passes the final outcome to the callback given through
 * setOnTransferCallback. The time taken from onStarted to onCompleted is logged to Analytics in
 * whole seconds. Destroying the fragment cancels the transfer through the view model.
 */
package com.dalnonia.transfer.android.send

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.android.vm.TransferVM
import unnamed.Analytics
import unnamed.FormatUtils
import unnamed.Platform
import unnamed.ScreenBrightness
import unnamed.TransferCallback
import unnamed.TransferListener

class TransferFragment : Fragment() {

    /**
     * Assigned in onViewCreated and read again in onDestroy to cancel the transfer.
     */
    private lateinit var transferVM: TransferVM
    /**
     * Wall-clock milliseconds taken at onStarted; onCompleted subtracts it to get the duration
     * logged with Transfer_Success.
     */
    private var startTime = 0L
    private var bytesTransferred : Long? = null
    /**
     * Receives the success or failure outcome; while null, outcomes are only logged to Analytics.
     */
    private var callback : TransferCallback? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_transfer, container, false)
    }

    override fun onDestroy() {
        transferVM.cancel()
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenBrightness.enableKeepScreenOn(activity)

        val gifView = view.findViewById<ImageView>(R.id.transfer_android_gif_icon)
        Glide.with(this)
            .load(R.mipmap.gif_transfer)
            .into(gifView)

        val progressBar: ProgressBar = view.findViewById(R.id.pb_transfer)
        val progressText: TextView = view.findViewById(R.id.tv_progress)
        val speedText: TextView = view.findViewById(R.id.tv_transfer_speed)

        // Scoped to this fragment rather than to its activity.
        transferVM = ViewModelProvider(this).get(TransferVM::class.java)
        val listener = object : TransferListener {
            override fun onStarted(totalBytes: Long) {
                bytesTransferred = totalBytes
                startTime = System.currentTimeMillis()
            }

            override fun onProgressChanged(progress: Int) {
            }

            // Progress is shown as a whole percent. A speed of -1 means there is no rate yet, so
            // the loading text is shown; any other value is formatted in binary size units with
            // "/s" appended.
            override fun onUpdate(progress: Int, speed: Long) {
                activity?.runOnUiThread {
                    progressBar.progress = progress
                    progressText.text = "$progress%"

                    if (speed == -1L) {
                        speedText.text = getString(R.string.loading)
                    } else {
                        speedText.text = "${FormatUtils.formatSizeBinary(speed)}/s"
                    }
                }
            }

            // Both end callbacks arrive off the main thread and switch fragments, so they hop to
            // the UI thread like onUpdate.
            override fun onFailed() {
                activity?.runOnUiThread {
                    callback?.onFailed()
                    Analytics.logFunctionEvent(context, Platform.Android, "Transfer_Failure", "")
                }
            }

            // The average speed replaces the last live rate on screen. The duration uses integer
            // division, so 4500 ms is logged as 4.
            override fun onCompleted(totalBytes: Long, averageSpeed: Long) {
                activity?.runOnUiThread {
                    callback?.onSuccess()
                    speedText.text = "${FormatUtils.formatSizeBinary(averageSpeed)}/s"
                    val endTime = System.currentTimeMillis()
                    val duration = (endTime - startTime) / 1000 // 转换为秒

                    // 最后记录一下
                    Analytics.logFunctionEvent(context, Platform.Android, "Transfer_Success",  duration.toString())
                }
            }
        }
        // The listener's update methods write to the views found above, so those views are looked
        // up before the transfer starts.
        transferVM.startTransfer(listener)

        val ll:LinearLayout = view.findViewById(R.id.trasnfer_android_ll)
        // A tap restores normal brightness, then 2000 ms later keep-screen-on is enabled again;
        // each tap posts its own delayed task.
        ll.setOnClickListener{
            ScreenBrightness.resetBrightness(activity)
            Handler(Looper.getMainLooper()).postDelayed({
                ScreenBrightness.enableKeepScreenOn(activity)
            }, 2000)
        }

        // Logged once each time the view is created.
        Analytics.logFunctionEvent(context, Platform.Android, "Transfer_View", "")
    }

    /**
     * Only the most recent callback is kept; it must be set before the transfer ends to be
     * notified.
     */
    fun setOnTransferCallback(callback: TransferCallback) {
        this.callback = callback
    }
}
