package unnamed

/**
 * Build flags of this build. TEST picks the test servers and test ad units; isDebug keeps
 * analytics from sending. This is the release build: both are off.
 */
object AppConfig2 {
    const val TEST = false
    const val isDebug = false
}
