package unnamed

/**
 * The part of the app an analytics event or a subscribe screen comes from. The screens pass
 * [value] on as the "function" extra; the other names read the same string.
 */
enum class Platform(val value: String) {
    Home("Home"),
    HomePremium("HomePremium"),
    Mine("Mine"),
    MinePremium("MinePremium"),
    Pay("Pay"),
    Trial("Trial"),
    iOS("iOS"),
    iOSA("iOSA"),
    Android("Android"),
    Merge("Merge");

    val desc: String get() = value
    val functionName: String get() = value

    fun functionName(): String = value
    fun getFunctionType(): String = value
}

typealias PlatformType = Platform
typealias FunctionType = Platform
typealias AnalyticsPage = Platform
