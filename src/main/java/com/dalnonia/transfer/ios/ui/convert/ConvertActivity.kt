/*
 * Runs a conversion screen: it shows progress published by ConvertVM on an arc view, then switches
 * to a success or failure layout based on the error code the view model posts. onCreate binds the
 * views, registers observers and starts the conversion, and only then resets the UI to its loading
 * state. Because LiveData delivers values only once the activity is started, that reset is in
 * place before any result shows. On success the activity moves straight on to
 * CloseFindIPhoneActivity. On failure it offers retry, exit and a feedback link, and may schedule
 * one review prompt; lastState decides how a retry restarts the work.
 */
package com.dalnonia.transfer.ios.ui.convert

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.ios.ui.transfer.CloseFindIPhoneActivity
import com.dalnonia.transfer.ios.vm.ConvertVM
import com.dalnonia.transfer.mine.FeedbackActivity

import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.DialogHelper
import unnamed.FormatUtils
import unnamed.Platform
import unnamed.ScreenBrightness

class ConvertActivity : BaseMenuActivity(), View.OnClickListener {
    lateinit var seekView: ArcSeekView
    lateinit var proTv: TextView
    lateinit var stateTv: TextView
    lateinit var tipsTv: TextView
    lateinit var nextBtn: TextView
    lateinit var retryBtn: TextView
    lateinit var outBtn: TextView

    lateinit var convertVM: ConvertVM
    /**
     * Set once a review prompt is posted and never cleared, so each activity instance shows the
     * prompt at most once.
     */
    var reviewScheduled = false
    /**
     * Starts as -100, which matches no branch below, until the first error code arrives.
     */
    var lastState = -100

    override fun onBackAction() {
        DialogHelper.showSuccessExitDialog(this)
    }

    private fun showFailedState(errorCode: Int) {
        seekView.applyEndColorShader()
        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.text = getString(R.string.convert_failed_text)
        val text = getString(R.string.convert_tips_text_3)
        val feedback = getString(R.string.convert_feedback)
        // Both spans cover only the feedback phrase inside the tip text, so just that phrase is
        // tinted and tappable.
        val index = text.indexOf(feedback)
        val textBuilder = SpannableStringBuilder()
        textBuilder.append(text)
        textBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@ConvertActivity, FeedbackActivity::class.java))
            }
        }, index, index + feedback.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        textBuilder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            index,
            index + feedback.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpan.
        tipsTv.movementMethod = LinkMovementMethod.getInstance()
        tipsTv.text = textBuilder
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE
        Analytics.logFunctionEvent(this, Platform.iOS, "Convert_Failure", errorCode.toString())
    }

    fun setupViewModel() {
        convertVM = ViewModelProvider(this).get(ConvertVM::class.java)
        convertVM.errorCode.observe(this) {
            // Recorded before branching so that a later retry sees the most recent code.
            lastState = it
            when (it) {
                0 -> {
                    showSuccessState()
                }
                -103 -> {
                    showFailedState(-103)
                    // -103 and the generic branch both request a review, but -104 does not; -104
                    // shows a storage notice instead.
                    requestReview(it)
                }
                -104 -> {
                    showFailedState(-104)
                    val tipMsg = getString(
                        R.string.size_not_enough_title,
                        FormatUtils.formatSizeDecimal(convertVM.requiredSpace.value ?: 0L)
                    )
                    DialogHelper.showNoticeDialog(this, tipMsg)
                    Analytics.logFunctionEvent(this, Platform.iOS, "Convert_NoMemory", "")
                }
                else -> {
                    showFailedState(it)
                    requestReview(it)
                }
            }
            // Runs after every result, success or failure, undoing the brightness handling used
            // while the conversion was running.
            ScreenBrightness.resetBrightness(this)
        }
        convertVM.progress.observe(this) {
            // Progress only moves forward and never past 100. For example, updates of 40, 35 and
            // 120 show 40% and ignore the other two. resetUi sets the view back to 0, so a retry
            // can climb again.
            if (it > seekView.progress && it <= 100) {
                proTv.text = FormatUtils.formatPercent(it) + "%"
                seekView.progress = it
            }
        }
        // Called after both observers are registered, so no posted value is missed.
        convertVM.startConvert(this)
    }

    fun bindViews() {
        findViewById<LinearLayout>(R.id.convert_ll).setOnClickListener(this)
        seekView = findViewById(R.id.convert_progress_view)
        proTv = findViewById(R.id.convert_progress_tv)
        stateTv = findViewById(R.id.convert_state_tv)
        tipsTv = findViewById(R.id.convert_tips_tv)
        nextBtn = findViewById(R.id.convert_next_btn)
        retryBtn = findViewById(R.id.convert_retry_btn)
        outBtn = findViewById(R.id.convert_out_btn)
        nextBtn.setOnClickListener(this)
        retryBtn.setOnClickListener(this)
        outBtn.setOnClickListener(this)

        findViewById<View>(R.id.scale_animat_view).startAnimation(
            AnimationUtils.loadAnimation(
                this, R.anim.scale
            )
        )
    }

    private fun resetUi() {
        seekView.applyStartColorShader()
        proTv.text = "0%"
        seekView.progress = 0f
        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.text = getString(R.string.convert_loading)
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.text = getString(R.string.convert_tips_text_1) + "\n" +
                getString(R.string.convert_power_down_text)
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE
        // Keeps the screen on while a conversion is running; it is undone through resetBrightness
        // when a result arrives.
        ScreenBrightness.enableKeepScreenOn(this)
    }

    private fun requestReview(errorCode: Int) {
        if (AppPrefs.getInstance().shouldShowReview(this) && !reviewScheduled) {
            // The dialog appears 3000 ms later, but the flag is set at once, so a second failure
            // within that delay does not post another prompt.
            getMainHandler().postDelayed({
                ReviewDialog()
                    .setCallback(Platform.iOS)
                    .setPage("Convert")
                    .setValue(errorCode.toString())
                    .show(this)
            }, 3000)
            reviewScheduled = true
        }
    }

    private fun showSuccessState() {
        seekView.applyStartColorShader()
        stateTv.setTextColor(resources.getColor(R.color.light_blue))
        stateTv.text = getString(R.string.decrypt_complete_text)
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.text = getString(R.string.convert_tips_text_2)
        nextBtn.visibility = View.VISIBLE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE
        Analytics.logFunctionEvent(this, Platform.iOS, "Convert_Success", "")
        // Clicking the button programmatically opens the next screen right away, so the success
        // layout is only seen briefly.
        nextBtn.performClick()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.convert_out_btn -> {
                DialogHelper.showBackStepDialog(this)
            }
            R.id.convert_next_btn -> {
                launchActivity(CloseFindIPhoneActivity::class.java)
                Analytics.logFunctionEvent(this, Platform.iOS, "Convert_Click", "")
            }
            R.id.convert_retry_btn -> {
                resetUi()
                // After a -103 or -104 failure, retry goes through dbInsert rather than a full
                // startConvert.
                if (lastState == -104 || lastState == -103) {
                    convertVM.dbInsert(this)
                } else {
                    convertVM.startConvert(this)
                }
                Analytics.logFunctionEvent(this, Platform.iOS, "Convert_Retry", "")
            }
            R.id.convert_ll -> {
                // reset the screen brightness
                ScreenBrightness.resetBrightness(this)
                // Tapping the layout resets brightness at once, then restores keep-screen-on 2000
                // ms later.
                Handler(Looper.getMainLooper()).postDelayed({
                    ScreenBrightness.enableKeepScreenOn(this)
                }, 2000)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_convert, true, getString(R.string.step_extract_text))
        bindViews()
        setupViewModel()
        resetUi()
        Analytics.logFunctionEvent(this, Platform.iOS, "Convert_View", "")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Logged on every destroy, whatever the cause.
        Analytics.logFunctionEvent(this, Platform.iOS, "Convert_BackDialogue", "")
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and handled like the toolbar back action, opening the exit
        // dialog instead of finishing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackAction()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
