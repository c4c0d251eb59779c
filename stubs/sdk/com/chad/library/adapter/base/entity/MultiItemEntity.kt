// Stand-in for BaseRecyclerViewAdapterHelper 3's multi-type item (see ../BaseQuickAdapter.kt).
package com.chad.library.adapter.base.entity

interface MultiItemEntity {
    val itemType: Int
}
