/*
 * A view model that lists status files, tracks access to a status directory, and copies the
 * selected statuses in a batch. initialize refreshes the list. checkPermission looks up the
 * directory and sets needPermission when there is none. loadWithPermission saves the picked tree
 * URI, takes persistable access to it and clears that flag. download logs how many statuses are
 * selected, then runs copyFileBatch inside downloader.runCopyCheck and publishes each emitted
 * value to progress2. All work runs in viewModelScope, so it is cancelled when the view model is
 * cleared.
 */
package com.dalnonia.transfer.status.vm

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.R
import kotlinx.coroutines.launch
import unnamed.AdCacheRegistry
import unnamed.AdUnitIds
import unnamed.Analytics

class StatusShareViewModel : AbstractStatusShareViewModel() {
    val needPermission = MutableLiveData<Boolean>()
    val downloader =
        AdCacheRegistry.forAdUnit(AdUnitIds.instance.adaptiveBanner)
    val selectedCount2 = MutableLiveData<Int>()
    val progress2 = MutableLiveData<Int>()

    override fun release() {
        placeholder.deselectAllStatuses()
    }

    override fun initialize(context: Context) {
        viewModelScope.launch {
            val exist = placeholder.refreshList(context)
            // allChecked becomes true only when the refresh reports entries and nothing is
            // selected; for example, exist true with a selection present gives false.
            allChecked.value = exist && !isHasSelection
        }
    }

    fun checkPermission(activity: FragmentActivity) {
        viewModelScope.launch {
            val tree = placeholder.getStatusDirectory(activity)
            if (tree == null) {
                needPermission.value = true
            } else {
                onPermissionGranted(activity)
            }
        }
    }

    fun download(context: FragmentActivity, type: Int) {
        // Counts the selected statuses of the given type before copying starts; with three of five
        // selected, the logged value is "3".
        var count = 0
        placeholder.getStatusesByType(type).filter {
            it.isSelected
        }.forEach { _ -> count++ }
        Analytics.logEventWithValue(
            context,
            "StatusBatchDownload_Click",
            count.toString()
        )
        viewModelScope.launch {
            downloader.runCopyCheck(context, viewModelScope, true) {
                placeholder.copyFileBatch(context, type).collect {
                    // Every emitted value, including the negative codes, reaches progress2 before
                    // the code is handled.
                    progress2.value = it
                    // negative values are final status codes of the copy
                    if (it < 0) {
                        // -1 resets the selected count to zero, -2 and -4 show the failure toast,
                        // and -3 shows the success toast; any other negative value only reaches
                        // progress2.
                        when (it) {
                            -1 -> updateSelectedCount(0)
                            -2 -> Toast.makeText(
                                context,
                                context.getString(R.string.download_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                            -3 -> Toast.makeText(
                                context,
                                context.getString(R.string.download_successful),
                                Toast.LENGTH_SHORT
                            ).show()
                            -4 -> Toast.makeText(
                                context,
                                context.getString(R.string.download_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }

    fun setSelectedCount(value : Int){
        selectedCount2.value = value
    }

    fun onPermissionGranted(activity: FragmentActivity) {
    }

    fun loadWithPermission(context: Context, uriTree: Uri) {
        viewModelScope.launch {
            context.getSharedPreferences("DirPermission", Context.MODE_PRIVATE)
                .edit().putString("uriTree", uriTree.toString()).apply()
            // Persistable access keeps read and write rights to the tree after a restart; this
            // call throws SecurityException if the picker did not grant these flags.
            context.contentResolver.takePersistableUriPermission(
                uriTree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // Cleared only after the URI is stored and access is taken.
            needPermission.value = false
        }
    }
}
