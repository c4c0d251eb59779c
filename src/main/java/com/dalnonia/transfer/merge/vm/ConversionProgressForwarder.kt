/*
 * Forwards each progress percent straight into the view model's progress LiveData, which can be
 * posted from any thread.
 */
package com.dalnonia.transfer.merge.vm

import unnamed.ProgressListener

class ConversionProgressForwarder(private val vm: MergeConvertVM) : ProgressListener {
    override fun onProgress(percent: Float) {
        vm.progress.postValue(percent)
    }
}
