/*
 * Runs the screen for a restore from iOS data: the view model's restore starts on creation and
 * again on each retry, and the screen reacts to the view model's LiveData. Progress values only
 * ever move the arc and the percent text forward. Result code 0 switches to the completed layout,
 * and -1 or -2 switch to the failed layout, which adds a feedback link and a delayed review
 * dialog. Views must be bound before bindViewModel runs, because bindViewModel ends in
 * resetToLoading, which writes to those views and calls restoreVM. Both Back and the exit button
 * open a confirmation dialog that leads to MainActivity.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.iosandroid.vm.RestoreiOSVM
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.AppPrefs
import unnamed.Analytics
import unnamed.FormatUtils
import unnamed.Platform
import unnamed.ReviewHelper

class RestoreiOSActivity : BaseMenuActivity(), View.OnClickListener {
    private lateinit var seekView: ArcSeekView
    private lateinit var proTv: TextView
    private lateinit var stateTv: TextView
    private lateinit var tipsTv: TextView
    private lateinit var finishBtn: TextView
    private lateinit var retryBtn: TextView
    private lateinit var outBtn: TextView
    private lateinit var restoreVM: RestoreiOSVM
    /**
     * Set once a review dialog has been posted and never cleared, so at most one delayed review
     * dialog is posted per activity instance, however many failed retries follow.
     */
    private var reviewScheduled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.restore_text)

        setLayoutWithTitle(R.layout.act_restore_ios, true, title)

        // This order matters: bindViewModel finishes with resetToLoading, which needs every
        // lateinit view to be assigned already.
        bindViews()
        bindViewModel()

        Analytics.logFunctionEvent(this, Platform.iOSA, "Restore_View", "")
    }

    override fun onBackAction() {
        showExitDialog()
    }

    private fun bindViewModel() {
        restoreVM = ViewModelProvider(this)[RestoreiOSVM::class.java]
        // Codes -2 and -1 are handled the same way apart from the logged value, and any other code
        // leaves the current layout unchanged.
        restoreVM.resultCode.observe(this) { code ->
            when (code) {
                -2 -> {
                    applyFailedLayout()

                    scheduleReviewDialog(code)

                    Analytics.logFunctionEvent(
                        this, Platform.iOSA, "Restore_Failure", code.toString()
                    )
                }

                -1 -> {
                    applyFailedLayout()

                    scheduleReviewDialog(code)

                    Analytics.logFunctionEvent(
                        this, Platform.iOSA, "Restore_Failure", code.toString()
                    )
                }

                0 -> {
                    applyCompleteLayout()

                    Analytics.logAppsFlyerEvent(this, "ios_android_finish")
                }
            }
        }
        // The elapsed time only feeds an analytics event and never changes the UI.
        restoreVM.elapsedTime.observe(this) { elapsedSeconds ->
            Analytics.logFunctionEvent(
                this, Platform.iOSA, "Restore_Success", elapsedSeconds.toString()
            )
        }
        restoreVM.progress.observe(this) { progress ->
            if (progress > seekView.progress && progress <= 100f) {
                proTv.text = FormatUtils.formatPercent(progress) + "%"

                seekView.progress = progress
            }
        }
        // This shows the loading state and starts the first restore once the view model and its
        // observers exist.
        resetToLoading()
    }

    private fun bindViews() {
        seekView = findViewById(R.id.restore_ios_progress_view)
        proTv = findViewById(R.id.restore_ios_progress_tv)
        stateTv = findViewById(R.id.restore_ios_state_tv)
        tipsTv = findViewById(R.id.restore_ios_tips_tv)

        finishBtn = findViewById(R.id.restore_ios_finish_btn)
        finishBtn.setOnClickListener(this)

        retryBtn = findViewById(R.id.restore_ios_retry_btn)
        retryBtn.setOnClickListener(this)

        outBtn = findViewById(R.id.restore_ios_out_btn)
        outBtn.setOnClickListener(this)

        val scaleV = findViewById<View>(R.id.restore_scale_animat_view)
        val animator = AnimationUtils.loadAnimation(this, R.anim.scale)

        scaleV.startAnimation(animator)
    }

    private fun applyFailedLayout() {
        finishBtn.visibility = View.GONE
        retryBtn.visibility = View.VISIBLE
        outBtn.visibility = View.VISIBLE

        val content = getString(R.string.restore_tips_text3)
        val link = getString(R.string.convert_feed_back)
        // The clickable and coloured spans cover the spot where the feedback string appears inside
        // the failure tip text, and tapping it opens FeedbackActivity.
        val startIduu = content.indexOf(link)
        val linkClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val i = Intent(this@RestoreiOSActivity, FeedbackActivity::class.java)
                startActivity(i)
            }
        }
        val builder = SpannableStringBuilder()
        builder.append(content)
        builder.setSpan(linkClick, startIduu, startIduu + link.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)),
            startIduu,
            startIduu + link.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpan.
        tipsTv.movementMethod = LinkMovementMethod.getInstance()
        tipsTv.text = builder
        seekView.applyEndColorShader()

        stateTv.setTextColor(resources.getColor(R.color.failed_text_color))
        stateTv.text = getString(R.string.restore_failed)
    }

    /**
     * Success hides Retry and Exit and leaves Finish as the only way forward.
     */
    private fun applyCompleteLayout() {
        finishBtn.visibility = View.VISIBLE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE

        val appName = AppPrefs.lazyInstance.getRestoreApp(this)

        tipsTv.text = getString(R.string.restore_tips_text2, appName)
        seekView.applyStartColorShader()
        // The arc is forced to 100 whatever the last reported progress was, so the progress guard
        // rejects any later update.
        seekView.progress = 100f
        proTv.text = "100%"

        stateTv.setTextColor(resources.getColor(R.color.light_blue))
        stateTv.text = getString(R.string.restore_complete)

        // On success the platform review flow is requested at once, unlike the delayed dialog used
        // on failure. The success counter is then incremented in AppPrefs.
        if (AppPrefs.lazyInstance.shouldShowReview(this)) {
            ReviewHelper.requestReview(this)
            AppPrefs.lazyInstance.incrementSuccessReview(this)
        }
    }

    private fun showExitDialog() {
        val view = View.inflate(this, R.layout.dialog_success_exit, null)
        val dialog = BaseDialog.Builder(this)
            .setView(view)
            .build()

        val btnCancel = view.findViewById<TextView>(R.id.btn_exit_main_no)
        btnCancel.setOnClickListener {
            dialog.dismiss()
        }
        val btnConfirm = view.findViewById<TextView>(R.id.btn_exit_main_ok)
        btnConfirm.setOnClickListener {
            // The dialog is dismissed before leaving for MainActivity.
            dialog.dismiss()

            launchActivity(MainActivity::class.java)
            Analytics.logFunctionEvent(this, Platform.iOSA, "Restore_BackDialogue", "")
        }
        dialog.show()
    }

    private fun scheduleReviewDialog(code: Int) {
        if (AppPrefs.lazyInstance.shouldShowReview(this)) {
            if (!reviewScheduled) {
                // The review dialog appears 3000 ms later and carries the failure code as its
                // value; for example, code -1 is passed as "-1".
                getMainHandler().postDelayed({
                    ReviewDialog().setCallback(Platform.iOSA)
                        .setPage("Restore")
                        .setValue(code.toString())
                        .show(this)
                }, 3000)

                // The flag is set as soon as the dialog is posted, not when it is shown, so a
                // second failure within the 3000 ms does not queue another one.
                reviewScheduled = true
            }
        }
    }

    /**
     * Shared by first launch and Retry: all action buttons are hidden, the arc and text go back to
     * 0 and the loading colours, and then a new restore starts.
     */
    private fun resetToLoading() {
        finishBtn.visibility = View.GONE
        retryBtn.visibility = View.GONE
        outBtn.visibility = View.GONE

        tipsTv.text = getString(R.string.restore_tips_text1)
        seekView.applyStartColorShader()
        seekView.progress = 0f
        proTv.text = "0%"

        stateTv.setTextColor(resources.getColor(R.color.text_unselect))
        stateTv.text = getString(R.string.restore_loading)

        // Each call starts a new restore in the view model. Its results come back only through the
        // observers registered in bindViewModel.
        restoreVM.startRestore(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.restore_ios_finish_btn -> {
                // Finish leads to RecoveryGuideActivity; this button is visible only after a
                // successful restore.
                launchActivity(RecoveryGuideActivity::class.java)

                Analytics.logFunctionEvent(this, Platform.iOSA, "Restore_Tutorials", "")
            }

            R.id.restore_ios_retry_btn -> {
                resetToLoading()

                Analytics.logFunctionEvent(this, Platform.iOSA, "Restore_Retry", "")
            }

            R.id.restore_ios_out_btn -> {
                showExitDialog()
            }
        }
    }
}
