package unnamed

import com.chad.library.adapter.base.entity.MultiItemEntity

/**
 * One page of the home banner; its type picks the page layout (0 subscribe, 1 tutorial).
 */
data class BannerItem(val type: Int) : MultiItemEntity {
    override val itemType: Int
        get() = type
}
