package unnamed

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task

object ReviewHelper {
    fun requestReview(activity: Activity) {
        val manager = ReviewManagerFactory.create(activity)
        // The second call is made only when task.isSuccessful is true; otherwise nothing further happens.
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                manager.launchReviewFlow(activity, task.result).addOnCompleteListener { onLaunchComplete(it) }
            }
        }
    }

    private fun onLaunchComplete(resultTask: Task<Void>) {
        // Nothing to do once the review flow has finished.
    }
}
