package com.dalnonia.transfer.mine

import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import java.util.Calendar
import unnamed.AppInfoProvider
import unnamed.AppLauncher

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        findViewById<ImageButton>(R.id.about_back).setOnClickListener {
            onBackPressed()
        }

        // The version shown is this fixed literal and is not read from the installed package.
        val verName = "2.7.6"
        findViewById<TextView>(R.id.tv_version).text = getString(R.string.about_subtitle, verName)

        val website = AppInfoProvider.getWebsite(this)
        val html = getString(R.string.website, website)
        // The spans are placed from the first occurrence of the website text inside the formatted
        // string, so R.string.website must include that text.
        val start = html.indexOf(website)
        findViewById<TextView>(R.id.tv_website).apply {
            // LinkMovementMethod lets the ClickableSpan receive taps, and the transparent
            // highlight hides the press colour.
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = resources.getColor(R.color.transparent)
            val builder = SpannableStringBuilder()
            builder.append(html)
            // The click span and the colour span cover the same range. With
            // SPAN_EXCLUSIVE_EXCLUSIVE, text inserted at either edge is left outside both spans.
            builder.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            AppLauncher.openWebPage(this@AboutActivity, website, getString(R.string.about))
                        }
                    },
                    start,
                    start + website.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            builder.setSpan(
                    ForegroundColorSpan(resources.getColor(R.color.light_blue)),
                    start,
                    start + website.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            text = builder
        }
        // The year comes from the device calendar each time the screen is created.
        val year = Calendar.getInstance().get(Calendar.YEAR)
        findViewById<TextView>(R.id.copyright).text = getString(R.string.welcome_main_copyright, year)
    }
}
