package unnamed

abstract class Toggleable : ToggleBase() {
    /**
     * New instances start enabled.
     */
    var enabled: Boolean = true
}
