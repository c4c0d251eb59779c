/*
 * Builds StatusDetailShareViewModel from the given status id and share mode, whatever class is
 * requested.
 */
package com.dalnonia.transfer.status.detail.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StatusDetailShareViewModelFactory(
    private val statusId: Int,
    private val shareMode: Int,
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The unchecked cast holds only when the caller requests StatusDetailShareViewModel.
        return StatusDetailShareViewModel(
            statusId,
            shareMode,
        ) as T
    }
}
