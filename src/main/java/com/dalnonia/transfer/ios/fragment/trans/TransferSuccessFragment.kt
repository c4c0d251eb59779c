/*
 * Shows the success screen with the selected app's name. It may start the Play in-app review flow
 * once and may show an evaluation dialog once. The evaluated flag links the two. It becomes true
 * when the review request completes or when the dialog opens, and after that the exit button goes
 * straight to onExit. The dialog collects a score and some text, and sending it posts feedback
 * from a background executor. The results are posted back through handler before any UI is
 * touched.
 */
package com.dalnonia.transfer.ios.fragment.trans

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import com.dalnonia.base.component.BaseFragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.network.gson.BaseResult
import com.dalnonia.transfer.MainActivity
import com.dalnonia.transfer.R
import com.dalnonia.transfer.common.widget.ScaleSeekBar
import java.util.LinkedHashMap
import unnamed.ApiCallback
import unnamed.ApiClient
import unnamed.AppSelectionManager
import unnamed.BackgroundExecutor
import unnamed.FloatRounder
import unnamed.TransferEventListener

class TransferSuccessFragment : BaseFragment() {
    /**
     * Once true, exit skips both the stored-status check and the dialog. It resets only when a new
     * fragment instance is created.
     */
    private var evaluated = false
    private var eventListener: TransferEventListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fmt_transfer_ios_success, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tips
        val tipsTv = view.findViewById<TextView>(R.id.tv_transfer_complete_tips)
        val appName = AppSelectionManager.instance.getSelectedAppName(requireContext())
        tipsTv.text = getString(R.string.transfer_ios_success_wait, appName)

        // Exit
        val outBtn = view.findViewById<Button>(R.id.transfer_success_out_btn)
        outBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (evaluated) {
                    eventListener?.onExit()
                    return
                }

                // Only status 0 shows the evaluation dialog, and any other value exits right away.
                val evaluateStatus = AppSelectionManager.instance.getEvaluateStatus(requireContext())
                if (evaluateStatus == 0) {
                    showEvaluateDialog()
                } else {
                    eventListener?.onExit()
                }
            }
        })

        val requestStatus = AppSelectionManager.instance.getReviewRequestStatus(requireContext())
        // The review flow is requested only when the stored request status is 0.
        if (requestStatus == 0) {
            requestReview()
        }
    }

    private fun requestReview() {
        val manager = ReviewManagerFactory.create(requireContext())
        val request = manager.requestReviewFlow()
        // The listener runs whether the request succeeded or failed. The isAdded check keeps
        // requireActivity and requireContext from throwing after the fragment has been detached.
        request.addOnCompleteListener { task ->
            if (task.isSuccessful && isAdded) {
                val info = task.result
                val flow = manager.launchReviewFlow(requireActivity(), info)
                flow.addOnCompleteListener(ReviewFlowNoOpCallback)
                // The request is recorded as made only after a successful request while the
                // fragment is still attached.
                AppSelectionManager.instance.markReviewRequested(requireContext())
            }
            // This is set even on failure, so the next exit tap leaves without the evaluation
            // dialog.
            evaluated = true
        }
    }

    private object ReviewFlowNoOpCallback : OnCompleteListener<Void> {
        /**
         * The outcome of the launched review flow is ignored.
         */
        override fun onComplete(task: Task<Void>) {}
    }

    private fun submitFeedback(content: String, score: String?) {
        ApiClient.instance.setBaseUrl("https://support.example", false)
        BackgroundExecutor.instance.execute(object : Runnable {
            override fun run() {
                val params = LinkedHashMap<String, Any>()
                params["product_id"] = 3293
                params["subject"] = "ICareFone-Transfer-1"
                params["useremail"] = "Evaluation-IOS"
                // Text and score are joined into one field. For example, "works" and "5.5" become
                // "works\nscore:5.5".
                params["content"] = "$content\nscore:$score"
                params["version"] = "1.0.7"
                params["system"] = "Android"
                ApiClient.instance.post("/api/v1/ticket/feedback", params, object : ApiCallback {
                    override fun onFailure(code: Int, message: String) {
                        handler.post(object : Runnable {
                            override fun run() {
                                showToast(R.string.failed_text)
                            }
                        })
                    }

                    override fun onSuccess(result: BaseResult?) {
                        handler.post(object : Runnable {
                            override fun run() {
                                // This runs only while the fragment is attached to an activity. It
                                // broadcasts the stop intent, returns to MainActivity and shows a
                                // thank-you toast.
                                if (activity != null) {
                                    activity?.sendBroadcast(Intent("com.tenor.share.stop.usb.service"))
                                    startActivity(Intent(activity, MainActivity::class.java))
                                    showToast(R.string.thanks_feed_back)
                                }
                            }
                        })
                    }
                })
            }
        })
    }

    private fun showEvaluateDialog() {
        val contentView = View.inflate(context, R.layout.dialog_evaluate, null)
        val builder = BaseDialog.Builder(requireActivity())
        builder.setView(contentView)
        val dialog = builder.build()

        // Score
        val scoreTv = contentView.findViewById<TextView>(R.id.tv_score)
        val scoreSb = contentView.findViewById<ScaleSeekBar>(R.id.sb_score)
        scoreSb.setOnSeekBarChangeListener(ScoreSeekBarListener(scoreTv))

        // Input
        val contentEt = contentView.findViewById<EditText>(R.id.et_evaluate)
        val sendBtn = contentView.findViewById<Button>(R.id.btn_evaluate_submit)
        // Send starts disabled and is enabled by EvaluateTextWatcher once the text has a
        // non-whitespace character.
        sendBtn.setEnabled(false)
        contentEt.addTextChangedListener(EvaluateTextWatcher(sendBtn))
        sendBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
                // The score is read back from the label, so if the seek bar was never moved the
                // label's initial layout text is sent.
                submitFeedback(contentEt.getText().toString(), scoreTv.getText().toString())
            }
        })

        // It is marked as shown and the flag is set before the dialog appears, so closing it
        // without sending still counts as evaluated.
        AppSelectionManager.instance.markEvaluateShown(requireContext())
        evaluated = true
        dialog.showDialog()
    }

    fun setOnEventListener(onEventListener: TransferEventListener) {
        this.eventListener = onEventListener
    }

    class ScoreSeekBarListener(private val scoreView: TextView) : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Maps progress linearly from 1 upwards. Progress 0 gives 1.0, 50 gives about 5.5 and
            // 100 gives about 10.0, before FloatRounder is applied.
            val score = 1 + 0.09f * progress
            scoreView.text = FloatRounder.round(score).toString()
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
    }

    class EvaluateTextWatcher(private val button: Button) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            // Whitespace-only input such as "   " trims to empty and keeps the button disabled. A
            // null Editable does the same.
            button.isEnabled = s?.toString()?.trim().orEmpty().isNotEmpty()
        }
    }
}
