package com.dalnonia.transfer.guide

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.subs.WelComeSubActivity
import kotlinx.coroutines.launch
import unnamed.PremiumStatusRepository

/**
 * The first-run tutorial the splash opens once. Its button leads on as the splash does for a new
 * launch: a premium user goes home, anyone else to the welcome subscribe page, started as the
 * first start.
 */
class TutorialActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_tutorial)
        findViewById<Button>(R.id.tutorial_start_btn).setOnClickListener { start() }
    }

    private fun start() {
        lifecycleScope.launch {
            if (PremiumStatusRepository.getInstance().isPremium(this@TutorialActivity)) {
                launchActivity(MainActivity::class.java)
            } else {
                startActivity(Intent(this@TutorialActivity, WelComeSubActivity::class.java).putExtra("isFirstStart", true))
            }
            finish()
        }
    }
}
