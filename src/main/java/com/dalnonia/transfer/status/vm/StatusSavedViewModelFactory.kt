package com.dalnonia.transfer.status.vm

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class StatusSavedViewModelFactory(
    private val type: Int,
) : ViewModelProvider.Factory {

    /**
     * Ignores modelClass and always builds a StatusSavedViewModel for the tab type; the cast is
     * unchecked.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return StatusSavedViewModel(type) as T
    }
}
