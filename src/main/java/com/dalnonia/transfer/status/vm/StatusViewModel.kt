/*
 * Keeps the status items for one category, given by modelId: it loads them from a status
 * directory, follows later changes, and copies one item by index once repository.runCopyCheck
 * invokes its callback. Several coroutines write items. Main-thread collectors set it directly,
 * while getUnsavedList posts from the IO dispatcher.
 */
package com.dalnonia.transfer.status.vm

import android.content.Context
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AdCacheRegistry
import unnamed.AdUnitIds
import unnamed.ContentUriItem
import unnamed.RewardedAdPresenter

class StatusViewModel(val modelId: Int)
    : AbstractStatusViewModel<ContentUriItem>() {

    val repository: RewardedAdPresenter = AdCacheRegistry.forAdUnit(AdUnitIds.adaptiveBanner)

    val downloadResult = MutableLiveData<Int>()

    private val statusRepository get() = placeholder

    override fun initialize(context: Context) {
        viewModelScope.launch {
            // If no directory is returned, nothing loads and watch is never started.
            val treeUri = statusRepository.getStatusDirectory(context) ?: return@launch
            "loadData: $modelId"
            statusRepository.listStatuses(context, treeUri, modelId).collect {
                items.value = it
            }
            // collect suspends until the listing flow completes, so watching begins only after
            // that.
            watch()
        }
    }

    override fun refresh() {
        items.value = statusRepository.getStatusesByType(modelId)
    }

    fun download(index: Int, activity: FragmentActivity?) {
        viewModelScope.launch {
            if (activity == null) return@launch
            repository.runCopyCheck(activity, viewModelScope, false) {
                viewModelScope.launch {
                    val ret = statusRepository.copyFile(modelId, index, activity)
                    downloadResult.value = ret
                    // A non-negative result counts as success, and downloadResult receives
                    // negative results too.
                    if (ret >= 0) {
                        Toast.makeText(activity, activity.getString(R.string.download_successful), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    fun getUnsavedList() {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed here because this runs off the main thread.
            items.postValue(statusRepository.getVisibleStatuses(modelId))
        }
    }

    fun watch() {
        viewModelScope.launch {
            statusRepository.watchStatuses(modelId).collect {
                items.value = it
            }
        }
    }
}
