// Stand-in for Play Core 1.x tasks (com.google.android.play.core.tasks), which no registry serves:
// the result of an asynchronous Play call. Listeners run on the main thread once the task is
// complete, as the library's do.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

abstract class Task<ResultT> {
    abstract val isSuccessful: Boolean
    abstract val result: ResultT

    abstract fun addOnCompleteListener(listener: OnCompleteListener<ResultT>): Task<ResultT>
}

fun interface OnCompleteListener<ResultT> {
    fun onComplete(task: Task<ResultT>)
}

/** A task completed with [value] (or failed with [error]); what the stand-ins hand back. */
internal class CompletedTask<ResultT>(private val value: ResultT?, private val error: Exception? = null) : Task<ResultT>() {
    private val mainHandler = Handler(Looper.getMainLooper())

    override val isSuccessful: Boolean get() = error == null

    @Suppress("UNCHECKED_CAST")
    override val result: ResultT
        get() {
            if (error != null) throw RuntimeException(error)
            return value as ResultT
        }

    override fun addOnCompleteListener(listener: OnCompleteListener<ResultT>): Task<ResultT> {
        mainHandler.post { listener.onComplete(this) }
        return this
    }
}
