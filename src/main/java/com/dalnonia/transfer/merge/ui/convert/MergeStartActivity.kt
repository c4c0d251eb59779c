/*
 * Runs a merge screen and shows its progress and outcome. On creation it gets a MergeStartVM,
 * observes its result code and progress, then starts a merge. Progress moves the arc and the
 * percent text. A result code of 0 shows the success view and at once opens MergeFindActivity; any
 * other code shows a failure view with retry and exit buttons. The last code received is kept so
 * that retry can pick between insert and merge, and every result resets the screen brightness.
 */
package com.dalnonia.transfer.merge.ui.convert

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.style.ClickableSpan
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
import com.dalnonia.transfer.merge.ui.transfer.MergeFindActivity
import com.dalnonia.transfer.merge.vm.MergeStartVM
import com.dalnonia.transfer.mine.FeedbackActivity

import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.Platform
import unnamed.ScreenBrightness
import unnamed.SpanTextHelper

class MergeStartActivity: BaseMenuActivity(), View.OnClickListener {

    private lateinit var seekView: ArcSeekView
    private lateinit var proTv: TextView
    private lateinit var stateTv: TextView
    private lateinit var tipsTv: TextView
    private lateinit var nextBtn: TextView
    private lateinit var retryBtn: TextView
    private lateinit var outBtn: TextView

    private lateinit var mergeVM: MergeStartVM
    /**
     * Holds the last code delivered by resultCode, and the retry branch reads it to choose its
     * call.
     */
    private var state = -100
    /**
     * Keeps the review prompt to at most one per activity instance; the flag is not saved, so a
     * recreated activity starts with it false again.
     */
    private var reviewShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(R.layout.act_merge_start,  true, getString(R.string.merge_start_text))

        // bindViews has to run first, because the two calls after it read the lateinit views it
        // assigns.
        bindViews();
        bindViewModel();
        resetProgressUi()
        Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_View", "")

    }

    override fun onDestroy() {
        super.onDestroy()
        // This event is logged on every destroy, whatever caused it.
        Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_BackDialogue", "")
    }

    override fun onBackAction() {
        DialogHelper.showSuccessExitDialog(this@MergeStartActivity)
    }

    /**
     * Returning true consumes the back key, so the activity is not finished by default handling;
     * the exit dialog is shown instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackAction()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.merge_start_ll -> {
                // A tap on the root layout resets brightness, then turns keep-screen-on back on
                // 2000 ms later through the main looper.
                ScreenBrightness.resetBrightness(this)
                Handler(Looper.getMainLooper()).postDelayed({
                    ScreenBrightness.enableKeepScreenOn(this)
                }, 2000);
            }

            R.id.merge_start_out_btn -> DialogHelper.showBackStepDialog(this)

            R.id.merge_start_next_btn -> {
                launchActivity(MergeFindActivity::class.java)
                Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_Click", "")
            }

            R.id.merge_start_retry_btn -> {
                resetProgressUi()
                // -100 is the initial state, so a retry before any state arrives falls to
                // merge; only -106, -105 and -104 rerun insert.
                when(state) {
                    -106, -105, -104 -> mergeVM.insert(this@MergeStartActivity)
                    else -> mergeVM.merge(this@MergeStartActivity)
                }
                Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_Retry", "")
            }
        }
    }

    private fun bindViewModel() {
        mergeVM = ViewModelProvider(this).get(MergeStartVM::class.java)
        // Each code is stored in state before the UI branch runs. -104 also opens a notice with
        // the required space, taking 0 if none was set, and it never triggers the review prompt.
        mergeVM.resultCode.observe(this, {
            state = it
            if (0 == it) {
                showSuccessState()
            } else if (-104 == it) {
                showFailure(-104)
                val needSpace = mergeVM.requiredSpace.value ?: 0L
                DialogHelper.showNoticeDialog(
                    this@MergeStartActivity,
                    getString(
                        R.string.size_not_enough_title,
                        FormatUtils2.formatSizeDecimal(needSpace)
                    )
                )
            } else {
                showFailure(it)
                maybeShowReview(it)
            }

            // This runs for every result, success or failure alike.
            ScreenBrightness.resetBrightness(this@MergeStartActivity)
        })
        mergeVM.progress.observe(this, {
            // Progress only moves forward: a value that is not above the current one, or is above
            // 100, is ignored. For example, 40 arriving after 55 is dropped. resetProgressUi sets
            // the arc back to 0 so that a retry can climb again.
            if (it > seekView.progress) {
                if (it <= 100) {
                    proTv.text = FormatUtils2.formatPercent(it) + "%"
                    seekView.progress = it
                }
            }
        })
        // The first merge starts only after both observers are attached.
        mergeVM.merge(this@MergeStartActivity)
    }

    private fun bindViews() {
        findViewById<LinearLayout>(R.id.merge_start_ll).setOnClickListener(this)
        seekView = findViewById(R.id.merge_start_progress_view)
        proTv = findViewById(R.id.merge_start_progress_tv)
        stateTv = findViewById(R.id.merge_start_state_tv)
        tipsTv = findViewById(R.id.merge_start_tips_tv)
        nextBtn = findViewById(R.id.merge_start_next_btn)
        retryBtn = findViewById(R.id.merge_start_retry_btn)
        outBtn = findViewById(R.id.merge_start_out_btn)

        nextBtn.setOnClickListener(this)
        retryBtn.setOnClickListener(this)
        outBtn.setOnClickListener(this)

        // The scale animation starts once, here; nothing restarts it on retry.
        val scaleView = findViewById<View>(R.id.merge_start_scale_animat_view)
        val scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale)
        scaleView.startAnimation(scaleAnimation);
    }

    /**
     * Restores the in-progress look: start shader, 0%, progress texts, and all three buttons
     * hidden. It runs on creation and before every retry call.
     */
    private fun resetProgressUi() {
        seekView.applyStartColorShader()
        proTv.text = "0%"
        seekView.progress = 0f
        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.text = getString(R.string.merge_center_progress_text)
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.text = getString(R.string.merge_progress_text)
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE

        ScreenBrightness.enableKeepScreenOn(this)
    }

    private fun showSuccessState() {
        seekView.applyStartColorShader()
        stateTv.setTextColor(resources.getColor(R.color.light_blue))
        stateTv.text = getString(R.string.merge_center_success_text)
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.text = getString(R.string.merge_success_text)
        nextBtn.visibility = View.VISIBLE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE

        // performClick runs onClick synchronously, so success opens MergeFindActivity and logs
        // Merge_Click without a user tap; Merge_Success is logged after that.
        nextBtn.performClick();

        Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_Success", "")
    }

    /**
     * Leaves the percent text and arc progress where they stopped and switches to the end shader.
     * Only the feedback phrase inside the failure text is made clickable, and tapping it opens
     * FeedbackActivity.
     */
    private fun showFailure(state: Int) {
        seekView.applyEndColorShader()
        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.text = getString(R.string.merge_center_failure_text)
        val failureText = getString(R.string.merge_failure_text)
        val feedbackText = getString(R.string.convert_feedback)
        val feedbackSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@MergeStartActivity, FeedbackActivity::class.java))
            }
        }
        SpanTextHelper.setSpannedText(
            this@MergeStartActivity,
            failureText,
            arrayOf(feedbackText),
            arrayOf(feedbackSpan),
            tipsTv
        )
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE

        // The failing code is sent as a string parameter, so each code can be told apart.
        Analytics.logFunctionEvent(this@MergeStartActivity, Platform.Merge, "Merge_Failure", state.toString())
    }

    private fun maybeShowReview(value: Int) {
        // The flag is set as soon as the delayed post is scheduled, not when the dialog appears,
        // so a second failure within the 3000 ms delay does not queue another dialog.
        if (AppPrefs.Companion.getLazyInstance().shouldShowReview(this@MergeStartActivity) && !reviewShown) {
            getMainHandler().postDelayed({
                ReviewDialog()
                    .setCallback(Platform.Merge)
                    .setPage("Merge")
                    .setValue(value.toString())
                    .show2(this@MergeStartActivity)
            }, 3000);
            reviewShown = true
        }
    }
}
