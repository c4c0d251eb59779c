package unnamed

import java.util.Locale

/**
 * How the subscribe screens show prices. In Arabic the quarterly plan is shown per month; in
 * English and French the total line drops its period.
 */
object SubscribeConfig {
    fun getInstance() = this

    fun showPerMonthPrice(): Boolean = Locale.getDefault().language == "ar"

    fun hideTotalPeriod(): Boolean = Locale.getDefault().language in setOf("en", "fr")
}
