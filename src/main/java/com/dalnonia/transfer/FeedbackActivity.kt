/*
 * Collects an email and feedback text, validates them, and sends them in two network steps. The
 * submit click goes through CryptManager's runSubscribeStep, whose onStep calls submitFeedback;
 * that sets the shared ApiClient's base URL and posts the ticket from FeedbackTicketTask on a
 * background thread. FeedbackCallback moves the result to the UI thread: an accepted ticket leads
 * to uploadFeedback, and anything else hides loading and shows a failure toast. Every path in
 * uploadFeedback ends by thanking the user and closing the activity.
 */
package com.dalnonia.transfer

import android.os.Bundle
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import com.dalnonia.base.component.BaseActivity
import com.dalnonia.network.gson.BaseResult
import java.io.File
import unnamed.ApiCallback
import unnamed.ApiClient
import unnamed.BackgroundExecutor
import unnamed.CryptManager
import unnamed.EmailValidator
import unnamed.Logger
import unnamed.SubscribeStepListener

class FeedbackActivity : BaseActivity() {

    lateinit var emailEt: EditText
    lateinit var contentEt: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        emailEt = findViewById(R.id.feedback_email_et)
        contentEt = findViewById(R.id.feedback_content_et)
        findViewById<ImageButton>(R.id.feedback_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<Button>(R.id.feedback_submit_btn).setOnClickListener {
            // The email is validated as typed, while the content is checked only after trimming;
            // the untrimmed content is what gets sent.
            val email: String = emailEt.text.toString()
            val content: String = contentEt.text.toString()
            if (!EmailValidator.isValid(email)) {
                showToast(R.string.recover_way1_input_email)
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(content.trim())) {
                showToast(R.string.feedback_content_empty)
                return@setOnClickListener
            }
            // Loading stays visible until one of the UI-thread endings in the callbacks below
            // hides it.
            showLoading()
            // The index handed to onStep becomes feedIndex and ends up in the ticket subject.
            CryptManager.instance.runSubscribeStep(
                this,
                object : SubscribeStepListener {
                    override fun onStep(index: Int) {
                        submitFeedback(email, content, index)
                    }
                })
        }
    }

    /**
     * Posts the feedback ticket to the support server on a background thread. When the ticket is accepted the log
     * file is uploaded and this activity closes; otherwise a failure message is shown.
     *
     * @param  email     The client's email address.
     * @param  content   The actual content of the feedback.
     * @param  feedIndex Value appended to the ticket subject.
     */
    fun submitFeedback(email: String, content: String, feedIndex: Int) {
        // ApiClient is a shared instance, so the base URL has to be set before the task posts,
        // because the relative feedback path resolves against it.
        ApiClient.instance.setBaseUrl("https://support.vendor.example", false);
        BackgroundExecutor.instance.execute(FeedbackTicketTask(this, feedIndex, email, content))
    }

    // step2
    fun uploadFeedback(email: String) {
        // Switches the shared client to the upload host. This runs only after the ticket post
        // succeeds, so the two base URLs never overlap in time.
        ApiClient.instance.setBaseUrl("https://integrated.vendor.example/", false);
        BackgroundExecutor.instance.execute {
            // Logger's token is used as the path of the file to upload. If it is empty, the user
            // is still thanked and the activity closes without uploading.
            val zipFilePath: String? = Logger.instance.token
            if (TextUtils.isEmpty(zipFilePath)) {
                runOnUiThread {
                    hideLoading()
                    showToast(R.string.thanks_feed_back)
                    finish()
                }
                return@execute
            }
            val interfaceName = "api/v1/ticket/upload"
            // Upload form fields; product_id and version match the values sent with the ticket.
            val map = mutableMapOf<String, Any>()
            map["product_id"] = 3293
            map["version"] = "1.0.7"
            map["useremail"] = email
            val apiClient = ApiClient.instance
            // Failure and success end the same way on the UI thread. Only a successful BaseResult
            // also deletes the local file, so a failed upload leaves the file on disk.
            apiClient.upload(
                interfaceName,
                zipFilePath!!,
                map,
                object : ApiCallback {
                    override fun onFailure(code: Int, msg: String) {
                        val message = "onFailure: $code"
                        runOnUiThread {
                            hideLoading()
                            showToast(R.string.thanks_feed_back)
                            finish()
                        }
                    }

                    override fun onSuccess(result: BaseResult?) {
                        if (result != null && result.isSuccess()) {
                            val `object`: File = File(zipFilePath)
                            `object`.delete()
                        }
                        runOnUiThread {
                            hideLoading()
                            showToast(R.string.thanks_feed_back)
                            finish()
                        }
                    }
                })
        }
    }

    /**
     * Holds the activity and form values. run builds the ticket fields and posts them, passing
     * itself to FeedbackCallback so the callbacks can reach the activity and the email.
     */
    class FeedbackTicketTask(
        val activity: FeedbackActivity,
        val index: Int,
        val email: String,
        val content: String
    ) : Runnable {

        override fun run() {
            val map: MutableMap<String, Any> = mutableMapOf()
            map["product_id"] = 3293;
            // The index is appended to a fixed prefix; for example, index 2 gives a subject ending
            // in -2.
            map["subject"] = "ICareFone-Transfer-" + index;
            map["useremail"] = email;
            map["content"] = content;
            map["version"] = "1.0.7";
            map["system"] = "Android"
            ApiClient.instance.post(
                "/api/v1/ticket/feedback",
                map, FeedbackCallback(this)
            );
        }

        /**
         * Routes ApiClient's callbacks to the UI thread by posting one of the two Runnables below
         * on the activity.
         */
        class FeedbackCallback(
            val ticket: FeedbackTicketTask
        ) : ApiCallback {
            override fun onFailure(code: Int, msg: String) {
                val message = "onFailure: $code"
                ticket.activity.runOnUiThread(FeedbackFailedRunnable(this))
            }

            override fun onSuccess(result: BaseResult?) {
                ticket.activity.runOnUiThread(FeedbackResultRunnable(this, result))
            }

            class FeedbackFailedRunnable(
                val callback: FeedbackCallback
            ) : Runnable {

                override fun run() {
                    callback.ticket.activity.hideLoading()
                    callback.ticket.activity.showToast(R.string.failed_text)
                }

            }

            class FeedbackResultRunnable(
                val callback: FeedbackCallback,
                val result: BaseResult?
            ) : Runnable {

                override fun run() {
                    // A null result, or one whose status is not 200, counts as failure. On success
                    // loading stays visible, because uploadFeedback hides it when it finishes.
                    if (result != null && result.isSuccess()) {
                        callback.ticket.activity.uploadFeedback(callback.ticket.email)
                    } else {
                        callback.ticket.activity.hideLoading()
                        callback.ticket.activity.showToast(R.string.failed_text)
                    }
                }
            }
        }
    }
}
