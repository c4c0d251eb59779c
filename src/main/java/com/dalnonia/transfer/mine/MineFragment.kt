/*
 * Wires the three rows of fmt_mine: About and Feedback open activities in this app, and Help opens
 * a FAQ web page through an ACTION_VIEW intent. Before inflating, it sets decor flags so the
 * layout can draw behind the status bar.
 */
package com.dalnonia.transfer.mine

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.Fragment

import com.dalnonia.transfer.R

class MineFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // On API 23 and up, LAYOUT_FULLSCREEN lets content extend under the status bar and
        // LAYOUT_STABLE keeps the insets steady. The assignment replaces any flags set earlier on
        // the same window, including a light-status-bar flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireActivity().window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
        return inflater.inflate(R.layout.fmt_mine, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<LinearLayout>(R.id.ll_about)
            .setOnClickListener { startActivity(Intent(activity, AboutActivity::class.java)) }
        // The system resolves ACTION_VIEW with a web URI to an installed browser. If none can
        // handle it, startActivity throws ActivityNotFoundException.
        view.findViewById<LinearLayout>(R.id.ll_help).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.vendor.example/faq/whatsapp-transfer-on-phone.html")
                )
            )
        }
        view.findViewById<LinearLayout>(R.id.ll_feedback)
            .setOnClickListener { startActivity(Intent(activity, FeedbackActivity::class.java)) }
    }
}
