/*
 * A logger takes plain message strings; its companion object is empty.
 */
package unnamed

public interface Logger {
    public fun log(message: String)

    public companion object
}
