/*
 * A base view model for a status sharing screen that holds selection, progress and enabled state
 * as LiveData, and it calls the subclass's release when cleared.
 */
package com.dalnonia.transfer.status.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import unnamed.StatusRepository

abstract class AbstractStatusShareViewModel : ViewModel() {

    internal val placeholder = StatusRepository

    val progress = MutableLiveData<Int>()

    val enabled = MutableLiveData<Boolean>()

    private var cancelled: Boolean = false

    val selectedCount = MutableLiveData<Int>()

    val allChecked = MutableLiveData<Boolean>()

    var isHasSelection = false
        private set

    internal fun updateSelectedCount(count: Int) {
        selectedCount.value = count
        if (count == 0) {
            // selection empty
            cancelled = false
            isHasSelection = false
        } else {
            isHasSelection = true
        }
    }

    internal fun updateProgress(progressValue: Int) {
        // A negative progress value marks the operation as cancelled, so updateEnabled publishes
        // false until updateSelectedCount(0) resets the flag.
        cancelled = progressValue < 0

        progress.value = progressValue
    }

    internal fun updateEnabled() {
        enabled.value = !cancelled
    }

    abstract fun initialize(context: Context)

    abstract fun release()


    override fun onCleared() {
        super.onCleared()

        release()
    }

}
