/*
 * Requests a garbage collection every 15 seconds from a lowest-priority background scheduler, but
 * runs it only once the main thread's message queue goes idle. onCreate starts the schedule before
 * calling the subclass hook initialize. The flag idleGcPending is set on the scheduler thread when
 * an idle handler is queued and cleared on the main thread after gc runs; scheduleIdleGc skips
 * queueing while the flag is set.
 */
package com.dalnonia.base.component

import android.app.Application
import android.os.Build
import android.os.Looper
import android.os.Process
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

abstract class BaseApp : Application() {
    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            newThread(
                runnable
            )
        }
    private var idleGcPending = false
    override fun onCreate() {
        super.onCreate()
        // Fixed delay: the first run is 15000 ms after onCreate, and each later run starts 15000
        // ms after the previous one ends.
        executor.scheduleWithFixedDelay({ scheduleIdleGc(this) }, 15000, 15000,
            TimeUnit.MILLISECONDS
        )
        initialize()
    }

    abstract fun initialize()

    private class PriorityThread : Thread {
        constructor(runnable: Runnable?) : super(runnable)
        override fun run() {
            // Set inside run so that it applies to the new thread itself, because
            // Process.setThreadPriority(int) changes the calling thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST)
            super.run()
        }
    }

    companion object {
        private fun newThread(runnable: Runnable): Thread {
            // The scheduler thread runs at the lowest priority
            return PriorityThread(runnable)
        }

        private fun scheduleIdleGc(application: BaseApp) {
            if (application.idleGcPending) {
                // Don't call gc again unless idle queue ran.
                return
            }
            application.idleGcPending = true
            // Looper.getQueue is only available from API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Looper.getMainLooper().queue.addIdleHandler { performGc(application) }
            }
        }

        private fun performGc(application: BaseApp): Boolean {
            Runtime.getRuntime().gc()
            application.idleGcPending = false
            // Returning false removes the idle handler after it runs once, so each queued handler
            // triggers a single gc.
            return false
        }
    }
}
