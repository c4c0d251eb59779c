package unnamed

/**
 * The switch for ads as a whole; subscribers see none whatever it says.
 */
object AdConfig {
    fun getInstance() = this

    fun isAdEnabled(): Boolean = true
}
