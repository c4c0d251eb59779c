package unnamed

import android.content.Context

/**
 * A setting chosen by a remote experiment: its key, the variant this user got, and whether a
 * variant has been stored yet.
 */
abstract class BaseSettings : ExperimentPreference() {
    open val key: String = ""
    open var variant: String = ""

    open fun getPriceLabel(): String = key

    open fun getMode(): String = variant

    open fun setMode(mode: String) {
        variant = mode
    }

    fun isLoaded(context: Context): Boolean = hasValue(context)

    override fun prefKey(): String = getPriceLabel()

    override fun applyValue(value: String) = setMode(value)

    override fun valueToSave(): String = getMode()
}
