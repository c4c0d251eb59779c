/*
 * Stores a subclass's string value under its own key in the private "experiment" shared
 * preferences, and subclasses supply both the key and the value.
 */
package unnamed

import android.content.Context

abstract class ExperimentPreference {
    abstract fun prefKey(): String
    abstract fun applyValue(value: String)
    abstract fun valueToSave(): String
    
    fun read(context: Context): String {
        val preferences = context.getSharedPreferences("experiment", Context.MODE_PRIVATE)
        // A missing key and a null stored value both read as empty, so hasValue returns false for
        // either.
        return preferences.getString(prefKey(), "") ?: ""
    }

    fun hasValue(context: Context): Boolean = read(context).isNotEmpty()

    fun save(context: Context) {
        val preferences = context.getSharedPreferences("experiment", Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putString(this.prefKey(), valueToSave())
        editor.apply()
    }
}
