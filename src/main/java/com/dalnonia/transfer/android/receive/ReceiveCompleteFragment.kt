/*
 * Shows the final receive screen. It builds a completion title from the app name supplied by
 * AppSelectionManager, and its one button opens MainActivity.
 */
package com.dalnonia.transfer.android.receive

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import unnamed.AppSelectionManager

class ReceiveCompleteFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_receive_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireContext is safe here because the fragment is attached while its view is being
        // created.
        val appName = AppSelectionManager.getInstance().getAppName(requireContext())
        // The same app name fills both format arguments of download_complete_tips.
        view.findViewById<TextView>(R.id.tv_receive_complete_title).text = getString(R.string.download_complete_tips, appName, appName)

        view.findViewById<Button>(R.id.btn_complete_dropout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // Starts MainActivity with a plain intent, setting no flags and not finishing the
                // current activity.
                startActivity(Intent(requireActivity(), MainActivity::class.java))
            }
        })
    }
}
