package unnamed

/**
 * The three routes of a bottom choice sheet, in the order it lists them: Android to iPhone,
 * Android to Android, iPhone to Android. A listener may override either set of names.
 */
interface BottomDialogListener {
    fun onFirstClick() {}
    fun onSecondClick() {}
    fun onThirdClick() {}
    fun onAndroidToIosClick() = onFirstClick()
    fun onAndroidToAndroidClick() = onSecondClick()
    fun onIosToAndroidClick() = onThirdClick()
}
