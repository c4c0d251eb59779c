package com.dalnonia.transfer.subs.vm

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import unnamed.SubRepository

/**
 * Whether the user is subscribed, for the screens that hide ads and premium entries. Held in the
 * application's ViewModelStore, so every screen sees the same state.
 */
class SubscriptionStateViewModel : ViewModel() {
    val subscribedState = MutableLiveData(SubRepository.isSubscribed)

    /** Follows SubRepository's state from now on. */
    fun start() {
        viewModelScope.launch {
            SubRepository.vipState.collect { subscribedState.value = it }
        }
    }

    /** Asks the store again, for when the app comes back to the foreground. */
    fun refresh(context: Context) {
        viewModelScope.launch {
            SubRepository.isSubscribed = SubRepository.queryVip(context)
        }
    }
}
