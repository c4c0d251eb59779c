package unnamed

/** One messenger a user can switch to: its name and the picture in the middle of the ripple. */
class ChangeAppItem(val appName: String, val rippleCenter: Int?)
