/*
 * Takes integer codes from a batch-delete flow and stores each one in deleteStatus. It acts only
 * on negative codes: -1 resets the selected count to zero, -2 shows the deletion-failed toast, -3
 * shows the success toast, and -4 shows the failure toast. Both -3 and -4 also set refreshed to
 * true.
 */
package com.dalnonia.transfer.status.vm

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dalnonia.transfer.R
import kotlinx.coroutines.flow.FlowCollector

class DeleteResultCollector(private val model: StatueSavedShareViewModel, private val activity: FragmentActivity): FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // The status is written before the branch, so observers see every code, including
        // non-negative ones and unlisted negatives that trigger nothing else.
        model.deleteStatus.value = value
        if (value < 0) {
            when (value) {
                -1 -> {
                    model.updateSelectedCount(0)
                }

                -2 -> {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.deletion_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                -3 -> {
                    model.refreshed.value = true
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.deletion_successful),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                -4 -> {
                    model.refreshed.value = true
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.deletion_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
