/*
 * Lets the user send feedback made of an email address and message text, then uploads collected
 * log files before closing the screen. A click on submit validates the input on the main thread,
 * then work moves to background coroutines: submitFeedback posts the ticket and, only on success,
 * hands off to uploadLogForEmail, whose UploadLogCallback ends the flow. A loading dialog shown
 * before the post is dismissed by whichever step ends the flow. Both requests first set a base URL
 * on the shared HttpManager instance, so each request relies on that call running just before it.
 */
package com.dalnonia.transfer.mine

import android.os.Bundle
import android.os.IBinder
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.network.gson.ResponseData
import com.dalnonia.transfer.R
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ClientController
import unnamed.EmailChecker
import unnamed.HttpManager
import unnamed.LogReporter
import unnamed.PremiumStatusRepository
import unnamed.StringUtils
import unnamed.UploadCallback

class FeedbackActivity : BaseActivity() {
    lateinit var emailField: EditText
    lateinit var contentField: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        emailField = findViewById(R.id.feedback_email_et)
        contentField = findViewById(R.id.feedback_content_et)
        val countView = findViewById<TextView>(R.id.feedback_count_tv)
        countView.visibility = View.GONE

        findViewById<ImageButton>(R.id.feedback_back).setOnClickListener { onBackPressed() }

        findViewById<Button>(R.id.feedback_submit_btn).setOnClickListener {
            countView.visibility = View.GONE
            val email = emailField.text.toString()
            val content = contentField.text.toString()
            // Checks run in order and stop at the first failure: email format, then trimmed
            // content emptiness, then raw length.
            if (!EmailChecker.isValidEmail(email)) {
                showToastResource(R.string.recover_way1_input_email)
            } else if (TextUtils.isEmpty(StringUtils.trimText(content).toString())) {
                showToastResource(R.string.feedback_content_empty)
            } else if (content.length < 15) {
                // Content length must be at least 15 characters and the counter is shown
                countView.visibility = View.VISIBLE
            } else {
                showLoading()
                lifecycleScope.launch(Dispatchers.Default) {
                    // Subject suffix: 2 when ClientController.isConnect is false, otherwise 1 when
                    // PremiumStatusRepository reports premium and 3 when it does not.
                    var type = 2
                    if (ClientController.isConnect(this@FeedbackActivity)) {
                        type = if (PremiumStatusRepository.getInstance().isPremium(this@FeedbackActivity)) 1 else 3
                    }
                    submitFeedback(email, content, type)
                }
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val view = currentFocus
            if (isTouchOutsideEditText(view, ev)) {
                // The non-null assertion holds because isTouchOutsideEditText returns false for a
                // null view.
                hideKeyboard(view!!.windowToken)
            }
        }
        // The event is always passed on, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    private fun submitFeedback(email: String, content: String, type: Int) {
        lifecycleScope.launch(Dispatchers.Default) {
            val hBuilder = HttpManager
            hBuilder.getInstance().setBaseUrl("https://feedback.example", false)
            val param = mutableMapOf<String, Any?>().apply {
                put("product_id", 3293)
                put("subject", "ICareFone-Transfer-$type")
                put("useremail", email)
                put("content", content)
                put("version", "2.7.6")
                put("system", "Android")
            }
            val data = hBuilder.getInstance().postForm<ResponseData?>("/api/v1/ticket/feedback", param)
            // A null response or an unsuccessful one both take the failure branch, which keeps the
            // screen open for another attempt.
            if (data?.isSuccess() == true) {
                uploadLogForEmail(email)
            } else {
                withContext(Dispatchers.Main) {
                    dismissDialog()
                    showToastResource(R.string.failed_text)
                }
            }
        }
    }

    private fun uploadLogForEmail(email: String) {
        lifecycleScope.launch(Dispatchers.Default) {
            val hBuilder = HttpManager
            hBuilder.getInstance().setBaseUrl("https://feedback.example/", false)
            val filePath = LogReporter.collectLogFiles()
            // With no log files to send, the flow ends here with the thanks toast, the same
            // outcome as a finished upload.
            if (filePath.isNullOrEmpty()) {
                withContext(Dispatchers.Main) {
                    dismissDialog()
                    showToastResource(R.string.thanks_feed_back)
                    finish()
                }
            } else {
                val param = mutableMapOf<String, Any?>().apply {
                    put("product_id", 3293)
                    put("version", "2.7.6")
                    put("useremail", email)
                }
                // The path is relative here because this base URL ends with a slash, unlike the
                // one used for the ticket post.
                hBuilder.getInstance().uploadFile(
                    "api/v1/ticket/upload", filePath, param, UploadLogCallback(filePath, this@FeedbackActivity)
                )
            }
        }
    }

    fun hideKeyboard(binder: IBinder?) {
        if (binder != null) {
            val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }

    /**
     * Returns true only when the focused view is an EditText and the touch lies outside its window
     * rectangle. The inequalities are strict, so a field at left 40 and width 200 gives right 240,
     * and a touch at x = 240 counts as outside.
     */
    fun isTouchOutsideEditText(v: View?, event: MotionEvent): Boolean {
        var flag = false
        if (v != null && v is android.widget.EditText) {
            val leftTop = intArrayOf(0, 0)
            (v as android.widget.EditText).getLocationInWindow(leftTop)
            val left = leftTop[0]
            val top = leftTop[1]
            val bottom = top + (v as android.widget.EditText).height
            val right = left + (v as android.widget.EditText).width
            flag = !(event.x > left && event.x < right && event.y > top && event.y < bottom)
        }
        return flag
    }

    private inner class UploadLogCallback(
        private val filePath: String,
        private val activity: FeedbackActivity
    ) : UploadCallback {
        /**
         * The log file is deleted only on a successful response, but the screen closes either way.
         */
        override fun onSuccess(data: ResponseData?) {
            if (data?.isSuccess() == true) {
                File(filePath).delete()
            }
            // runOnUiThread puts dialog, toast and finish on the main thread, whatever thread the
            // upload calls back on.
            activity.runOnUiThread {
                activity.dismissDialog()
                activity.showToastResource(R.string.thanks_feed_back)
                activity.finish()
            }
        }

        override fun onFailure(status: Int, msg: String?) {
            StringBuilder().append("onFailure: ").append(status)
            // An upload failure still thanks the user and closes, since the ticket itself was
            // already accepted.
            activity.runOnUiThread {
                activity.dismissDialog()
                activity.showToastResource(R.string.thanks_feed_back)
                activity.finish()
            }
        }
    }
}
