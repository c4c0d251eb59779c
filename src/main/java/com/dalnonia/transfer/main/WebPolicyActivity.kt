/*
 * Shows the web page named by the "url" extra, with the "title" extra in the header, and finishes
 * at once when the url is missing. A thin progress bar added inside the WebView is driven by
 * WebProgressChromeClient as the page loads. Links open in the same WebView, and the back button
 * delegates to onBackPressed.
 */
package com.dalnonia.transfer.main

import android.annotation.SuppressLint
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R

class WebPolicyActivity : BaseActivity(), View.OnClickListener {

    private lateinit var webView: WebView

    /** Back */
    override fun onClick(v: View?) {
        if (v?.id == R.id.policy_top_back) {
            onBackPressed()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_policy_web)
        findViewById<ImageButton>(R.id.policy_top_back).setOnClickListener(this)
        val titleV = findViewById<TextView>(R.id.policy_top_title_tv)
        // Assigned before the url check, so onDestroy can still destroy it when the activity
        // finishes early.
        webView = findViewById(R.id.policy_web_view)

        val title = intent.getStringExtra("title")
        val url = intent.getStringExtra("url")

        // A null or empty url ends the activity before any WebView setup; the return is needed
        // because finish does not stop onCreate.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }
        titleV.text = title

        // A horizontal bar 5 px tall spanning the full width. The ClipDrawable shows only the
        // left-hand fraction of the color that matches the current progress.
        val webProgress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        webProgress.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5)
        val drawable = ClipDrawable(
            ColorDrawable(resources.getColor(R.color.light_blue)),
            Gravity.START, ClipDrawable.HORIZONTAL
        )
        webProgress.progressDrawable = drawable
        webView.addView(webProgress)
        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.pluginState = WebSettings.PluginState.ON
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.blockNetworkImage = false
        // A cached copy is used whenever one exists, even if it is stale, and the network is used
        // only otherwise.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Loading the url here and returning true keeps every followed link inside this WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView.loadUrl(url)
                return true
            }
        }

        webView.webChromeClient = WebProgressChromeClient(webProgress)
        webView.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        webView.destroy()
    }

    private class WebProgressChromeClient(private val webProgress: ProgressBar) : WebChromeClient() {

        /**
         * Below 100 the bar is shown at that value; for example, 60 fills 60%. At 100 the bar is
         * hidden and reset to 0 for the next load.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            if (newProgress < 100) {
                webProgress.visibility = View.VISIBLE
                webProgress.progress = newProgress
            } else {
                webProgress.visibility = View.GONE
                webProgress.progress = 0
            }
        }
    }
}
