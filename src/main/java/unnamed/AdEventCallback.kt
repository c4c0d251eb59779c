package unnamed

/**
 * What a full-screen ad reports. A screen that only waits for the ad to be over overrides
 * onFinished or onEvent, which run once the ad has been shown and closed.
 */
interface AdEventCallback {
    fun onEvent() {}
    fun onFinished() {}
    fun onAdClicked() {}
    fun onAdImpression() {}
    fun onAdShowed() {}

    fun onAdDismissed() {
        onFinished()
        onEvent()
    }

    fun onAdFailed(msg: String?) {}
}

/**
 * An ad callback for screens that go on when the ad is over: onComplete (and onAdClosed) after it
 * was closed, onError when it could not be shown.
 */
abstract class AdCallback : AdEventCallback {
    open fun onComplete() {}
    open fun onError(msg: String) {}
    open fun onAdClosed() {}

    override fun onAdDismissed() {
        onAdClosed()
        onComplete()
    }

    override fun onAdFailed(msg: String?) {
        onError(msg ?: "")
    }
}

/** Told when an ad has loaded or failed to. */
interface LoadCallback

typealias LoadListener = LoadCallback
