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
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.merge.vm.MergeConvertVM
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.FormatUtils2
import unnamed.Platform
import unnamed.ScreenBrightness
import unnamed.SpanTextHelper

class MergeConvertActivity : BaseMenuActivity(), View.OnClickListener {

    // region Constants

    private val STATE_SUCCESS = 0
    private val surplus_space_not_enough = -104
    /**
     * This is only the starting value of lastState. While lastState still holds it, retry takes
     * the startConvert path.
     */
    private val STATE_UNKNOWN = -100
    private val dbConvertFailed = -103

    // Delay after clicking loading skip
    private val LOADING_SKIP_DELAY_MS = 2000L

    // Delay after a failure screen shows before showing the review dialog
    private val REVIEW_DELAY_MS = 3000L

    private val REVIEW_PAGE_TAG = "Convert"

    // endregion

    // region Lateinit Views

    private lateinit var seekView: ArcSeekView
    private lateinit var proTv: TextView
    private lateinit var stateTv: TextView
    private lateinit var tipsTv: TextView
    private lateinit var nextBtn: TextView
    private lateinit var retryBtn: TextView
    private lateinit var outBtn: TextView

    // endregion

    // region Lateinit ViewModel

    private lateinit var convertVM: MergeConvertVM

    // endregion

    // region Normal Field

    // Tracks the last error code to determine which retry strategy to use
    private var lastState: Int = STATE_UNKNOWN

    // Whether the review dialog has already been scheduled in this session
    private var reviewShown = false

    // endregion

    // region ViewModel Setup

    /**
     * Binds the ViewModel and subscribes to LiveData.
     */
    private fun bindViewModels() {
        convertVM = ViewModelProvider(this).get(MergeConvertVM::class.java)

        convertVM.errorCode.observe(this, Observer { errorCode ->
            lastState = errorCode
            when (errorCode) {
                STATE_SUCCESS -> showSuccessState()
                dbConvertFailed -> {
                    showFailureState(dbConvertFailed)
                    // Database failures also get the delayed review prompt, subject to the
                    // once-per-instance check.
                    scheduleReviewDialog(errorCode)
                }
                // A space failure shows a notice with the required size instead of scheduling the
                // review dialog.
                surplus_space_not_enough -> {
                    showFailureState(surplus_space_not_enough)
                    // A missing requiredSpace value is formatted as 0 bytes rather than skipping
                    // the notice.
                    val requiredSpaceValue = convertVM.requiredSpace.value ?: 0L
                    val requiredUnit = FormatUtils2.formatSizeDecimal(requiredSpaceValue)
                    val requiredMessage =
                        getString(R.string.size_not_enough_title, requiredUnit)
                    DialogHelper.showNoticeDialog(this, requiredMessage)
                }
                else -> {
                    showFailureState(errorCode)
                    scheduleReviewDialog(errorCode)
                }
            }

            // Brightness is reset for every result code, including success.
            ScreenBrightness.resetBrightness(this)
        })

        // Values not above the arc's current progress are dropped, and so are values over 100. A
        // retry can climb again only because showLoadingState first resets the arc to 0.
        convertVM.progress.observe(this, Observer { resultProgress ->
            // Only move the progress forward, up to 100%
            if (resultProgress > seekView.progress
                && resultProgress <= 100f
            ) {
                proTv.setText("${FormatUtils2.formatPercent(resultProgress)}%")
                seekView.progress = resultProgress
            }
        })

        // Start the conversion after all LiveData observers are registered
        convertVM.startConvert(this)
    }

    // endregion

    // region Views Setup

    /**
     * Initializes all views and binds click listeners.
     */
    private fun initViews() {
        val contentView = findViewById<LinearLayout>(R.id.merge_convert_ll)
        contentView.setOnClickListener(this)
        seekView = findViewById(R.id.merge_convert_progress_view)
        proTv = findViewById(R.id.merge_convert_progress_tv)
        stateTv = findViewById(R.id.merge_convert_state_tv)
        tipsTv = findViewById(R.id.merge_convert_tips_tv)
        nextBtn = findViewById(R.id.merge_convert_next_btn)
        retryBtn = findViewById(R.id.merge_convert_retry_btn)
        outBtn = findViewById(R.id.merge_convert_out_btn)
        nextBtn.setOnClickListener(this)
        retryBtn.setOnClickListener(this)
        outBtn.setOnClickListener(this)

        // The animation starts immediately on view creation
        findViewById<View>(R.id.merge_scale_animat_view)
            .startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale))
    }

    /**
     * Sets the views to the loading state.
     * Called both on entry and when retrying.
     */
    private fun showLoadingState() {
        // Progress text and arc are zeroed together so the progress observer's forward-only check
        // starts from 0.
        seekView.applyStartColorShader()
        proTv.setText("0%")
        seekView.progress = 0f
        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.setText(getString(R.string.convert_loading))

        val tips1 = getString(R.string.convert_tips_text_1)
        val tips2 = getString(R.string.convert_power_down_text)
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.setText("$tips1\n$tips2")

        // Hides all buttons during loading
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE
        // The screen stays on while loading. Only the result observer and the content-area tap
        // reset brightness.
        ScreenBrightness.enableKeepScreenOn(this)
    }

    /**
     * Sets the views to the success state.
     */
    private fun showSuccessState() {
        seekView.applyStartColorShader()
        stateTv.setTextColor(resources.getColor(R.color.light_blue))
        stateTv.setText(getString(R.string.decrypt_complete_text))
        tipsTv.setTextColor(resources.getColor(R.color.main_title))
        tipsTv.setText(getString(R.string.convert_tips_text_2))

        // Displays the next button; the other buttons are hidden
        nextBtn.visibility = View.VISIBLE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE

        // Automatically proceeds to the next screen on success
        nextBtn.performClick()
        Analytics.logFunctionEvent(
            this,
            Platform.Merge, "Convert_Success", ""
        )
    }

    /**
     * Sets the views to the failure state.
     */
    private fun showFailureState(errorCode: Int) {
        seekView.applyEndColorShader()
        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.setText(getString(R.string.convert_failed_text))

        // Sets tips content and makes the trigger text clickable
        val tips = getString(R.string.convert_tips_text_3)
        val triggerText = getString(R.string.convert_feedback)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(Intent(this@MergeConvertActivity, FeedbackActivity::class.java))
            }
        }
        // Only the convert_feedback substring inside the tips text opens FeedbackActivity.
        SpanTextHelper.setClickableText(
            this,
            tips,
            arrayOf(triggerText),
            arrayOf(clickableSpan),
            tipsTv
        )

        // Hides the next button; shows retry and exit
        nextBtn.visibility = View.GONE
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE
        Analytics.logFunctionEvent(
            this,
            Platform.Merge, "Convert_Failure", errorCode.toString()
        )
    }
    // endregion

    // region Review Dialog

    /**
     * Schedules the review dialog to appear after a delay.
     */
    private fun scheduleReviewDialog(errorCode: Int) {
        // reviewShown is set only when a dialog is actually posted. If shouldShowReview is false,
        // a later failure in this activity instance can still schedule one.
        if (AppPrefs.lazyInstance.shouldShowReview(this) && !reviewShown) {
            getMainHandler().postDelayed({
                showReviewDialog(errorCode)
            }, REVIEW_DELAY_MS)
            // Marks as shown so it is not scheduled again this session
            reviewShown = true
        }
    }

    /**
     * Shows the review dialog with the error code as its value.
     */
    private fun showReviewDialog(errorCode: Int) {
        // The failing error code is passed as the dialog value, tagged with the "Convert" page.
        ReviewDialog().setCallback(Platform.Merge)
            .setPage(REVIEW_PAGE_TAG)
            .setValue(errorCode.toString())
            .show2(this)
    }
    // endregion

    // region hide loading

    private fun dismissLoadingAfterDelay() {
        ScreenBrightness.enableKeepScreenOn(this)
    }

    // endregion

    // region Page Life Cycle

    override fun onCreate(savedInstanceState: Bundle?) {
        // initViews must run before bindViewModels because the observers write to the lateinit
        // views. LiveData does not deliver to observers before onStart, so showLoadingState still
        // runs before any result arrives.
        super.onCreate(savedInstanceState)
        val stepExtractText = getString(R.string.step_extract_text)
        setLayoutWithTitle(R.layout.act_merge_convert, true, stepExtractText)
        initViews()
        bindViewModels()
        showLoadingState()

        Analytics.logFunctionEvent(
            this,
            Platform.Merge, "Convert_View", ""
        )
    }

    /**
     * "Convert_BackDialogue" is logged on every destroy, whichever way the activity is left.
     */
    override fun onDestroy() {
        super.onDestroy()
        Analytics.logFunctionEvent(
            this,
            Platform.Merge, "Convert_BackDialogue", ""
        )
    }

    override fun onBackAction() {
        DialogHelper.showSuccessExitDialog(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed and shows the same exit dialog as onBackAction, so the activity
        // never finishes directly from back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackAction()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            // Tapping the content area resets brightness, then turns keep-screen-on back on after
            // LOADING_SKIP_DELAY_MS. That delayed call runs even if another tap is scheduled.
            R.id.merge_convert_ll -> {
                ScreenBrightness.resetBrightness(this)
                Handler(Looper.getMainLooper()).postDelayed({
                    dismissLoadingAfterDelay()
                }, LOADING_SKIP_DELAY_MS)
            }

            R.id.merge_convert_out_btn -> {
                DialogHelper.showBackStepDialog(this)
            }

            R.id.merge_convert_next_btn -> {
                launchActivity(MergeStartActivity::class.java)
                Analytics.logFunctionEvent(
                    this,
                    Platform.Merge, "Convert_Click", ""
                )
            }

            // lastState keeps its value from the last result until the next one arrives, so the
            // branch below reflects the most recent failure.
            R.id.merge_convert_retry_btn -> {
                // After a space or DB failure only dbInsert is rerun; otherwise the conversion restarts
                showLoadingState()
                if (lastState == surplus_space_not_enough
                    || lastState == dbConvertFailed
                ) {
                    convertVM.dbInsert(this)
                } else {
                    convertVM.startConvert(this)
                }

                Analytics.logFunctionEvent(
                    this,
                    Platform.Merge, "Convert_Retry", ""
                )
            }
        }
    }

    // endregion
}
