/*
 * Chooses the subscription plans on sale from a mode string held by one lazily created shared
 * instance, which also backs the getters and setter overridden from BaseSettings.
 */
package unnamed

class ProductConfig : BaseSettings() {
    companion object {
        val instance : ProductConfig by lazy {
            ProductConfig()
        }
    }
    override fun getPriceLabel(): String {
        return priceLabel
    }

    override fun getMode(): String {
        return mode
    }

    override fun setMode(mode: String) {
        this.mode = mode
    }

    /**
     * Only mode "b" switches to the promotional plan; "a" and any other value give the standard
     * plan, so an unrecognised mode behaves like "a".
     */
    fun primaryPlan()= if(mode == "a") {
        AppConfig.monthlyPlanSub
    } else if(mode == "b") {
        AppConfig.promoMonthlyPlan
    } else {
        AppConfig.monthlyPlanSub
    }
    fun secondaryPlan() = if(mode == "a") {
        AppConfig.quarterlyPlanSub
    } else if(mode == "b") {
        AppConfig.promoQuarterlyPlan
    } else{
        AppConfig.quarterlyPlanSub
    }

    private var priceLabel = "price262"
    private var mode = "a"
}

/** The first experiment ExperimentManager assigns from remote config: the plans on sale. */
typealias FirstExperiment = ProductConfig
