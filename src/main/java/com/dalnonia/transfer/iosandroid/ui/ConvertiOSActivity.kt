/*
 * Shows a conversion run while it is in progress and then its outcome. onCreate sets the layout
 * and binds the views, then gets the ConvertiOSVM, observes its progress and result values, and
 * starts a run through showConvertingState. Progress floats move the arc and the percentage text.
 * A result of 0 switches to the success layout, and any other code switches to the failure layout
 * and schedules a one-time review prompt. Retry restarts the run through the same converting
 * state, Next opens PhoneInputiOSActivity, and back or exit go through a confirmation dialog that
 * leads to MainActivity.
 */
package com.dalnonia.transfer.iosandroid.ui

import android.content.Intent
import android.os.Bundle
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.iosandroid.vm.ConvertiOSVM
import com.dalnonia.transfer.main.MainActivity
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.Analytics
import unnamed.AppPrefs
import unnamed.PlatformType
import unnamed.SpanTextHelper

class ConvertiOSActivity : BaseMenuActivity(), View.OnClickListener {
    /**
     * Assigned only in observeConvertState, so code that reads it must run after onCreate has
     * called that method.
     */
    lateinit var convertVM: ConvertiOSVM
    private lateinit var seekView: ArcSeekView

    private lateinit var tvProgress: TextView
    private lateinit var tvState: TextView
    private lateinit var tvConvertTips: TextView
    private lateinit var llFailTips: LinearLayout
    private lateinit var tvFailTips: TextView

    private lateinit var btnNext: Button
    private lateinit var btnRetry: Button
    private lateinit var btnExit: Button
    /**
     * Set as soon as the delayed dialog is scheduled, not when it appears, so repeated failures
     * after retries never queue a second review dialog for this activity instance.
     */
    private var reviewPrompted = false

    override fun onBackAction() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val title = getString(R.string.convert_data)
        setLayoutWithTitle(R.layout.activity_convert_ios, true, title)
        bindViews()
        // Must follow bindViews, because observeConvertState ends with showConvertingState, which
        // writes to the bound views.
        observeConvertState()
    }

    private fun observeConvertState() {
        convertVM = ViewModelProvider(this).get(ConvertiOSVM::class.java)
        // The !! assumes the view model never posts a null progress value; a null would throw
        // here.
        convertVM.progress.observe(this) { value ->
            setProgress(value!!)
        }
        convertVM.convertResult.observe(this){
            // Code 0 means success. Any other code, for example 3, shows the failure layout, is
            // passed to the review prompt, and is logged as the event detail string "3".
            if (it == 0){
                showSuccessState()
                Analytics.logFunctionEvent(this@ConvertiOSActivity, PlatformType.iOSA,"Convert_Success","")
            }else{
                showFailureState()
                promptReview(it!!)
                Analytics.logFunctionEvent(this@ConvertiOSActivity,PlatformType.iOSA,"Convert_Failure",it.toString())
            }
        }
        showConvertingState()
    }

    private fun bindViews() {
        seekView = findViewById(R.id.arc_convert_progress)

        tvProgress = findViewById(R.id.tv_convert_progress)
        tvState = findViewById(R.id.tv_convert_state)
        tvConvertTips = findViewById(R.id.tv_convert_tips)
        llFailTips = findViewById(R.id.ll_convert_fail_tips)

        btnNext = findViewById(R.id.btn_convert_next)
        btnNext.setOnClickListener(this)

        btnRetry = findViewById(R.id.btn_convert_retry)
        btnRetry.setOnClickListener(this)

        btnExit = findViewById(R.id.btn_convert_exit)
        btnExit.setOnClickListener(this)

        tvFailTips = findViewById(R.id.tv_convert_fail_tips)
        // These strings and the span go to SpanTextHelper, and tapping the span opens
        // FeedbackActivity from the failure tips text.
        val t1 = getString(R.string.transfer_ios_failed1)
        val t2 = getString(R.string.transfer_ios_failed2)
        val span =
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@ConvertiOSActivity, FeedbackActivity::class.java))
                }
            }
        SpanTextHelper.setClickableText(this, t1, arrayOf(t2), arrayOf(span), tvFailTips)
    }

    private fun setProgress(value: Float) {
        seekView.progress = value
        // toInt truncates the decimal part, so a value of 42.9 shows as "42%".
        tvProgress.setText("${value.toInt()}%")
    }

    private fun showExitDialog() {
        val view = View.inflate(this, R.layout.dialog_transfer_back, null)
        // Both buttons dismiss the dialog first, and only the OK button then navigates to
        // MainActivity and logs the back event.
        val dialog = BaseDialog.Builder(this).setView(view).build()
        view.findViewById<View>(R.id.btn_transfer_back_no)
            .setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btn_transfer_back_ok)
            .setOnClickListener {
                dialog.dismiss()
                launchActivity(MainActivity::class.java)
                Analytics.logFunctionEvent(
                    this@ConvertiOSActivity,
                    PlatformType.iOSA,
                    "Convert_BackDialogue",
                    ""
                )
            }
        dialog.show()
    }

    private fun showConvertingState() {
        // The run is started before the views are reset, so each retry is drawn at 0 with every
        // result button hidden until convertResult delivers a new code.
        convertVM.startConvert(this)
        setProgress(0f)
        seekView.applyStartColorShader()
        tvProgress.setTextColor(resources.getColor(R.color.text_color))
        tvState.setText(R.string.converting)
        tvState.setTextColor(resources.getColor(R.color.text_content))
        tvConvertTips.setText(R.string.convert_progress_tips)
        tvConvertTips.visibility = View.VISIBLE
        llFailTips.visibility = View.GONE
        btnNext.visibility = View.GONE
        btnRetry.visibility = View.GONE
        btnExit.visibility = View.GONE
    }

    private fun showSuccessState() {
        // Only the parts that differ from the converting layout change here, so the tips text
        // stays visible and retry and exit stay hidden from showConvertingState. The arc keeps its
        // start shader while the progress is forced to 100.
        setProgress(100f)
        tvState.setText(R.string.convert_success)
        tvState.setTextColor(resources.getColor(R.color.main_color))
        tvConvertTips.setText(R.string.convert_success_tips)
        btnNext.visibility = View.VISIBLE
    }

    private fun showFailureState() {
        // Leaves the progress value where the last update put it, and only recolours the arc and
        // text to mark the failure.
        seekView.applyEndColorShader()
        tvProgress.setTextColor(resources.getColor(R.color.text_content))
        tvState.setText(R.string.convert_fail)
        tvState.setTextColor(resources.getColor(R.color.warn_color))
        tvConvertTips.visibility = View.GONE
        llFailTips.visibility = View.VISIBLE
        btnNext.visibility = View.GONE
        btnRetry.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
    }

    // Shows the review dialog at most once per activity, delayed by 3 seconds
    private fun promptReview(code: Int) {
        // Both the stored preference and the per-instance flag must allow the prompt.
        if (AppPrefs.lazyInstance.shouldShowReview(this) && !reviewPrompted) {
            getMainHandler().postDelayed({
                showReviewDialog(code)
            }, 3000L)
            reviewPrompted = true
        }
    }

    private fun showReviewDialog(value: Int) {
        ReviewDialog().setCallback(PlatformType.iOSA).setPage("Convert").setValue(value.toString()).show2(this)
    }

    override fun onBackPressed() {
        // Back never closes the screen directly and always asks for confirmation through the exit
        // dialog.
        showExitDialog()
    }

    override fun onClick(view: View?) {
        // The view id is read null-safely, so a null view or an unknown id matches no branch and
        // does nothing.
        when (view?.id) {
            R.id.btn_convert_exit -> onBackPressed()
            R.id.btn_convert_retry -> {
                showConvertingState()
                Analytics.logFunctionEvent(this@ConvertiOSActivity, PlatformType.iOSA,"Convert_Retry","")
            }
            R.id.btn_convert_next -> {
                launchActivity(PhoneInputiOSActivity::class.java)
                Analytics.logFunctionEvent(this@ConvertiOSActivity, PlatformType.iOSA,"Convert_Click","")
            }
        }
    }
}
