package unnamed

import java.lang.ref.WeakReference

object AdCacheRegistry {
    // 缓存的初始容量为 2
    private const val CACHE_SIZE: Int = 2
    private val adCache: HashMap<String, WeakReference<RewardedAdPresenter>> = HashMap(CACHE_SIZE)

    fun forAdUnit(adUnitId: String): RewardedAdPresenter {
        return adCache[adUnitId]?.run {
            val cached = get()
            // 如果该AdUnit对应的激励广告有缓存在内存中，直接返回
            if (cached !== null) return cached
            // 缓存已被清理，则创建并放入缓存中
            RewardedAdPresenter(adUnitId).let {
                adCache[adUnitId] = WeakReference(it)
                return it
            }
        // AdUnit没有缓存任何激励广告，则创建并放入缓存中
        } ?: RewardedAdPresenter(adUnitId).let {
            adCache[adUnitId] = WeakReference(it)
            return it
        }

    }
}
