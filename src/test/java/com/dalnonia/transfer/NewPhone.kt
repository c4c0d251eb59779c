package com.dalnonia.transfer

import com.bumptech.glide.Glide
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Every test runs on a new phone: before Robolectric creates the Application, the store forgets
 * what an earlier test bought, so the app's start-up check cannot see it, and Glide and the view
 * models' factory forget the Application of an earlier test. Registered in META-INF/services for
 * Robolectric.
 */
class NewPhone : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        TestApp.resetStore()
        Glide.tearDown()
        TestApp.resetViewModels()
    }
}
