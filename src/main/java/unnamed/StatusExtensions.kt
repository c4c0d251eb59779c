/*
 * Reports whether a Status's getState() returns exactly 1.
 */
package unnamed

fun Status.isStateOne(): Boolean {
    return getState() == 1
}
