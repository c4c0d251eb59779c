/*
 * Shows the About screen with a back button, a version subtitle and a website line whose URL part
 * is colored and tappable. onCreate formats the website string, finds where the URL sits inside
 * it, and lays two spans over exactly that range. When the URL is tapped, WebsiteSpan opens it
 * through an ACTION_VIEW intent started from the activity.
 */
package com.dalnonia.transfer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import unnamed.UrlConfig

class AboutActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageButton>(R.id.about_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<TextView>(R.id.tv_version).text =
            getString(R.string.about_subtitle, "1.0.7")
        val websiteUrl = UrlConfig.websiteUrl(this)
        val fullText: String = getString(R.string.website, websiteUrl)
        // The website string resource must contain the URL verbatim; otherwise indexOf returns -1
        // and both span ranges below start at -1.
        val startIndex: Int = fullText.indexOf(websiteUrl)
        val websiteTv: TextView = findViewById(R.id.tv_website)
        // LinkMovementMethod is what passes taps on to the ClickableSpan, and the transparent
        // highlight color hides the pressed background.
        websiteTv.movementMethod = LinkMovementMethod.getInstance()
        websiteTv.highlightColor = websiteTv.resources.getColor(R.color.transparent)
        val websiteSpan = WebsiteSpan(websiteTv, this, fullText, websiteUrl, startIndex)
        val spannableString: SpannableStringBuilder = SpannableStringBuilder()
        spannableString.append(fullText)
        spannableString.setSpan(
            websiteSpan,
            startIndex,
            startIndex + websiteUrl.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Colors the URL light blue over the same range as the click span, so the visible link and
        // the tappable area stay aligned.
        spannableString.setSpan(
            ForegroundColorSpan(websiteTv.resources.getColor(R.color.light_blue)),
            startIndex,
            startIndex + websiteUrl.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        websiteTv.text = spannableString
    }

    class WebsiteSpan(
        val website: TextView,
        val activity: AboutActivity,
        val fullText: String,
        val websiteUrl: String,
        val startIndex: Int
    ) : ClickableSpan() {
        override fun onClick(widget: View) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl))
            activity.startActivity(intent)
        }
    }
}
