/*
 * Shows saved status media of one type in a list and opens save, detail and selection screens,
 * with share and export actions. The "type" argument set in createInstance picks this fragment's
 * own view model. A second view model, scoped to the hosting activity, carries refresh and
 * selection-count signals that every fragment in that activity shares. Results from the save and
 * detail screens call markRefreshed on that shared model, and its observer then sets the activity
 * result and reloads the list. On Android M through P, export first checks the write storage
 * permission and asks for it if missing.
 */
package com.dalnonia.transfer.status.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.StatusSaveActivity
import com.dalnonia.transfer.status.detail.StatusSavedDetailActivity
import com.dalnonia.transfer.status.detail.select.StatusSelectSavedDetActivity
import com.dalnonia.transfer.status.dialog.SAFPermissionBottomDialog
import com.dalnonia.transfer.status.dialog.StorePermissionBottomDialog
import com.dalnonia.transfer.status.view.SaveStatusAdapter
import com.dalnonia.transfer.status.vm.StatueSavedShareViewModel
import com.dalnonia.transfer.status.vm.StatusSavedViewModel
import com.dalnonia.transfer.status.vm.StatusSavedViewModelFactory
import unnamed.Analytics
import unnamed.SaveStatusMedia
import unnamed.StatusRepository

class StatusSavedFragment : AbstractStatusFragment<SaveStatusMedia>() {

    companion object {
        /**
         * Stores the media type under "type", which both viewModel and the selection-count
         * observer read back, falling back to 0 when the argument is absent.
         */
        fun createInstance(type: Int): StatusSavedFragment {
            val fragment = StatusSavedFragment()
            val argument = Bundle()
            argument.putInt("type", type)
            fragment.arguments = argument
            return fragment
        }
    }

    override val adapter = SaveStatusAdapter(ArrayList())

    /**
     * Stays null except on API levels from M up to but not including Q, where onViewCreated
     * registers it; export calls it with a safe call.
     */
    private var permissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Lazy, so the arguments are read only on first use, after createInstance has attached them;
     * the factory hands the type to StatusSavedViewModel.
     */
    override val viewModel by lazy {
        val type = arguments?.getInt("type") ?: 0

        ViewModelProvider(
            this,
            StatusSavedViewModelFactory(type)
        ).get(StatusSavedViewModel::class.java)
    }

    /**
     * Scoped to requireActivity, so all fragments in the same activity get one instance; it must
     * not be read before the fragment is attached.
     */
    override val shareViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatueSavedShareViewModel::class.java)
    }

    /**
     * Any result from the save screen, including a cancel, marks the shared model refreshed.
     */
    private val saveLauncher = registerForActivityResult(StartActivityForResult()) {
        // Status save activity result
        shareViewModel.markRefreshed()
    }

    private val detailLauncher =
        registerForActivityResult(StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Only an explicit "modified" extra of true triggers a refresh; null data or a
                // missing extra leaves the list as is.
                if (result.data?.getBooleanExtra("modified", false) == true) {
                    shareViewModel.markRefreshed()
                }
                //update select count
                result.data?.let { data ->
                    val selectedCount = data.getIntExtra("selectedCount", 0)
                    // A missing "selectedCount" becomes 0, and the whole range is notified so
                    // every bound item redraws its check state.
                    adapter.updateSelectedCount(selectedCount)
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount())
                }
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_status_list_saved, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Runtime write permission is requested only on M through P; from Q onward export goes
            // ahead without it.
            permissionLauncher =
                registerForActivityResult(RequestPermission()) { isGranted: Boolean ->
                    if (!isGranted) {
                        // When the request is denied and no rationale should be shown, the bottom
                        // dialog explains the permission; a denial that still allows a rationale
                        // shows nothing.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            StorePermissionBottomDialog().show(
                                requireActivity().supportFragmentManager,
                                null
                            )
                        }
                    }
                }
        }
    }

    override fun setupRecyclerView(view: View) {
        super.setupRecyclerView(view)
        adapter.setOnEmptyActionClick{
            // A null status directory means no folder access has been granted yet, so the SAF
            // dialog opens instead of the save screen.
            if(StatusRepository.getStatusDirectory(requireContext()) == null){
                SAFPermissionBottomDialog().show(requireActivity().supportFragmentManager, null)
            }else{
                // 保存状态
                val intent = Intent(context, StatusSaveActivity::class.java)
                intent.putExtra("modified", true)
                saveLauncher.launch(intent)
            }
        }

        //点击状态图片打开大图预览
        adapter.setOnItemClick{ index->
            //保存状态的大图预览
            val intent = Intent(context, StatusSavedDetailActivity::class.java)
            intent.putExtra("mediaType", viewModel.type)
            // Item click and item check both send statusType 2 and go through detailLauncher, so
            // changes made in either screen return through the same result handler.
            intent.putExtra("statusType", 2)
            intent.putExtra("index", index)
            detailLauncher.launch(intent)
        }

        //点击状态图片打开选择界面
        adapter.setOnItemCheck{index->
            // 保存状态的选择界面
            val intent = Intent(context, StatusSelectSavedDetActivity::class.java)
            intent.putExtra("mediaType", viewModel.type)
            intent.putExtra("statusType", 2)
            intent.putExtra("index", index)
            detailLauncher.launch(intent)
        }

        //点击分享
        adapter.setOnShareClick{index->
            Analytics.logEventWithValue(context, "DownloadedShare_Click", "Cover")
            viewModel.share(activity, index)
        }

        adapter.setOnExportClick{index->
            Analytics.logEventWithValue(context, "DownloadedExport_Click", "Cover")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // With the permission missing, this click only starts the request; the export
                // itself runs on a later click once access is granted.
                if (requireContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissionLauncher?.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    //开始导出
                    viewModel.export(activity, index)
                }

            }else{
                //开始导出
                viewModel.export(activity, index)
            }
        }
    }

    override fun observeViewModels() {
        super.observeViewModels()

        // Each refresh signal sets RESULT_OK with "modified" on the activity, so whatever started
        // it learns of the change, and then this list reloads.
        shareViewModel.refreshed.observe(this, Observer {
            //setResult
            activity?.setResult(Activity.RESULT_OK, Intent().putExtra("modified", true))
            viewModel.refresh()
        })

        shareViewModel.selectedCount.observe(this, Observer { selectCount ->
            //Send analytics when selection mode is entered
            if (!isVisible) return@Observer
            // A count of 0 ends selection mode. A null or nonzero count logs a batch view labelled
            // by type: for example, type 2 logs "Video" and any type other than 0 to 2 logs
            // "Audio".
            if (selectCount != null && selectCount == 0) {
                adapter.setSelectionMode(0)
            } else {
                when(arguments?.getInt("type") ?: 0){
                    0 ->
                        Analytics.logEventWithValue(context, "DownloadedBatch_View", "All")
                    1 ->
                        Analytics.logEventWithValue(context, "DownloadedBatch_View", "Pic")
                    2 ->
                        Analytics.logEventWithValue(context, "DownloadedBatch_View", "Video")
                    else ->
                        Analytics.logEventWithValue(context, "DownloadedBatch_View", "Audio")
                }
            }
        })
    }
}
