/*
 * Runs batch share, export and delete over the saved-files repository and reports results through
 * LiveData fields. Share and export first check premium status inside viewModelScope; users
 * without premium get a bottom dialog instead, and tapping it sets premiumClicked. Each action
 * collects a repository flow of integer codes into its matching collector, which writes the status
 * LiveData and shows toasts. position is forwarded unchanged to every repository call and to the
 * selection count.
 */
package com.dalnonia.transfer.status.vm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.status.dialog.PremiumBottomDialog
import kotlinx.coroutines.launch
import unnamed.Analytics
import unnamed.PremiumStatusRepository

class StatueSavedShareViewModel:AbstractStatusShareViewModel() {

    val refreshed: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>()
    val deleteStatus: MutableLiveData<Int> = MutableLiveData<Int>()
    val premiumClicked: MutableLiveData<Boolean?> = MutableLiveData<Boolean?>()
    val shareStatus: MutableLiveData<Int?> = MutableLiveData<Int?>()
    val exportStatus: MutableLiveData<Int> = MutableLiveData<Int>()

    private val repository get() = placeholder

    fun shareItems(activity: FragmentActivity, position: Int) {
        viewModelScope.launch {
            repository.shareBatch(activity, position).collect(
                ShareResultCollector(this@StatueSavedShareViewModel,activity)
            )
        }
    }

    /**
     * Asks the repository to clear the selection on all downloaded items.
     */
    override fun release() {
        repository.deselectAllDownloaded()
    }

    override fun initialize(context: Context) {
        viewModelScope.launch {
            val hasFiles = repository.refreshSavedFileList(context)
            // allChecked becomes true only when the refresh reports files and isHasSelection is
            // false; for example, files present with an existing selection gives false.
            allChecked.value = if (!hasFiles || isHasSelection) false else true
        }
    }
    

    fun checkExport(activity: FragmentActivity, position: Int) {
        Analytics.logEventWithValue(activity, "DownloadedBatchExport_Click", countSelected(position))
        // The storage permission is requested only on API 23 through 28. If it is missing, the
        // request goes to the activity under code 100 and this call returns without exporting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    100
                )
                return
            }
        }
        // The click event above is logged before the premium check and regardless of its result.
        viewModelScope.launch {
            if (PremiumStatusRepository.getInstance().isPremium(activity)) {
                export(activity,position)
            } else {
                Analytics.logEventWithValue(
                    activity,
                    "DownloadedBatchPremiumDialogue_View",
                    "Export"
                )
                showPremiumDialog(
                    activity,
                    "Export"
                )
            }
        }
    }

    fun checkShare(activity: FragmentActivity, position: Int) {
        Analytics.logEventWithValue(activity, "DownloadedBatchShare_Click", countSelected(position))
        viewModelScope.launch {
            if (PremiumStatusRepository.getInstance().isPremium(activity)) {
                // shareItems launches its own coroutine, so this one finishes right after starting
                // it.
                shareItems(activity,position)
            } else {
                Analytics.logEventWithValue(
                    activity,
                    "DownloadedBatchPremiumDialogue_View",
                    "Share"
                )
                showPremiumDialog(
                    activity,
                    "Share"
                )
            }
        }
    }


    fun delete(activity: FragmentActivity, position: Int) {
        Analytics.logEventWithValue(activity, "DownloadedBatchConfirmDelete_Click", countSelected(position))
        // Delete runs with no premium or permission check; every code from the flow goes to
        // DeleteResultCollector.
        viewModelScope.launch {
            repository.deleteFileBatch(position).collect(
                DeleteResultCollector(this@StatueSavedShareViewModel,activity)
            )
        }
    }

    fun markRefreshed() {
        refreshed.value = true
    }

    private fun showPremiumDialog(activity: FragmentActivity,source: String) {
        val dialog = PremiumBottomDialog()
        
        // The tap is logged with source, either Export or Share. True is posted to premiumClicked
        // for observers, and then the dialog closes.
        dialog.setClickListener {
                Analytics.logEventWithValue(activity, "DownloadedBachPremiumDialogue_Click", source)
                premiumClicked.postValue(true)
                dialog.dismiss()
        }

        dialog.show(activity.supportFragmentManager, null)
    }

    fun export(activity: FragmentActivity,position: Int) {
        viewModelScope.launch {
            // The time is taken before collection starts, so the collector measures elapsed time
            // from launch.
            val start = System.currentTimeMillis()
            repository.exportBatch(activity,position).collect(
                ExportResultCollector(this@StatueSavedShareViewModel,start,activity)
            )
        }
    }

    /**
     * Counts the items with isSelected set in the list for position and returns the count as a
     * string for analytics; three selected items out of ten gives "3", and an empty list gives
     * "0".
     */
    fun countSelected(position: Int): String {
        var count = 0
        repository.getDownloadedByType(position).forEach {
            if (it.isSelected) count++
        }
        return count.toString()

    }
}
