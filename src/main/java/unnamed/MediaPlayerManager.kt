/*
 * Holds one shared MediaPlayer, created lazily by getMediaPlayer and discarded by release, so the
 * next call creates a new one. pause2, play and stop act only when a player exists and first check
 * isPlaying. setDataSource waits for the detail fragment at a given pager position and asks it to
 * start video or prepare audio.
 */
package unnamed

import android.media.MediaPlayer
import androidx.fragment.app.FragmentActivity
import com.dalnonia.transfer.status.detail.fragment.StatusDetailAudioFragment
import com.dalnonia.transfer.status.detail.fragment.StatusDetailVideoFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object MediaPlayerManager {
    private var mediaPlayer: MediaPlayer? = null

    fun getMediaPlayer(): MediaPlayer {
        if (mediaPlayer == null) {
            this.mediaPlayer = MediaPlayer()
        }
        return mediaPlayer!!
    }

    fun pause2() {
        if (mediaPlayer != null && ( mediaPlayer!!.isPlaying)){
            mediaPlayer?.pause()
        }
    }


    fun play() {
        if (mediaPlayer != null && !(mediaPlayer!!.isPlaying)) {
            mediaPlayer?.start()
        }
    }

    fun stop() {
        if (mediaPlayer != null && (mediaPlayer!!.isPlaying)) {
            mediaPlayer?.stop()
        }
    }

    fun release() {
        // stop can throw IllegalStateException in some player states; ignoring it lets release and
        // the reset to null still run.
        try {
            mediaPlayer?.stop()
        } catch (e: IllegalStateException) {
        }
        mediaPlayer?.release()
        mediaPlayer = null
    }
    suspend fun setDataSource(fragmentManager: FragmentActivity, pos: Int) {
        withContext(Dispatchers.IO) {
            var fragment = fragmentManager.supportFragmentManager.findFragmentByTag("f" + pos)
            var retries = 0

            // The tag is "f" followed by the position. The lookup is retried up to five more
            // times, 200 ms apart, waiting about one second at most.
            while (fragment == null && retries < 5) {
                fragment = fragmentManager.supportFragmentManager.findFragmentByTag("f" + pos)
                retries++
                delay(200)
            }

            if (fragment is StatusDetailVideoFragment) {
                retries = 0
                // startPlayback is retried while it returns false, at most five more times;
                // prepareAudio below follows the same rule.
                while (!fragment.startPlayback() && retries < 5) {
                    retries++
                    delay(200)
                }
            } else if (fragment is StatusDetailAudioFragment) {
                retries = 0
                while (!fragment.prepareAudio() && retries < 5) {
                    retries++
                    delay(200)
                }
            }
        }
    }
    fun togglePlayback(): Boolean {
        return if (getMediaPlayer().isPlaying) {
            getMediaPlayer().pause()
            false
        } else {
            getMediaPlayer().also {
                // Looping is switched on every time playback resumes through this toggle.
                mediaPlayer!!.isLooping = true
                it.start()
            }
            true
        }
    }
}
