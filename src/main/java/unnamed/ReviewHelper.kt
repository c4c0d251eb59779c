package unnamed

import android.app.Activity
import com.google.android.play.core.review.ReviewInfo

object ReviewHelper {
    fun requestReview(activity: Activity) {
        val manager = e62.a(activity)
        // The second call is made only when task.q() is true; otherwise nothing further happens.
        manager.b().b { task ->
            if (task.q()) {
                manager.a(activity, task.n() as ReviewInfo).b { onLaunchComplete(it) }
            }
        }
    }

    private fun onLaunchComplete(resultTask: on2) {
        // Nothing to do once the review flow has finished.
    }
}
