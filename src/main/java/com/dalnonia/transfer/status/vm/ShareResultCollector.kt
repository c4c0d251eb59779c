/*
 * Takes integer codes from a batch-share flow and stores each one in shareStatus. Of the negative
 * codes, -1 resets the selected count to zero, -2 and -4 show the share-failed toast, and -3 only
 * updates the status.
 */
package com.dalnonia.transfer.status.vm

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dalnonia.transfer.R
import kotlinx.coroutines.flow.FlowCollector

class ShareResultCollector(private val model: StatueSavedShareViewModel, private val activity: FragmentActivity): FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.shareStatus.value = value
        if (value < 0) {
            when (value) {
                -1 -> {
                    model.updateSelectedCount(0)
                }

                -2 -> Toast.makeText(activity,
                    activity.getString(R.string.share_fail), Toast.LENGTH_SHORT
                ).show()

                -3 -> {}
                -4 -> Toast.makeText(activity,

                    activity.getString(R.string.share_fail), Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
