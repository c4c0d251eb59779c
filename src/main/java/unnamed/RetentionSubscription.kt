package unnamed

class RetentionSubscription : BaseSettings() {
    companion object {
        private val instanceHolder = lazy { RetentionSubscription() }

        fun getInstance(): RetentionSubscription {
            return instanceHolder.value
        }
    }

    override val key: String = "sub_retention"
    override var variant: String = "b"

    // 变体 b 不开放该功能，其余变体取决于会员查询状态
    fun isRetentionAvailable(): Boolean {
        if (variant == "b") return false
        return SubRepository.isVipQueried
    }
}
