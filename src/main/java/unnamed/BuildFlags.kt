/*
 * Holds fixed build switches. Only development is read at runtime, from the io.ktor.development
 * system property when the object is initialized.
 */
package unnamed

object BuildFlags {
    val debug = false

    val isDebug: Boolean
        get() = debug

    val verbose = false

    val isVerbose: Boolean
        get() = verbose

    /**
     * Gives false when the property is absent or is any value other than "true" in any letter
     * case.
     */
    val development: Boolean = System.getProperty("io.ktor.development")?.toBoolean() ?: false

    val isDevelopment: Boolean
        get() = development

    val enabled = true

    val active = true
}
