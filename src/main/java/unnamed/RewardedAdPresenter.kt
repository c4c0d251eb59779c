/*
 * Lets a copy action go ahead only when the user is premium or has watched a rewarded ad.
 * runCopyCheck reads a preference flag and the premium status off the main thread. The first copy
 * and premium users run straight through; everyone else gets a bottom dialog. Picking the ad
 * option loads and shows the ad, and the caller's block runs only if the reward was earned before
 * the ad closed. The isLoading flag lives on the presenter instance and is shared by both dialogs.
 */
package unnamed

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.dialog.AdLoadingDialog
import com.dalnonia.transfer.status.dialog.AdOrSubBottomDialog
import com.dalnonia.transfer.subs.SubscribeIosActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RewardedAdPresenter(private val adUnitId: String) {

    /**
     * Set while an ad request is in flight so that repeated taps start no second load. It is
     * cleared on both load success and load failure.
     */
    private var isLoading = false

    private var isAdShowing = false


    /**
     * Does the preference and premium lookups on Dispatchers.IO, then moves to Dispatchers.Main to
     * run block or show the dialog. On the dialog path this method returns without running block;
     * block runs later in scope, through launch, once the reward listener fires.
     */
    suspend fun runCopyCheck(activity: FragmentActivity, scope: CoroutineScope, isBatch: Boolean, block: suspend () -> Unit) {
        withContext(Dispatchers.IO) {
            val needCheckCopy = activity.getSharedPreferences("status_feature", Context.MODE_PRIVATE)
            val hasCopy = needCheckCopy.getBoolean("status_copy", false)
            // The first copy runs without asking for premium or a rewarded ad
            if (!hasCopy) {
                // The flag is written before block runs, so the free copy is used up even if block
                // fails.
                needCheckCopy.edit().putBoolean("status_copy", true).apply()
                withContext(Dispatchers.Main) { block() }
            } else {
                val isPremium = PremiumStatusRepository.getInstance().isPremium(activity)
                if (isPremium) {
                    withContext(Dispatchers.Main) { block() }
                } else {
                    // isBatch only chooses the logged value, Batch or Single.
                    Analytics.logEventWithValue(activity, "StatusPremiumDialogue_View", if (isBatch) "Batch" else "Single")
                    withContext(Dispatchers.Main) { showRewardOrSubscribeDialog(activity) { scope.launch { block() } } }
                }
            }
        }
    }

    /**
     * Shows a loading dialog and requests an ad with a 30 000 ms HTTP timeout using the
     * application instance. The ad is shown from activity once it loads. listener fires only if
     * the reward callback ran before the ad was dismissed.
     */
    private fun loadAndShowRewardedAd(activity: FragmentActivity, listener: () -> Unit) {
        if (isLoading) {
            return
        }
        isLoading = true

        val adLoadingDialog = AdLoadingDialog()
        adLoadingDialog.show(activity.supportFragmentManager, null)

        val adRequest = AdRequest.Builder().setHttpTimeoutMillis(30_000).build()
        val myApplication = ICareFoneApp.getInstance()!!
        RewardedAd.load(
            myApplication,
            adUnitId,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    adLoadingDialog.dismissAllowingStateLoss()
                    isLoading = false
                    // Both the reward callback and the dismiss callback capture earn, which ties
                    // listener to the reward.
                    var earn = false
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            isAdShowing = false
                            if (earn) listener()
                        }

                        // A failure to show never calls listener, so the gated action does not
                        // run.
                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            isAdShowing = false
                        }

                        override fun onAdShowedFullScreenContent() {
                        }

                        override fun onAdImpression() {
                        }

                        override fun onAdClicked() {
                        }
                    }
                    ad.show(activity) {
                        earn = true
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    adError.toString()
                    // The user sees a toast and listener is not called. isLoading is cleared so
                    // that another tap can retry.
                    Toast.makeText(activity, R.string.Video_loading_failed, Toast.LENGTH_SHORT).show()
                    adLoadingDialog.dismissAllowingStateLoss()
                    isLoading = false
                }
            }
        )
    }

    /**
     * Both buttons dismiss the dialog. Only the ad option can reach listener; the premium option
     * opens the subscription screen for a result and does not call listener here.
     */
    fun showRewardOrSubscribeDialog(context: FragmentActivity, listener: () -> Unit) {
        val bottomDialog = AdOrSubBottomDialog()
        bottomDialog.setAdmobClickListener {
            Analytics.logEventWithValue(context, "StatusPremiumDialogue_Click", "RewardVideo")
            loadAndShowRewardedAd(context, listener)
            bottomDialog.dismiss()
        }
        bottomDialog.setPremiumClickListener {
            Analytics.logEventWithValue(context, "StatusPremiumDialogue_Click", "Premium")
            SubscribeIosActivity.startForResult(context, 17, LinkedHashMap<String, String>().apply { put("eventKey_enter", "StatusDialogue") })
            bottomDialog.dismiss()
        }
        bottomDialog.show(context.supportFragmentManager, null)
    }

    /**
     * Follows the same flow as showRewardOrSubscribeDialog but uses the Downloaded event names and
     * the DownloadedDialogue entry tag. It also logs its own view event before showing the dialog.
     */
    fun showDownloadedPremiumDialog(context: FragmentActivity, listener: () -> Unit) {
        val dialog = AdOrSubBottomDialog()
        dialog.setAdmobClickListener {
            Analytics.logEventWithValue(context, "DownloadedPremiumDialogue_Click", "RewardVideo")
            loadAndShowRewardedAd(context, listener)
            dialog.dismiss()
        }
        dialog.setPremiumClickListener {
            Analytics.logEventWithValue(context, "DownloadedPremiumDialogue_Click", "Premium")
            SubscribeIosActivity.startForResult(context, 17, LinkedHashMap<String, String>().apply { put("eventKey_enter", "DownloadedDialogue") })
            dialog.dismiss()
        }
        Analytics.logEvent(context, "DownloadedPremiumDialogue_View")
        dialog.show(context.supportFragmentManager, null)
    }

}
