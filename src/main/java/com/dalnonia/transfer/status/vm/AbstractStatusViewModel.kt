/*
 * A base view model that publishes a list of MediaItem subtypes as LiveData, which subclasses fill
 * through initialize and refresh.
 */
package com.dalnonia.transfer.status.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import unnamed.MediaItem
import unnamed.StatusRepository

abstract class AbstractStatusViewModel<E : MediaItem> : ViewModel() {

    val placeholder = StatusRepository

    internal val items = MutableLiveData<List<E>>()


    abstract fun initialize(context: Context)

    abstract fun refresh()
}
