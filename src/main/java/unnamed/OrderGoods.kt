package unnamed

/**
 * One subscription plan of the store: a product, one of its base plans and, optionally, an offer.
 * The store knows it by its product id (goodsId); the order API by its base plan (goodsName).
 */
data class OrderGoods(
    val productId: String,
    val basePlanId: String,
    val offerId: String,
    val googlePlanId: String,
    val usdPrice: String
) {
    val goodsId: String get() = productId
    val goodsName: String get() = basePlanId
}

typealias ProductParams = OrderGoods
