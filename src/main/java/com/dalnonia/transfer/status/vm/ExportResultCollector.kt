/*
 * Takes integer codes from a batch-export flow and stores each one in exportStatus. It acts only
 * on negative codes: -1 resets the selected count to zero, -2 and -4 show the export-failed toast,
 * and -3 shows the success toast. start is the launch time in milliseconds, used to work out
 * elapsed time; for example, start 1000 and now 1250 give 250ms.
 */
package com.dalnonia.transfer.status.vm

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.dalnonia.transfer.R
import kotlinx.coroutines.flow.FlowCollector

class ExportResultCollector(private val model: StatueSavedShareViewModel, private val start: Long, private val activity: FragmentActivity): FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        model.exportStatus.value = value
        // Unlike the delete collector, no branch here sets refreshed, so observers of that flag
        // are not triggered by an export.
        if (value < 0) {
            when (value) {
                -1 -> {
                    // Timing message is built but not logged
                    "export: dump complete, time spend:${System.currentTimeMillis() - start}ms"
                    (model.updateSelectedCount(0))
                }

                -2 -> {
                    Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                }

                -3 -> {
                    // Timing message is built but not logged
                    "export: all file copy successfully, time spend:${System.currentTimeMillis() - start}ms"
                    Toast.makeText(activity, activity.getString(R.string.export_success), Toast.LENGTH_SHORT)
                        .show()
                }

                -4 -> {
                    Toast.makeText(activity, activity.getString(R.string.export_fail), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
