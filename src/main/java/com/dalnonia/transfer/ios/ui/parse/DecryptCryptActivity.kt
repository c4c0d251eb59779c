/*
 * Drives the backup decryption screen. On start it shows a loading state and asks DecryptCryptVM
 * to match key files, then reacts to the view model's LiveData. Matched candidates go straight
 * into startDecrypt. With no match, the user is sent to an input activity, and its result is fed
 * back into startDecrypt through passwordList. resultCode and requiredSize switch the screen to
 * success or failure, and success at once forwards to IosDataDisplayActivity. cryptType, filled
 * from matchedKey, decides which input activity is used and whether key analytics are logged;
 * retry restarts the whole matching step.
 */
package com.dalnonia.transfer.ios.ui.parse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.common.widget.ArcSeekView
import com.dalnonia.transfer.common.widget.ReviewDialog
import com.dalnonia.transfer.ios.model.EteType
import com.dalnonia.transfer.ios.ui.convert.IosDataDisplayActivity
import com.dalnonia.transfer.ios.vm.DecryptCryptVM
import com.dalnonia.transfer.mine.FeedbackActivity
import unnamed.AppPrefs
import unnamed.DialogHelper
import unnamed.Analytics
import unnamed.FormatUtils2
import unnamed.MessengerApp
import unnamed.Platform

class DecryptCryptActivity : BaseMenuActivity(), View.OnClickListener {

    /**
     * Null until bindViewModel runs. Every call goes through ?., so calls made before then are
     * skipped.
     */
    private var viewModel: DecryptCryptVM? = null

    /**
     * Last value emitted by matchedKey, and null until then. Only a value ending in crypt15
     * enables the EteType checks below.
     */
    private var cryptType: String? = null
    private var progressView: ArcSeekView? = null
    private var progressText: TextView? = null
    private var stateText: TextView? = null
    private var tipsText: TextView? = null
    private var nextBtn: TextView? = null
    private var retryBtn: TextView? = null
    private var outBtn: TextView? = null

    /**
     * Candidate passwords for the current decrypt attempt. It is cleared before every refill, so
     * entries from an earlier attempt are never passed again.
     */
    private var passwordList: MutableList<String> = mutableListOf()

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the result API requires. Results land in onKeyResult.
     */
    private val keyLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onKeyResult(result)
    }

    /**
     * Same pattern for the password screen; results land in onPassResult.
     */
    private val passLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onPassResult(result)
    }

    /**
     * Handles the result of ByteEteInputActivity. Cancelling or returning an empty pass both end
     * in the failure state and a review prompt. A RESULT_OK without data does nothing, so the
     * loading state stays on screen.
     */
    private fun onPassResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.let {
                val pass = it.getStringExtra("pass")
                if (pass.isNullOrEmpty()) {
                    showFailureState()
                    scheduleReview(-3)
                } else {
                    passwordList.clear()
                    passwordList.add(pass)
                    // isWithUserInput = true marks this list as entered by the user rather than
                    // matched from files.
                    viewModel?.startDecrypt(this, passwordList, isWithUserInput = true)
                }
            }
        } else {
            showFailureState()
            scheduleReview(-3)
        }
    }

    /**
     * Handles the result of PhoneInputActivity, read from the key extra. A missing extra still
     * yields one entry in passwordList.
     */
    private fun onKeyResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            passwordList.clear()
            val key = result.data?.getStringExtra("key") ?: ""
            passwordList.add(key)
            viewModel?.startDecrypt(this, passwordList, isWithUserInput = true)
            // Key_Success is logged as soon as the key is submitted, before startDecrypt reports
            // any result. Only crypt15 with the Normal EteType counts.
            if (cryptType != null && cryptType!!.endsWith("crypt15")) {
                val eteType = AppPrefs.lazyInstance().getEteType(this)
                if (eteType == EteType.Normal.value) {
                    Analytics.logFunctionEvent(
                        this, Platform.iOS,
                        "Key_Success", "Normal"
                    )
                }
            }
        } else {
            // 主动取消, 展示解析失败页面, 需要主动触发评分
            showFailureState()
            scheduleReview(-1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayoutWithTitle(
            R.layout.act_decrypt,
            true, getString(R.string.backup_decrypt_title)
        )
        // Order matters: views and the view model must exist before startAnalysis. Otherwise the
        // state updates hit null views and matchKeyFile is skipped by the ?. call.
        bindViews()
        bindViewModel()

        startAnalysis()

        Analytics.logFunctionEvent(this, Platform.iOS, "Analyze_View", "")
    }

    private fun bindViews() {
        progressView = findViewById(R.id.decrypt_progress_view)
        progressText = findViewById(R.id.decrypt_progress_tv)
        stateText = findViewById(R.id.decrypt_state_tv)
        tipsText = findViewById(R.id.decrypt_tips_tv)
        nextBtn = findViewById(R.id.decrypt_next_btn)
        retryBtn = findViewById(R.id.decrypt_retry_btn)
        outBtn = findViewById(R.id.decrypt_out_btn)

        nextBtn?.setOnClickListener(this)
        retryBtn?.setOnClickListener(this)
        outBtn?.setOnClickListener(this)
    }

    override fun onBackPressed() {
        // The analytics event is logged after super has run the default back handling.
        super.onBackPressed()
        Analytics.logFunctionEvent(this, Platform.iOS, "Analyze_BackDialogue", "")
    }

    /**
     * Consumes the back key and shows the confirm dialog instead of leaving; other keys keep their
     * default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DialogHelper.showBackStepDialog(this)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The toolbar back action uses the same confirm dialog as the back key.
     */
    override fun onBackAction() {
        DialogHelper.showBackStepDialog(this)
    }

    /**
     * Entry point of the flow, and the retry button repeats it. It resets the UI, then lets the
     * view model search for key files; the outcome arrives through matchedFiles.
     */
    private fun startAnalysis() {
        showLoadingState()
        viewModel?.matchKeyFile(this)
    }

    private fun bindViewModel() {
        viewModel = ViewModelProvider(this).get(DecryptCryptVM::class.java)
        viewModel?.resultCode?.observe(this, Observer {
            // Any code other than 0, including null, counts as failure. The code is logged as
            // text, so a null shows up as "null".
            if (it == null || it != 0) {
                showFailureState()
                DialogHelper.showDecryptErrorDialog(this@DecryptCryptActivity)
                Analytics.logFunctionEvent(
                    this@DecryptCryptActivity, Platform.iOS,
                    "Analyze_Failure", it.toString()
                )

                // Mirrors the Key_Success check in onKeyResult, but for failure.
                if (cryptType != null && cryptType!!.endsWith("crypt15")) {
                    val eteType = AppPrefs.lazyInstance().getEteType(this@DecryptCryptActivity)
                    if (eteType == EteType.Normal.value) {
                        Analytics.logFunctionEvent(
                            this@DecryptCryptActivity, Platform.iOS,
                            "Key_Failure", "Normal"
                        )
                    }
                }
                return@Observer
            }
            if (it == 0) {
                showSuccessState()
                return@Observer
            }
        })

        viewModel?.requiredSize?.observe(this, Observer {
            // Only a positive size triggers the notice; null and zero are ignored. The size is
            // formatted by formatSizeDecimal and inserted into size_not_enough_title.
            if (it != null && it > 0) {
                showFailureState()
                val msg = getString(
                    R.string.size_not_enough_title,
                    FormatUtils2.formatSizeDecimal(it)
                )
                DialogHelper.showNoticeDialog(this@DecryptCryptActivity, msg)
                Analytics.logFunctionEvent(
                    this@DecryptCryptActivity, Platform.iOS,
                    "Analyze_NoMemory", ""
                )
                return@Observer
            }
        })

        viewModel?.progress?.observe(this, Observer {
            // toInt truncates a fractional value, so 42.7 shows as 42%, while the arc receives the
            // raw value.
            progressText?.text = "${it?.toInt()}%"
            progressView?.progress = it!!
        })

        viewModel?.matchedFiles?.observe(this, Observer {
            // A non-empty match is tried directly as candidate passwords, without asking the user.
            if (it != null && it.isNotEmpty()) {
                passwordList.clear()
                passwordList.addAll(it)
                viewModel?.startDecrypt(this, passwordList, isWithUserInput = false)

                Analytics.logFunctionEvent(
                    this@DecryptCryptActivity, Platform.iOS,
                    "Analyze_Result", "Yes"
                )
                return@Observer
            }
            // No match, so pick an input screen. Only crypt15 with the Byte EteType uses
            // ByteEteInputActivity and passLauncher. Every other case, including a null cryptType,
            // uses PhoneInputActivity and keyLauncher. Both screens receive cryptType under the
            // crypt extra.
            if (cryptType != null && cryptType!!.endsWith("crypt15")) {
                val eteType = AppPrefs.lazyInstance().getEteType(this)
                if (eteType == EteType.Byte.value) {
                    val intent = Intent(this, ByteEteInputActivity::class.java)
                    intent.putExtra("crypt", cryptType);
                    passLauncher.launch(intent)
                } else {
                    val intent = Intent(this, PhoneInputActivity::class.java)
                    intent.putExtra("crypt", cryptType);
                    keyLauncher.launch(intent)
                }
            } else {
                val intent = Intent(this, PhoneInputActivity::class.java)
                intent.putExtra("crypt", cryptType);
                keyLauncher.launch(intent)
            }

            Analytics.logFunctionEvent(
                this@DecryptCryptActivity, Platform.iOS,
                "Analyze_Result", "No"
            )
        })

        // Sets cryptType for the branches above. If matchedFiles emits before this observer, those
        // branches see null.
        viewModel?.matchedKey?.observe(this, Observer {
            cryptType = it
        })
    }

    /**
     * Resets the screen to the in-progress look and hides all three buttons. Nothing can be tapped
     * until a success or failure state is set.
     */
    private fun showLoadingState() {
        progressView?.applyStartColorShader()
        progressText?.text = "0%"
        stateText?.setTextColor(resources.getColor(R.color.text_unselect))
        stateText?.text = getString(R.string.decrypt_loading_text)
        tipsText?.setTextColor(resources.getColor(R.color.main_title))
        tipsText?.text = getString(R.string.decrypt_dontclose_text)

        nextBtn?.visibility = View.GONE
        retryBtn?.visibility = View.GONE
        outBtn?.visibility = View.GONE
    }

    /**
     * Set once a review is posted and never reset. At most one review is scheduled per activity
     * instance, even across retries.
     */
    private var reviewScheduled: Boolean = false

    /**
     * Posts the review dialog 3000 ms later on the main handler, but only when AppPrefs allows a
     * review. reason is passed through unchanged.
     */
    private fun scheduleReview(reason: Int) {
        val canReview = AppPrefs.lazyInstance().shouldShowReview(this)
        if (canReview && !reviewScheduled) {
            getMainHandler().postDelayed({
                showReviewDialog(reason)
            }, 3000)
            reviewScheduled = true
        }
    }

    private fun showReviewDialog(reason: Int) {
        // Tags the dialog with the page Decrypt and the reason as text, so -3 becomes "-3".
        ReviewDialog().setCallback(Platform.iOS)
            .setPage("Decrypt")
            .setValue(reason.toString())
            .show2(this)
    }

    /**
     * Ends by clicking nextBtn itself, which runs onClick and opens IosDataDisplayActivity at
     * once.
     */
    private fun showSuccessState() {
        progressView?.applyStartColorShader()
        stateText?.setTextColor(resources.getColor(R.color.light_blue))
        stateText?.text = getString(R.string.decrypt_complete_text)
        tipsText?.setTextColor(resources.getColor(R.color.main_title))
        tipsText?.text = getString(R.string.decrypt_next_text)

        nextBtn?.visibility = View.VISIBLE
        retryBtn?.visibility = View.GONE
        outBtn?.visibility = View.GONE

        when (AppPrefs.lazyInstance().getTransferApp(this)) {
            MessengerApp.WhatsApp.appName -> {
            }
            MessengerApp.WABusiness.appName -> {
            }
            MessengerApp.GBWhatsApp.appName -> {
            }
            else -> {

            }
        }

        nextBtn?.performClick()
    }

    private fun showFailureState() {
        // Shows the retry and out buttons and turns part of the tip text into a feedback link.
        progressView?.applyEndColorShader()
        stateText?.setTextColor(resources.getColor(R.color.failed_text_color))
        stateText?.text = getString(R.string.decrypt_failed_text)

        val tips = getString(R.string.decrypt_feedback_text)
        val cli = getString(R.string.decrypt_click_feedback_text)
        // decrypt_feedback_text must contain decrypt_click_feedback_text. Otherwise indexOf
        // returns -1, and setSpan rejects the resulting range.
        val feedIndex = tips.indexOf(cli)
        val spanText = SpannableStringBuilder()
        spanText.append(tips)
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(
                        this@DecryptCryptActivity,
                        FeedbackActivity::class.java
                    )
                )
            }
        }, feedIndex, feedIndex + cli.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spanText.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.light_blue)), feedIndex,
            feedIndex + cli.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is needed for the ClickableSpan to receive taps.
        tipsText?.movementMethod = LinkMovementMethod.getInstance()
        tipsText?.text = spanText

        nextBtn?.visibility = View.GONE
        retryBtn?.visibility = View.VISIBLE
        outBtn?.visibility = View.VISIBLE

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.decrypt_next_btn -> {
                launchActivity(IosDataDisplayActivity::class.java)
            }

            R.id.decrypt_out_btn -> {
                when (AppPrefs.lazyInstance().getTransferApp(this)) {
                    MessengerApp.WhatsApp.appName -> {
                    }
                    MessengerApp.WABusiness.appName -> {
                    }
                    MessengerApp.GBWhatsApp.appName -> {
                    }
                    else -> {

                    }
                }
                // Leaves through the default back handling, which logs Analyze_BackDialogue,
                // without the confirm dialog that the back key shows.
                onBackPressed()
            }

            R.id.decrypt_retry_btn -> {
                // Retry repeats the steps of startAnalysis, so matching, and any input screen
                // after it, start over. A review that was already scheduled is not scheduled
                // again.
                showLoadingState()
                viewModel?.matchKeyFile(this)

                when (AppPrefs.lazyInstance().getTransferApp(this)) {
                    MessengerApp.WhatsApp.appName -> {
                    }
                    MessengerApp.WABusiness.appName -> {
                    }
                    MessengerApp.GBWhatsApp.appName -> {
                    }
                    else -> {

                    }
                }

                Analytics.logFunctionEvent(
                    this@DecryptCryptActivity, Platform.iOS,
                    "Analyze_FailRetry", ""
                )
            }
        }
    }

}
