/*
 * Base list fragment that binds a media adapter to a grid, passes selection events to an
 * activity-level shared view model, and reacts to list, select-all and refresh signals.
 * onViewCreated runs setupRecyclerView, then observeViewModels, then initializes the view model.
 * Subclasses that override either hook must call super, so the adapter and observers are wired
 * before data loads.
 */
package com.dalnonia.transfer.status.fragment

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.view.AbstractStatusAdapter
import com.dalnonia.transfer.status.vm.AbstractStatusShareViewModel
import com.dalnonia.transfer.status.vm.AbstractStatusViewModel
import unnamed.MediaItem

abstract class AbstractStatusFragment<E : MediaItem> : Fragment() {
    abstract val viewModel: AbstractStatusViewModel<E>
    abstract val shareViewModel: AbstractStatusShareViewModel
    abstract val adapter: AbstractStatusAdapter<E>
    private val gridLayoutManager = GridLayoutManager(context, 1)
    lateinit var recyclerView: RecyclerView

    open fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.status_list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = gridLayoutManager
        adapter.setOnItemLongClick {
            shareViewModel.updateSelectedCount(it)
        }
        adapter.setOnSelectedCountChanged {
            shareViewModel.updateProgress(it)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView(view)
        observeViewModels()

        val context = context ?: return
        viewModel.initialize(context)
    }

    open fun observeViewModels() {
        viewModel.items.observe(this) {
            // A null or empty list uses one column and any other list uses two; for example, five
            // items lay out in three rows of two.
            if (it.isNullOrEmpty()) {
                gridLayoutManager.spanCount = 1
            } else {
                gridLayoutManager.spanCount = 2
            }
            adapter.replaceItems(it)
        }
        shareViewModel.enabled.observe(this) {
            // Select-all is ignored while this fragment is not visible, so only the page on screen
            // reacts to the shared flag.
            if (!isVisible) {
                return@observe
            }
            adapter.selectAll(it)
        }
        shareViewModel.allChecked.observe(this) {
            if (it) {
                viewModel.refresh()
            }
        }
    }

    companion object {
        internal const val KEY = "type"
    }
}
