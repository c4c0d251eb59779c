/*
 * Wraps MediaPlayerManager for a status detail screen and publishes two LiveData flags, playing
 * and completed, for the UI to observe. startControl toggles playback, and when the toggle returns
 * true it arms a two-second timer that then sets playingState to false. Arming a new timer cancels
 * any earlier one. setPlaying and cancelControl cancel the pending timer. play and stop mark
 * completedState true, and setDataSource runs the manager's call inside viewModelScope.
 */
package com.dalnonia.transfer.status.detail.vm

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.MediaPlayerManager

class StatusDetailPlayerViewModel : ViewModel() {
    private val player = MediaPlayerManager
    private val playingState: MutableLiveData<Boolean> = MutableLiveData<Boolean>()
    private val completedState: MutableLiveData<Boolean> = MutableLiveData<Boolean>()

    private var controlJob: Job? = null

    fun getMediaPlayer() = player.getMediaPlayer()

    /**
     * Renames the JVM getter because the property's default getter, getMediaPlayer(), would clash
     * with the function declared above.
     */
    @get:JvmName("mediaPlayerValue")
    val mediaPlayer get() = player.getMediaPlayer()

    fun getPlayingState() = playingState
    fun getCompletedState() = completedState

    /**
     * Returns togglePlayback's Boolean unchanged. Only a true result arms the timer, and a false
     * result leaves any pending timer running.
     */
    fun startControl() = player.togglePlayback().also {
        if (it) {
            controlJob?.cancel()
            controlJob = viewModelScope.launch {
                delay(2000)
                playingState.value = false
            }.also { job ->
                job.invokeOnCompletion {
                    // The completion handler runs on finish or cancel. The identity check stops an
                    // older cancelled job, completing after its replacement was assigned, from
                    // nulling the newer job.
                    if (controlJob === job) controlJob = null
                }
            }
        }
    }

    fun cancelControl() {
        controlJob?.cancel()
    }

    fun setPlaying(b: Boolean) {
        // Cancelling first stops a pending timer from later overwriting b with false.
        cancelControl()
        playingState.value = b
    }

    fun play() {
        player.play()
        completedState.value = true
    }

    fun pause() {
        player.pause2()
    }

    fun setDataSource(context: FragmentActivity, position: Int) {
        viewModelScope.launch {
            player.setDataSource(context, position)
        }
    }

    fun stop() {
        player.release()
        completedState.value = true
    }
}
