/*
 * Backs a screen of saved status files of one `type`: it loads the list and lets the user export
 * or share an item by index. Export and share use the same gate. A per-action flag in the
 * "status_feature" preferences records whether the free first use is spent. After that, premium
 * users go straight through, and everyone else goes through the premium dialog, whose callback
 * does the work. Preference and premium checks run on Dispatchers.IO, while the file call and
 * Toasts run on Dispatchers.Main.
 */
package com.dalnonia.transfer.status.vm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AdCacheRegistry
import unnamed.AdUnitIds
import unnamed.DownloadedItem
import unnamed.PremiumStatusRepository

/**
 * `type` is passed unchanged to every placeholder call, so one instance only ever works on one
 * kind of saved file.
 */
class StatusSavedViewModel(val type: Int) : AbstractStatusViewModel<DownloadedItem>() {

    /**
     * Fetched once per instance from the registry for the splash unit id; only the premium dialog
     * uses it.
     */
    val splashPresenter = AdCacheRegistry.forAdUnit(AdUnitIds.splash)

    override fun initialize(context: Context) {
        // Runs in viewModelScope, so loading stops if the ViewModel is cleared; the list is
        // assigned before trackDownloadedView is called.
        viewModelScope.launch {
            items.value = placeholder.getSavedFileList(context, type)

            placeholder.trackDownloadedView(context, type)
        }
    }

    override fun refresh() {
        // Unlike initialize, this assigns the list directly without a coroutine or a Context.
        items.value = placeholder.getDownloadedByType(type)
    }

    /**
     * `index` goes straight to exportFile with no bounds check here.
     */
    fun export(activity: FragmentActivity?, index: Int) {
        viewModelScope.launch {
            if (activity == null) return@launch

            // On API 23 through 28 the storage write permission must be granted at runtime. If it
            // is missing, request code 100 is sent and this export is dropped, so the user has to
            // tap export again after granting.
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29) {
                val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    activity.requestPermissions(arrayOf(permission), 100)
                    return@launch
                }
            }

            withContext(Dispatchers.IO) {
                val featurePrefs = activity.getSharedPreferences("status_feature", Context.MODE_PRIVATE)
                // The first export is free; later ones need premium or the dialog
                if (featurePrefs.getBoolean("status_export", false)) {
                    withContext(Dispatchers.IO) {
                        // Checked inside the IO context, off the main thread.
                        val isPremium = PremiumStatusRepository.instance().isPremium(activity)
                        if (isPremium) {
                            withContext(Dispatchers.Main) {
                                // exportFile and the Toast run on Main; a result of 0 or more
                                // shows success, and a negative one, say -1, shows failure.
                                val result = placeholder.exportFile(type, activity, index)
                                "export: $result"
                                if (result >= 0) {
                                    Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                                }
                            }

                        } else withContext(Dispatchers.Main) {
                            // The export happens only if the dialog invokes this callback; it
                            // launches a fresh coroutine in viewModelScope because the callback is
                            // a plain lambda.
                            splashPresenter.showDownloadedPremiumDialog(activity) {
                                viewModelScope.launch {
                                    "doSomethingByVisitAdMob: $this"
                                    val result = placeholder.exportFile(type, activity, index)
                                    "export: $result"
                                    if (result >= 0) {
                                        Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // The flag is saved before exporting, so a first export that fails still uses
                    // up the free try; apply() writes in the background.
                    featurePrefs.edit().putBoolean("status_export", true).apply()
                    withContext(Dispatchers.Main) {
                        val result = placeholder.exportFile(type, activity, index)
                        "export: $result"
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

    /**
     * Same gate as export, with its own "status_share" flag but no storage-permission step.
     */
    fun share(activity: FragmentActivity?, index: Int) {
        viewModelScope.launch {
            if (activity == null) return@launch
            withContext(Dispatchers.IO) {
                val sp = activity.getSharedPreferences("status_feature", Context.MODE_PRIVATE)
                // The first share is free; later ones need premium or the dialog
                if (sp.getBoolean("status_share", false)) {
                    withContext(Dispatchers.IO) {
                        val isPremium = PremiumStatusRepository.instance().isPremium(activity)
                        if (isPremium) {
                            withContext(Dispatchers.Main) {
                                val result = placeholder.shareFile(type, activity, index)
                                // Success shows nothing; only a negative result shows a Toast.
                                if (result < 0) {
                                    Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                                }
                            }

                        } else withContext(Dispatchers.Main) {
                            // As with export, sharing for non-premium users depends entirely on
                            // the dialog calling back.
                            splashPresenter.showDownloadedPremiumDialog(activity) {
                                viewModelScope.launch {
                                    "doSomethingByVisitAdMob: $this"
                                    val result = placeholder.shareFile(type, activity, index)
                                    if (result < 0) {
                                        Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Marks the free share as used before shareFile runs, whatever its result.
                    sp.edit().putBoolean("status_share", true).apply()
                    withContext(Dispatchers.Main) {
                        val result = placeholder.shareFile(type, activity, index)
                        if (result < 0) {
                            Toast.makeText(activity, activity.getString(R.string.share_fail), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}
