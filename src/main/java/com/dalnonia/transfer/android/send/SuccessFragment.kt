/*
 * Shows the transfer success screen. It fills the tips text with the receiving app name read from
 * AppPrefs and offers one button that returns to MainActivity and finishes the host. Each view
 * creation logs Rate_View, and each done tap logs Rate_Exit.
 */
package com.dalnonia.transfer.android.send

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.MainActivity
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.Platform
import unnamed.ScreenBrightness

class SuccessFragment : BaseFragment() {

    private fun onDoneClick(view: View) {
        startActivity(Intent(activity, MainActivity::class.java))
        // Finishing the host removes the transfer activity, so back does not return to it.
        activity?.finish()
        Analytics.logFunctionEvent(context, Platform.Android, "Rate_Exit", "")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_success, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        ScreenBrightness.resetBrightness(activity)
        view.findViewById<TextView>(R.id.tv_transfer_success_tips).text = getString(R.string.transfer_success_tips, AppPrefs.getLazyInstance().getReceiveApp(requireContext()))
        view.findViewById<Button>(R.id.btn_transfer_success_dropout)
            .setOnClickListener(::onDoneClick)

        Analytics.logFunctionEvent(context, Platform.Android, "Rate_View", "")
    }
}
