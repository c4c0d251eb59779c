/*
 * Builds a Thread subclass whose run calls block, applies only the options given away from their
 * defaults, then starts it if asked.
 */
package unnamed

/**
 * Creates a thread that runs [block], starting it unless [start] is false.
 */
public fun thread(
    start: Boolean = true,
    isDaemon: Boolean = false,
    contextClassLoader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val thread = object : Thread() {
        override fun run() {
            block()
        }
    }
    if (isDaemon)
        thread.isDaemon = true
    // Only a positive priority is applied, so the default -1 keeps the priority the thread
    // inherited.
    if (priority > 0)
        thread.priority = priority
    if (name != null)
        thread.name = name
    if (contextClassLoader != null)
        thread.contextClassLoader = contextClassLoader
    // Starting comes last because daemon status cannot be changed once a thread has started.
    if (start)
        thread.start()
    return thread
}
