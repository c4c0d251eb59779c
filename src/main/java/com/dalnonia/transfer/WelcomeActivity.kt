/*
 * Splash screen that, as task root, goes fullscreen, starts the experiment and analytics, then
 * picks the next screen on a background coroutine. It stores this launch's time and waits up to 3
 * s for ClientController to report a connection. A first launch goes to the tutorial after at
 * least 2 s. A non-premium user whose ad cooldown is over goes through an interstitial to
 * WelComeSubActivity or MainActivity. Anyone else goes to MainActivity after at least 2 s. Screen
 * changes run on the main thread.
 */
package com.dalnonia.transfer

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.guide.TutorialActivity
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.subs.WelComeSubActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdCallback
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.ClientController
import unnamed.ExperimentManager
import unnamed.InterstitialController
import unnamed.Platform
import unnamed.PremiumStatusRepository
import unnamed.TimeSource

public class WelcomeActivity : BaseActivity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the task's root instance runs the splash; any other finishes before layout,
        // analytics or navigation.
        if (!isTaskRoot) {
            finish(); return
        }
        window.attributes.flags = window.attributes.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
        setContentView(R.layout.act_welcom)
        ExperimentManager().startExperiment(this)
        Analytics.start(this)
        Analytics.logFunctionEvent(this, Platform.Home, "Splash_View", "")
        gotoMain()
    }

    private fun gotoMain() {
        lifecycleScope.launch(Dispatchers.Default) {
            // Read before waiting, so the stored launch time is updated at the start of the flow.
            val newLaunch = isNewLaunch()
            val gmsWaitMs = waitPlayServiceConnected()
            if (AppPrefs.getLazyInstance().isFirstLaunch(this@WelcomeActivity)) {
                // Example: connected after 750 ms gives a 1250 ms delay; after the full 3000 ms
                // wait there is no extra delay.
                if (gmsWaitMs < 2000) delay(2000 - gmsWaitMs)
                // Screens are started on the main thread; the waits above stay in the background.
                withContext(Dispatchers.Main) {
                    launchActivity(TutorialActivity::class.java)
                    finish()
                }
                return@launch
            }
            if (!PremiumStatusRepository.getInstance().isPremium(this@WelcomeActivity) && InterstitialController.getInstance().isCooldownOver(this@WelcomeActivity)) {
                withContext(Dispatchers.Main) {
                    InterstitialController.getInstance().onDestroy()
                    // Example: a 1000 ms wait passes 2000 to showAd; a 3000 ms wait passes 0.
                    val showOnWelcome = if (gmsWaitMs < 3000) 3000 - gmsWaitMs else 0L
                    // Completion and error navigate alike, so a failed ad still leads on;
                    // newLaunch picks the subscription screen over MainActivity.
                    InterstitialController.getInstance().showAd(this@WelcomeActivity, showOnWelcome, object : AdCallback() {
                        override fun onComplete() {
                            if (newLaunch) {
                                startActivity(Intent(this@WelcomeActivity, WelComeSubActivity::class.java))
                            } else {
                                launchActivity(MainActivity::class.java)
                            }
                            finish()
                        }

                        override fun onError(errorMsg: String) {
                            if (newLaunch) {
                                startActivity(Intent(this@WelcomeActivity, WelComeSubActivity::class.java))
                            } else {
                                launchActivity(MainActivity::class.java)
                            }
                            finish()
                        }
                    })
                }
                return@launch
            }
            if (gmsWaitMs < 2000) delay(2000 - gmsWaitMs)
            withContext(Dispatchers.Main) {
                launchActivity(MainActivity::class.java)
                finish()
            }
        }
    }

    /**
     * 记录本次启动时间，返回上次启动时间是否早于给定时间点
     */
    private fun isNewLaunch(): Boolean {
        val sharedPref = getSharedPreferences("sp_settings", 0)
        // Defaults to 0 when no launch has been stored yet; the new time is written before the
        // comparison, which uses the old value.
        val lastLaunchTime = sharedPref.getLong("launch_time", 0L)
        val edt = sharedPref.edit()
        edt.putLong("launch_time", System.currentTimeMillis())
        edt.apply()
        return lastLaunchTime < TimeSource.now()
    }

    /**
     * 返回值是耗时，单位是毫秒
     */
    private suspend fun waitPlayServiceConnected(): Long {
        // Polls every 250 ms for at most 12 waits; for example, connected on the third check
        // returns 500, never connected returns 3000.
        var time = 0L
        var isConnected: Boolean = ClientController.isConnect(this)
        while (!isConnected && time < 3000) {
            delay(250)
            time += 250
            isConnected = ClientController.isConnect(this)
        }
        return time
    }
}
