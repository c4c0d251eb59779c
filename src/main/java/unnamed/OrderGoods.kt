package unnamed

/**
 * One subscription plan of the store: a product, one of its base plans and, optionally, an offer.
 * The store and the order API both know it by its product id, which goodsId and goodsName give.
 */
data class OrderGoods(
    val productId: String,
    val basePlanId: String,
    val offerId: String,
    val googlePlanId: String,
    val usdPrice: String
) {
    val goodsId: String get() = productId
    val goodsName: String get() = productId
}

typealias ProductParams = OrderGoods
