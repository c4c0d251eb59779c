/*
 * Runs the detail screen's actions on one item from a list chosen by type and itemId: deleting,
 * copying, exporting and sharing the item at a given position. Each action is launched in
 * viewModelScope, calls StatusRepository with itemId and the position, and treats a negative
 * result as failure and zero or above as success. Delete, download and export post that result to
 * their LiveData and show a short toast. Export and share run directly the first time, as tracked
 * by flags in the "status_feature" preferences; after that they need a premium check or the
 * exporter's dialog callback. getItems picks the repository list from type and is re-queried on
 * every access.
 */
package com.dalnonia.transfer.status.detail.vm

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdCacheRegistry
import unnamed.AdUnitIds
import unnamed.MediaItem
import unnamed.PremiumStatusRepository
import unnamed.StatusRepository

/**
 * type picks the list that getItems returns (1, 2 or 3; any other value falls back to the same
 * list as 2), and itemId is passed to every repository call.
 */
class StatusDetailShareViewModel(val type: Int, val itemId: Int) : ViewModel() {
    private val repository = StatusRepository.instance
    /**
     * Both helpers come from AdCacheRegistry keyed by different unit ids; downloader only wraps
     * download, while exporter only supplies the dialog used by export and share.
     */
    private val downloader = AdCacheRegistry.forAdUnit(AdUnitIds.instance.adaptiveBanner)
    private val exporter = AdCacheRegistry.forAdUnit(AdUnitIds.instance.splash)

    /**
     * Each LiveData holds the raw Int from the last repository call, so observers must read
     * negative values as failure; values are set with .value, which must run on the main thread.
     */
    val deleteResult = MutableLiveData<Int>()
    val downloadResult = MutableLiveData<Int>()
    val exportResult = MutableLiveData<Int>()

    /**
     * JvmName is required because the property getter would otherwise compile to getItems(),
     * clashing with the getItems method below.
     */
    @get:JvmName("itemsList")
    val items: ArrayList<out MediaItem> get() = getItems()

    /**
     * The result is posted whether or not it failed, but a toast appears only on failure (result
     * below zero).
     */
    fun delete(context: Context, position: Int) {
        viewModelScope.launch {
            val result: Int = repository.deleteFile(itemId, position)
            deleteResult.value = (result)
            if (result < 0) Toast.makeText(
                context,
                context.getString(R.string.deletion_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * With a null activity nothing runs and no result is posted. The copy sits inside the lambda
     * passed to runCopyCheck, so whether it runs at all is decided by that call.
     */
    fun download(activity: FragmentActivity?, position: Int) {
        viewModelScope.launch {
            if (activity == null) return@launch
            downloader.runCopyCheck(activity, viewModelScope, false)  {
                val result = repository.copyFile(itemId, position, activity)
                downloadResult.value = (result)
                if (result >= 0) {
                    Toast.makeText(activity, activity.getString(R.string.download_successful), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(activity, activity.getString(R.string.download_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    fun export(activity: FragmentActivity?, position: Int) {
        viewModelScope.launch {
            if (activity == null) return@launch
            // Only API 23 to 28 need the runtime write permission here: below 23 it is granted at
            // install, and from 29 this check is skipped. When it is missing, permission is
            // requested with code 100 and this call exports nothing.
            if (Build.VERSION.SDK_INT < 29 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),100)
            } else {
                withContext(Dispatchers.IO) {
                    // The preferences are read on Dispatchers.IO. On the first export the flag is
                    // absent, so it reads false, is set to true with apply, and the export
                    // proceeds unconditionally; the next export goes to the premium check instead.
                    val sp = activity.getSharedPreferences("status_feature", Context.MODE_PRIVATE)
                    if (!sp.getBoolean("status_export", false)) {
                        sp.edit().putBoolean("status_export", true).apply()
                        // Switches back to Main because setting exportResult.value and showing a
                        // Toast both need the main thread.
                        withContext(Dispatchers.Main) {
                            val result = repository.exportFile(itemId, activity, position)
                            StringBuilder().append("export: ").append(result)
                            exportResult.value = (result)
                            if (result >= 0) {
                                Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                            }
                        }
                    } else {
                        withContext(Dispatchers.IO) {
                            // The premium lookup runs on IO; its result decides between exporting
                            // at once and showing the dialog.
                            val isPremium = PremiumStatusRepository.getInstance().isPremium(activity)
                            if (isPremium) {
                                withContext(Dispatchers.Main) {
                                    val result = repository.exportFile(itemId, activity, position)
                                    StringBuilder().append("export: ").append(result)

                                    exportResult.value = (result)
                                    if (result >= 0) {
                                        Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else withContext(Dispatchers.Main) {
                                // For non-premium users the export happens only if the dialog
                                // invokes its callback. The callback launches a new coroutine in
                                // viewModelScope, so the export runs on the main thread and is
                                // dropped if the ViewModel is cleared first.
                                exporter.showDownloadedPremiumDialog(activity) {
                                    viewModelScope.launch l@{
                                        StringBuilder().append("doSomethingByVisitAdMob: ").append(this@l)

                                        val result = repository.exportFile(itemId, activity, position)
                                        StringBuilder().append("export: ").append(result)

                                        exportResult.value = (result)
                                        if (result >= 0) {
                                            Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                                        } else {
                                            Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Share follows export's gating with its own "status_share" flag, but it has no permission
     * check, posts no LiveData, and shows a toast only on failure.
     */
    fun share(activity: FragmentActivity?, position: Int) {
        viewModelScope.launch {
            if (activity == null) return@launch
            withContext(Dispatchers.IO) {
                val sp = activity.getSharedPreferences("status_feature", Context.MODE_PRIVATE)
                if (!sp.getBoolean("status_share", false)) {
                    sp.edit().putBoolean("status_share", true).apply()
                    withContext(Dispatchers.Main) {
                        val result = repository.shareFile(itemId, activity, position)
                        if (result < 0) {
                            Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    withContext(Dispatchers.IO) {
                        val isPremium = PremiumStatusRepository.getInstance().isPremium(activity)
                        if (isPremium) {
                            withContext(Dispatchers.Main) {
                                val result = repository.shareFile(itemId, activity, position)
                                if (result < 0) {
                                    Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                                }
                            }
                        } else withContext(Dispatchers.Main) {
                            exporter.showDownloadedPremiumDialog(activity) {
                                viewModelScope.launch l@{
                                    StringBuilder().append("doSomethingByVisitAdMob: ").append(this@l)

                                    val result = repository.shareFile(itemId, activity, position)
                                    if (result < 0) {
                                        Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unknown types fall through to the downloaded list; for example, type 0 or 4 returns the same
     * list as type 2.
     */
    fun getItems(): ArrayList<out MediaItem> {
        when (type) {
            1 -> return repository.getStatusesByType(itemId)
            2 -> return repository.getDownloadedByType(itemId)
            3 -> return repository.getVisibleStatuses(itemId)
            else -> return repository.getDownloadedByType(itemId)
        }
    }

    /**
     * Fetches the list again on each call and counts the items whose isSelected is true; an empty
     * list gives 0.
     */
    fun countSelected(): Int {
        var bothSelected = 0
        getItems().forEach { item ->
            if (item.isSelected) bothSelected++
        }
        return bothSelected
    }
}
