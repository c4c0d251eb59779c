// Stand-in for Play Core 1.x in-app review (com.google.android.play.core.review), which no registry
// serves. The flow is asked for and launched as with the library; the launch shows nothing and
// completes, as the real flow does once the user's review quota is used.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.play.core.tasks.CompletedTask
import com.google.android.play.core.tasks.Task

/** The token of one review flow, for the package that asked for it. */
class ReviewInfo internal constructor(internal val packageName: String)

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void>
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = StandInReviewManager(context.applicationContext ?: context)
}

private class StandInReviewManager(private val context: Context) : ReviewManager {
    override fun requestReviewFlow(): Task<ReviewInfo> = CompletedTask(ReviewInfo(context.packageName))

    override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
        // A token from another package is refused, as the library refuses it.
        if (reviewInfo.packageName != activity.packageName) {
            return CompletedTask(null, IllegalArgumentException("ReviewInfo of another package"))
        }
        return CompletedTask(null)
    }
}
