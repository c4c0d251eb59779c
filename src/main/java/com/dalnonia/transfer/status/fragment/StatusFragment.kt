/*
 * Status list page for one media type, chosen from the argument stored by newInstance. It extends
 * the base list fragment with navigation to detail and selection screens, downloads from item
 * covers, and several shared view model observers that redraw single items or the whole list. The
 * shared view model is scoped to the activity, so selection counts and progress set here are seen
 * by sibling pages. The list view model belongs to this fragment and is built by a factory from
 * the type.
 */
package com.dalnonia.transfer.status.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.StatusDetailActivity
import com.dalnonia.transfer.status.detail.select.StatusSelectDetActivity
import com.dalnonia.transfer.status.view.StatusAdapter
import com.dalnonia.transfer.status.vm.StatusShareViewModel
import com.dalnonia.transfer.status.vm.StatusViewModel
import com.dalnonia.transfer.status.vm.StatusViewModelFactory
import unnamed.Analytics
import unnamed.AppLauncher
import unnamed.ContentUriItem

class StatusFragment : AbstractStatusFragment<ContentUriItem>() {
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onDetailResult(it)
        }

    private val statusViewModel: StatusViewModel by lazy {
        // A missing argument falls back to type 0, which the analytics label maps to All.
        val type = arguments?.getInt(KEY) ?: 0
        ViewModelProvider(this, StatusViewModelFactory(type))[StatusViewModel::class.java]
    }
    override val viewModel: StatusViewModel get() = statusViewModel
    override val shareViewModel: StatusShareViewModel by lazy {
        ViewModelProvider(requireActivity())[StatusShareViewModel::class.java]
    }
    override val adapter = StatusAdapter(ArrayList())

    /**
     * Only a successful result is handled; the returned selectedCount extra, which defaults to 0,
     * is passed to the adapter after the shared count is reset to -1.
     */
    private fun onDetailResult(it: ActivityResult) {
        if (it.resultCode == Activity.RESULT_OK) {
            if (it.data?.getBooleanExtra("modified", false) == true) {
                shareViewModel.setSelectedCount(-1)
            }

            it.data?.let { data ->
                val position = data.getIntExtra("selectedCount", 0)
                shareViewModel.setSelectedCount(-1)
                adapter.updateSelectedCount(position)
            }
        }

    }

    override fun setupRecyclerView(view: View) {
        super.setupRecyclerView(view)
        adapter.setOnEmptyClickListener {
            AppLauncher.launchApp(requireContext(), "com.whatsapp")
        }
        // Plain clicks open the detail screen with status type 1, and checks open the selection
        // screen with status type 3; both return through onDetailResult.
        adapter.setOnItemClick {
            val intent = Intent(context, StatusDetailActivity::class.java)
            intent.putExtra("mediaType", viewModel.modelId)
            intent.putExtra("statusType", 1)
            intent.putExtra("index", it)
            resultLauncher.launch(intent)
        }
        adapter.setOnItemCheck {
            val intent = Intent(context, StatusSelectDetActivity::class.java)
            intent.putExtra("mediaType", viewModel.modelId)
            intent.putExtra("statusType", 3)
            intent.putExtra("index", it)
            resultLauncher.launch(intent)
        }
        adapter.setOnItemClickListener {
            Analytics.logEventWithValue(context, "StatusDownload_Click", "Cover")
            viewModel.download(it, activity)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_status_list, container, false)
    }

    override fun observeViewModels() {
        super.observeViewModels()
        shareViewModel.progress2.observe(this) {
            // Non-negative values name an item to redraw; -3 resets the shared count to -1, and
            // other negative values are ignored.
            if (it >= 0) {
                adapter.updateItemById(it)
            } else if (it == -3) {
                shareViewModel.setSelectedCount(-1)
            }
        }
        viewModel.downloadResult.observe(this) {
            if (it >= 0) {
                adapter.updateItemById(it)
                shareViewModel.setSelectedCount(it)
            }
        }
        shareViewModel.selectedCount2.observe(this) {
            // A negative value redraws every item rather than a single one.
            if (it >= 0) {
                adapter.updateItemById(it)
            } else {
                adapter.notifyAllChanged()
            }
        }
        shareViewModel.needPermission.observe(this) {
            // Once permission is no longer needed, the list is loaded again.
            if (!it) {
                context?.let { context -> viewModel.initialize(context) }
            }
        }
        shareViewModel.selectedCount.observe(this) {
            if (!isVisible) {
                return@observe
            }
            // A null or nonzero count enters batch mode: unsaved items are loaded and the type is
            // logged, so type 3 logs Audio. A count of zero refreshes the list and sets selection
            // mode 0.
            if (it == null || it != 0) {
                viewModel.getUnsavedList()
                val index = arguments?.getInt(KEY) ?: 0
                val label = when (index) {
                    0 -> "All"
                    1 -> "Pic"
                    2 -> "Video"
                    else -> "Audio"
                }
                Analytics.logEventWithValue(context, "StatusBatch_View", label)
            } else {
                viewModel.refresh()
                adapter.setSelectionMode(0)
            }
        }
    }

    companion object {
        /**
         * Stores the type under KEY so the lazy view model and the analytics label can read it
         * back.
         */
        fun newInstance(type: Int): StatusFragment {
            val fragment = StatusFragment()
            val args = Bundle()
            args.putInt(KEY, type)
            fragment.arguments = args
            return fragment
        }
    }
}
