/*
 * Collects a dial code and phone number, checks them through MergePhoneVM, and on a match sends
 * premium users to MergeDecryptActivity and everyone else to a subscription screen. Two text
 * watchers keep the next button enabled only while both fields are filled and the number is long
 * enough, and editing the code asks the view model to match it to a country. The view model's
 * LiveData writes back the country name and dial code, and its phoneMatched result either shows a
 * mismatch dialog or checks premium status off the main thread. onCreate calls initViews before
 * initViewModel so observers write into views that are already bound.
 */
package com.dalnonia.transfer.merge.ui.decrypt

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.base.BaseMenuActivity
import com.dalnonia.transfer.ios.model.Country
import com.dalnonia.transfer.ios.ui.parse.CountrySearchActivity
import com.dalnonia.transfer.merge.vm.MergePhoneVM
import com.dalnonia.transfer.mine.FeedbackActivity
import com.dalnonia.transfer.subs.SubscribeIosActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.Analytics
import unnamed.PremiumStatusRepository
import unnamed.Platform
import unnamed.SpanTextHelper

class MergePhoneActivity : BaseMenuActivity(), View.OnClickListener {
    private var countryView: TextView? = null
    private var codeInput: EditText? = null
    private var phoneInput: EditText? = null
    private var nextButton: TextView? = null
    private var loadingView: ImageView? = null
    var viewModel: MergePhoneVM? = null
        private set
    /**
     * Captured on the next click and reused later, both when phoneMatched succeeds and when the
     * subscription screen returns RESULT_OK.
     */
    private var phoneNumber: String? = null
    private var verifyCode: String? = null
    /**
     * Applied to the phone number's length, not the code: a number needs at least five characters
     * (length > 4) before next is enabled.
     */
    private val maxCodeLength = 4

    /**
     * Both launchers are registered as field initializers, which satisfies the rule that
     * registerForActivityResult runs before the activity is started.
     */
    private val countryLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onCountryResult)
    private val subscribeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), this::onSubscribeResult)

    private fun onCountryResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            val country = data?.getParcelableExtra<Country>("country")
            countryView?.text = country?.name
            // Setting the code text fires codeWatcher, so the chosen dial code is passed to
            // viewModel.match as well.
            codeInput?.setText(country?.dialCode)
            // Logs an empty string when no country came back.
            Analytics.logFunctionEvent(this, Platform.Merge, "Number_Country", country?.code ?: "")
        }
    }

    private fun onSubscribeResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // Navigation happens only if the user is now premium; a non-premium OK result leaves
            // the screen as it is.
            lifecycleScope.launch(Dispatchers.Default) {
                val checkResult = PremiumStatusRepository.getInstance().isPremium(this@MergePhoneActivity)
                if (checkResult) {
                    withContext(Dispatchers.Main) {
                        val intent = Intent(this@MergePhoneActivity, MergeDecryptActivity::class.java)
                        intent.putExtra("code", verifyCode)
                        intent.putExtra("phone", phoneNumber)
                        startActivity(intent)
                    }
                }
            }
        }
    }

    private val codeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val input = s.toString()
            // Clearing the code clears the country label and disables next, whatever the phone
            // field holds.
            if (TextUtils.isEmpty(input)) {
                countryView?.text = ""
                nextButton?.isEnabled = false
            } else {
                viewModel?.match(this@MergePhoneActivity, input)
                // The !! cannot fail here: a null phoneInput makes TextUtils.isEmpty true and
                // short-circuits. Example: code "44" and number "12345" (length 5) enables next.
                nextButton?.isEnabled = !TextUtils.isEmpty(phoneInput?.text) && phoneInput!!.text.length > maxCodeLength
            }
        }
    }
    private val phoneWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            val input = s.toString()
            // Mirror of the code watcher's rule from the phone side; a number such as "1234" keeps
            // next disabled.
            nextButton?.isEnabled = !TextUtils.isEmpty(input) && !TextUtils.isEmpty(codeInput?.text) && input.length > maxCodeLength
        }
    }

    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(MergePhoneVM::class.java)
        viewModel?.readCountryList(this)
        // Null values are skipped, so a failed lookup leaves the current label in place.
        viewModel?.countryName?.observe(this, Observer {
            it?.let {
                countryView?.text = it
            }
        })
        viewModel?.dialCode?.observe(this, Observer {
            it?.let {
                // This setText runs codeWatcher again, which calls match with the new text.
                codeInput?.setText(it)
            }
        })
        viewModel?.phoneMatched?.observe(this, Observer {
            // Runs for both outcomes, before either the mismatch dialog or the premium check.
            dismissDialog()
            if (!it) {
                showDifferentDialog()
                return@Observer
            }
            // Premium users go on to decryption, others to the subscription page
            lifecycleScope.launch(Dispatchers.Default) {
                // isPremium runs on Dispatchers.Default, and the result is handed back to Main
                // because starting activities touches the UI.
                val checkResult = PremiumStatusRepository.getInstance().isPremium(this@MergePhoneActivity)
                withContext(Dispatchers.Main) {
                    if (checkResult) {
                        val intent = Intent(this@MergePhoneActivity, MergeDecryptActivity::class.java)
                        intent.putExtra("code", verifyCode)
                        intent.putExtra("phone", phoneNumber)
                        startActivity(intent)
                    } else {
                        val params = kotlin.collections.mutableMapOf<String, String>()
                        // Tags the subscription screen with the Merge function name; its result
                        // returns through subscribeLauncher to onSubscribeResult.
                        params["function"] = Platform.Merge.functionName
                        SubscribeIosActivity.start(this@MergePhoneActivity, subscribeLauncher, params)
                    }
                }
            }
        })
    }

    private fun initViews() {
        // "Android" is both the format argument and the highlighted word, so the two literals must
        // stay equal.
        val contentText = getString(R.string.phone_input_content_text, "Android")
        SpanTextHelper.setHighlightText(
            this@MergePhoneActivity,
            contentText,
            arrayOf("Android"),
            findViewById<TextView>(R.id.merge_tv_phone_input_title)
        )

        countryView = findViewById(R.id.merge_phone_input_country_tv)
        countryView?.setOnClickListener(this)
        codeInput = findViewById(R.id.merge_code_input_et)
        phoneInput = findViewById(R.id.merge_number_input_et)
        nextButton = findViewById(R.id.merge_phone_input_next)
        nextButton?.setOnClickListener(this)
        // Starts disabled; only the two watchers enable it.
        nextButton?.isEnabled = false
        loadingView = findViewById(R.id.merge_iv_check_loading)
        codeInput?.addTextChangedListener(codeWatcher)
        phoneInput?.addTextChangedListener(phoneWatcher)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.logFunctionEvent(this, Platform.Merge, "Number_Back", "")
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.merge_phone_input_country_tv ->  countryLauncher.launch(Intent(this, CountrySearchActivity::class.java))
            R.id.merge_phone_input_next -> {
                // Stored in fields so later navigation, after the asynchronous check and a
                // possible subscription, uses the values from this click.
                verifyCode = codeInput?.text.toString()
                phoneNumber = phoneInput?.text.toString()
                // Either field empty shows a hint toast and skips the check.
                if (verifyCode.isNullOrEmpty() || phoneNumber.isNullOrEmpty()) {
                    showToastResource(R.string.phone_input_hint)
                    return
                }
                showLoading()
                // The code and number are joined with no separator, e.g. "44" + "12345" gives
                // "4412345"; the answer arrives through phoneMatched.
                viewModel?.checkPhone(this, verifyCode + phoneNumber)
                Analytics.logFunctionEvent(this, Platform.Merge, "Number_Click", "")
            }
        }
    }

    override fun onCreate(savedStateInstance: Bundle?) {
        super.onCreate(savedStateInstance)
        val title = getString(R.string.step_verify_text)
        setLayoutWithTitle(R.layout.act_merge_phone, true, title)
        initViews()
        initViewModel()
        Analytics.logFunctionEvent(this, Platform.Merge, "Number_View", "")
    }
    /**
     * All three buttons dismiss the dialog; only the feedback button also opens FeedbackActivity,
     * while cancel and re-enter return to the form unchanged.
     */
    private fun showDifferentDialog() {
        val dialogView = View.inflate(
            this,
            R.layout.dialog_phone_different, null
        )
        val dialog = BaseDialog.Builder(supportFragmentManager)
            .setView(dialogView)
            .build()
        dialogView.findViewById<TextView>(R.id.merge_different_cancel_btn).setOnClickListener { v ->
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.merge_different_input_btn).setOnClickListener { v ->
            dialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.merge_different_feed_btn).setOnClickListener { v ->
            dialog.dismiss()
            this@MergePhoneActivity.launchActivity(FeedbackActivity::class.java)
        }
        dialog.show()
    }

    /**
     * Routes the toolbar back action through onBackPressed so the Number_Back event is logged on
     * that path too.
     */
    override fun onBackAction() {
        onBackPressed()
    }
}
