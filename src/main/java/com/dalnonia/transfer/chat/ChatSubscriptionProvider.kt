/*
 * Supplies SubscriptionStateViewModel from the application object's view-model provider, as a
 * function object that can be passed directly to lazy.
 */
package com.dalnonia.transfer.chat

import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.subs.vm.SubscriptionStateViewModel

internal class ChatSubscriptionProvider : () -> SubscriptionStateViewModel {
    override fun invoke(): SubscriptionStateViewModel {
        // The !! throws if the application instance is null.
        return ICareFoneApp.getInstance()!!.createViewModelProvider()[SubscriptionStateViewModel::class.java]
    }

    companion object {
        val instance = ChatSubscriptionProvider()
    }
}
