package com.dalnonia.transfer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user does and shows each screen it reaches: the texts on it are printed and
 * a picture is written to target/screens/. It is the host's start command, not a test:
 *
 *     mvn -B test -Dtest=AppRunner [-Drun.later=true] [-Drun.taps=id1,id2,...]
 *
 * run.later starts the app as on a later run (tutorial and policy already seen); run.taps names
 * the views to tap, in order, once the app has settled (a view id name, or the text a view shows).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {
    @Test
    fun run() {
        val later = System.getProperty("run.later") == "true"
        val taps = System.getProperty("run.taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (later) TestApp.markLaterRun()
        TestApp.startServers()
        val driver = AppDriver().start()
        driver.report()
        settle(driver)
        for (tap in taps) {
            println(">> tap $tap")
            driver.tap(tap)
            settle(driver)
        }
    }

    /** Waits until nothing new shows for a while, reporting each screen and closing ads. */
    private fun settle(driver: AppDriver) {
        var last = ""
        var quiet = 0
        while (quiet < 30) {
            driver.pass(100)
            val now = driver.describe() + driver.texts()
            if (now != last) {
                driver.report()
                last = now
                quiet = 0
            } else quiet++
            // A full-screen ad placeholder is closed as a user would.
            driver.findText("Close")?.let {
                println(">> close the ad")
                it.performClick()
                driver.idle()
            }
        }
    }
}
