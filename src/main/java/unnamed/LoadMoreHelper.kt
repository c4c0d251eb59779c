/*
 * Tracks a load-more footer for a BaseQuickAdapter list: its load state, whether it may trigger,
 * and the adapter position it occupies. checkLayoutPosition arms pendingLoadMore once the laid-out
 * list is found not to fit fully on screen. onScrollPreload reads that flag together with the load
 * state to decide whether to call loadMore. showLoading and the click handler from
 * bindLoadMoreClick move the state to Loading and refresh the footer row. The adapter and
 * loadState must be assigned before any method reads them.
 */
package unnamed

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class LoadMoreHelper : LoadMoreModule {
    lateinit var adapter: BaseQuickAdapter<*, *>
    /**
     * Set only by the delayed check in checkLayoutPosition; onScrollPreload does nothing while it
     * is false.
     */
    private var pendingLoadMore = false

    lateinit var loadState: LoadMoreStatus

    lateinit var loadMoreView: LoadMoreView

    private var loadEndEnabled = false

    private var loadMoreEnabled = false

    private var loadMoreDisabled = false

    private var preloadCount = 0

    /**
     * The checks run in order, and the call reaches loadMore only when the first visible position
     * is within preloadCount of itemCount and the state is Complete; with 20 items and
     * preloadCount 5, only positions 15 and up pass.
     */
    fun onScrollPreload(firstVisibleItemPosition: Int) {
        if (!loadMoreEnabled) return
        if (!hasMore()) return

        if (firstVisibleItemPosition < adapter.itemCount - preloadCount) return
        if (loadState != LoadMoreStatus.Complete) return
        if (loadState == LoadMoreStatus.Loading) return
        if (!pendingLoadMore) return

        loadMore()
    }

    fun checkLayoutPosition() {
        if (loadMoreDisabled) return
        // Cleared first so a true left over from an earlier layout cannot outlive this check.
        pendingLoadMore = false
        val rv = adapter.A() ?: return
        val lm = rv.layoutManager ?: return
        if (lm is LinearLayoutManager) {
            // The check runs 50 ms later on the view's message queue, not during this call.
            rv.postDelayed({
                if (isNotAtEnd(lm)) pendingLoadMore = true
            }, 50)
        } else if (lm is StaggeredGridLayoutManager) {
            rv.postDelayed({
                val into = IntArray(lm.spanCount)
                lm.findLastCompletelyVisibleItemPositions(into)

                val lastVisibleItemPosition: Int = findMaxPosition(into)
                // Example: the spans report [3, 7, 5], so the max is 7; with 8 items 7 + 1 equals
                // 8 and the flag stays false.
                if (lastVisibleItemPosition + 1 != adapter.itemCount) pendingLoadMore = true
            }, 50)
        }
    }


    /**
     * Get the LoadMore view position
     */
    val loadMoreViewPosition: Int
        get() {
            // The position is -1 when adapter.B() is true; otherwise it is the sum of three
            // adapter counts.
            if (adapter.B()) {
                return -1
            }

            return adapter.r() +
                    adapter.m().size +
                    adapter.p()
        }

    /**
     * Find the max value in the given array.
     */
    private fun findMaxPosition(into: IntArray?): Int {
        // Starting at -1 makes a null or empty array yield -1.
        var maxValue: Int = -1
        if (into != null && into.isNotEmpty()) {
            for (value in into) {
                if (value > maxValue) {
                    maxValue = value
                }
            }
        }

        return maxValue
    }

    fun hasMore(): Boolean = false

    fun loadMore() {
        loadState = LoadMoreStatus.Loading
        val rv = adapter.A()
        // the posted task does no work
        rv?.post { }
    }

    /**
     * True when the list does not fully fit; with 10 items and positions 0 and 9 both fully
     * visible, it returns false.
     */
    fun isNotAtEnd(layoutManager: LinearLayoutManager): Boolean {
        return (layoutManager.findLastCompletelyVisibleItemPosition() + 1
                != adapter.itemCount
                || layoutManager.findFirstCompletelyVisibleItemPosition()
                != 0)
    }

    fun showLoading() {
        // Stops a repeated call from notifying the footer again and starting a second load.
        if (loadState == LoadMoreStatus.Loading) {
            return
        }
        loadState = LoadMoreStatus.Loading
        adapter.notifyItemChanged(loadMoreViewPosition)
        loadMore()
    }

    fun onDetached() {}

    override fun setOnLoadMoreListener(listener: OnLoadMoreListener?) {
        setLoadEndEnabled(true)
    }

    private var loadEndVisible = false
    fun setLoadEndEnabled(enable: Boolean) {
        // Compares hasMore() before and after the change: the footer row is removed on true to
        // false, and inserted with state Complete on false to true.
        val oldValue: Boolean = hasMore()
        loadEndVisible = enable
        val newValue: Boolean = hasMore()
        if (oldValue) {
            if (!newValue) {
                adapter.notifyItemRemoved(loadMoreViewPosition)
            }
        } else {
            if (newValue) {
                loadState = LoadMoreStatus.Complete
                adapter.notifyItemInserted(loadMoreViewPosition)
            }
        }

    }

    fun bindLoadMoreClick(holder: BaseViewHolder) {
        holder.itemView.setOnClickListener {
            // Fail and Complete always restart loading on click; End does so only while
            // loadEndEnabled is set.
            when {
                loadState === LoadMoreStatus.Fail -> {
                    showLoading()
                }
                loadState === LoadMoreStatus.Complete -> {
                    showLoading()
                }
                loadEndEnabled && loadState === LoadMoreStatus.End -> {
                    showLoading()
                }
            }
        }
    }
}
