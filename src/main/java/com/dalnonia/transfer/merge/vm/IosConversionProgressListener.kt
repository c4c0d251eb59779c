/*
 * Maps the native converter's offset and total onto the 10 to 50 progress band; for example,
 * offset 30 of total 60 posts 10 + 20 = 30.
 */
package com.dalnonia.transfer.merge.vm

import com.dalnonia.icarefone.common.jni.ConvertDB

class IosConversionProgressListener(private val vm: MergeConvertVM): ConvertDB.OnProgressListener {
    override fun OnProgressChange(offset: Double, total: Double) {
        val convertProgress = (offset / total * 40f)
        vm.progress.postValue(10 + convertProgress.toFloat())
    }
}
