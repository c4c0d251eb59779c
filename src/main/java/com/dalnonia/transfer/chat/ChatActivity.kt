/*
 * Runs a phone-number entry screen: the user picks a country (its dial code comes from
 * ChatViewModel), types a number, and the chat button opens a WhatsApp send link for that full
 * number. A native ad is shown in the ad frame, but only while SubscriptionStateViewModel reports
 * the user as not subscribed. The subscribe icon opens the subscription screen. onCreate must bind
 * the lateinit views before wiring listeners and observers, because both read those views. The
 * held nativeAd is destroyed on unsubscribe-to-subscribe changes, on late arrival and in
 * onDestroy.
 */
package com.dalnonia.transfer.chat

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.chat.dialog.RegionBottomDialog
import com.dalnonia.transfer.chat.vm.ChatViewModel
import com.dalnonia.transfer.subs.SubscribeIosActivity
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel
import java.util.LinkedHashMap
import unnamed.AdCallback
import unnamed.AdUnitIds
import unnamed.Analytics
import unnamed.FeatureFlags
import unnamed.InterstitialController
import unnamed.SubRepository

class ChatActivity : BaseActivity() {
    private var nativeAd: NativeAd? = null
    /**
     * Scoped to this activity, so it survives configuration changes and is cleared with the
     * activity.
     */
    private val vm by lazy {
        ViewModelProvider(this@ChatActivity)[ChatViewModel::class.java]
    }
    /**
     * Built by the provider object from the application object's view-model provider rather than
     * from this activity, on first access.
     */
    private val subscriptionViewModel by lazy(ChatSubscriptionProvider.instance)


    private lateinit var backButton: ImageView
    private lateinit var regionText: TextView
    private lateinit var editText: EditText
    private lateinit var regionMenu: View
    private lateinit var chatButton: Button
    private lateinit var subscribeIcon: ImageView


    private fun onNativeAdLoaded(nativeAd: NativeAd) {

        // The load can finish after the activity is gone; the ad is then destroyed at once instead
        // of being stored or shown.
        if (isDestroyed) nativeAd.destroy()
        else {
            Analytics.logEvent(this, "ChatAD_View")

            this.nativeAd = nativeAd
            populateAdView(nativeAd)
        }

    }


    private fun applyInsets(
        root: View,
        view: View,
        windowInsets: WindowInsetsCompat
    ): WindowInsetsCompat {
        // Padding is then applied to root from the insets passed to
        // ViewCompat.onApplyWindowInsets.
        root.fitsSystemWindows = true
        // Pad the bottom by the keyboard height, or by the system bars when the keyboard is hidden.
        val imeType = windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // Example: keyboard open at 800 px gives bottom padding 800; keyboard closed with a 48 px
        // navigation bar gives 48.
        val realType = if (imeType == 0)
            windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
        else imeType

        // The rebuilt insets carry only a bottom system-bar value, so any top or side insets are
        // dropped before default handling runs.
        val builder = WindowInsetsCompat.Builder().setInsets(
            WindowInsetsCompat.Type.systemBars(),
            Insets.of(0, 0, 0, realType)
        )
        return builder.build().apply {
            ViewCompat.onApplyWindowInsets(view, this)
        }
    }

    private val activityLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        onActivityResult2(it)
    }


    private fun onBackClicked() {
        onBackPressed()
    }

    private fun onRegionClicked() {
        RegionBottomDialog().show(supportFragmentManager, null)
    }

    private fun onSubscribeClicked() {
        Analytics.logEvent(this, "ChatPremium_Click")
        SubscribeIosActivity.start(this, activityLauncher, LinkedHashMap<String, String>().apply {
            put("eventKey_enter", "Chat")
        })
    }

    private fun onChatClicked() {
        // Does nothing until a country has been selected.
        vm.selectedCountry.value?.run {

            try {
                Analytics.logEventWithValue(this@ChatActivity, "ChatWhatsApp_Click", name)

                // The number is the dial code followed by the typed text with no separator; dial
                // code 44 and text 7700900123 give phone=447700900123.
                val url = "https://api.whatsapp.com/send?phone=$dialCode" + editText.text
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // Limiting the intent to this package means startActivity throws if that app
                    // is not installed; the catch below turns that into a toast.
                    setPackage("com.whatsapp")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Exception) {

                Toast.makeText(this@ChatActivity, "can't open whatsapp", Toast.LENGTH_SHORT).show()
            }

        }
    }

    private fun onActivityResult2(it: ActivityResult) {
    }

    private fun loadNativeAd() {
        // Each successful load goes through onNativeAdLoaded, which stores and displays the ad.
        val adLoader = AdLoader.Builder(this, AdUnitIds.getRewardedVideo())
            .forNativeAd { ad: NativeAd -> onNativeAdLoaded(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    Analytics.logEvent(this@ChatActivity, "ChatAD_Click")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    "onAdFailedToLoad: $adError"
                }
            })
            .build()

        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Nulling the field keeps onDestroy from destroying the same ad a second time.
     */
    private fun clearNativeAd() {
        findViewById<FrameLayout>(R.id.ad_frame).removeAllViews()
        nativeAd?.destroy()
        nativeAd = null
    }

    /**
     * Populates a [NativeAdView] object with data from a given [NativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     */
    private fun populateAdView(nativeAd: NativeAd) {

        // The ad view is inflated without a parent and then becomes the frame's only child,
        // replacing any earlier ad.
        val frameLayout = findViewById<FrameLayout>(R.id.ad_frame)
        (layoutInflater.inflate(R.layout.ad_native_status_3, null) as NativeAdView).also { nativeAdView ->

            val headlineView = nativeAdView.findViewById<TextView>(R.id.ad_headline)
            val bodyView = nativeAdView.findViewById<TextView>(R.id.ad_body)
            val iconView = nativeAdView.findViewById<ImageView>(R.id.ad_app_icon)

            nativeAdView.headlineView = headlineView.apply {
                text = nativeAd.headline
            }
            nativeAdView.bodyView = bodyView.apply {
                text = nativeAd.body
            }

            // The icon view is registered with the ad view only when the ad has an icon.
            val icon = nativeAd.icon
            if (icon != null) {
                iconView.setImageDrawable(icon.drawable)
                nativeAdView.iconView = iconView
            }

            // Called after the asset views are assigned, so the ad view is bound with those views
            // already set.
            nativeAdView.setNativeAd(nativeAd)
            frameLayout.removeAllViews()
            frameLayout.addView(nativeAdView)
        }


    }

    private fun setupInsets(root: View) {
        ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets: WindowInsetsCompat ->
            applyInsets(root, view, windowInsets)
        }
    }

    private fun setupListeners() {
        backButton.setOnClickListener { onBackClicked() }
        regionMenu.setOnClickListener { onRegionClicked() }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Keeps the chat button disabled while the number field is empty.
                chatButton.isEnabled = !s.isNullOrEmpty()
            }
        })

        subscribeIcon.setOnClickListener { onSubscribeClicked() }

        chatButton.setOnClickListener { onChatClicked() }

        editText.requestFocus()
    }

    private fun bindViews() {
        backButton = findViewById(R.id.chat_back)
        editText = findViewById(R.id.chat_edit_text)
        regionText = findViewById(R.id.chat_region)
        regionMenu = findViewById(R.id.chat_region_bg)
        chatButton = findViewById(R.id.chat_directly)
        subscribeIcon = findViewById(R.id.chat_sub_icon)

        // The watcher only fires on later edits, so the starting enabled state is set here.
        chatButton.isEnabled = !editText.editableText.isNullOrEmpty()

        editText.inputType = InputType.TYPE_CLASS_PHONE
    }

    private fun observeViewModels() {
        vm.selectedCountry.observe(this) {
            // Shows the dial code with a plus sign, for example 44 as "+44".
            regionText.text = "+${it.dialCode}"
        }

        subscriptionViewModel.subscribedState.observe(this) {
            // Subscribed users get no ad and no subscribe icon. Each false emission starts a fresh
            // ad load.
            if (it) {
                subscribeIcon.visibility = View.GONE
                clearNativeAd()
            } else {

                loadNativeAd()
                subscribeIcon.visibility = View.VISIBLE
            }
        }
    }

    private fun showChatPromo() {
        // Runs only for users who are not subscribed and only when the "sp_chat" flag is on; the
        // same key is recorded once the interstitial closes.
        if (!SubRepository.isSubscribed && FeatureFlags.getInstance().isEnabled(this, "sp_chat")) {
            InterstitialController.getInstanceHolder().showInterstitial(this, object : AdCallback() {
                override fun onAdClosed() {
                    InterstitialController.getInstanceHolder().recordShow(this@ChatActivity, "sp_chat")
                }
            })
        }
    }

    override fun onCreate(saveInstance: Bundle?) {
        super.onCreate(saveInstance)
        setContentView(R.layout.activity_chat)

        val root = findViewById<View>(R.id.chat_root_view)

        setupInsets(root)
        // Must come before setupListeners and observeViewModels, which read the lateinit views and
        // would throw if they were not yet assigned.
        bindViews()
        setupListeners()
        showChatPromo()
        observeViewModels()

        // Starts the country list load. The selectedCountry observer registered above then updates
        // the region label.
        vm.readCountryList(this)
        Analytics.logEvent(this, "Chat_View")
    }

    override fun onDestroy() {

        super.onDestroy()
        nativeAd?.destroy()
    }


}
