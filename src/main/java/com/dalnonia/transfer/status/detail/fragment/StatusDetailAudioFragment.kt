/*
 * Plays the audio item at the position stored in the arguments. The item comes from the
 * activity-scoped share view model's item list, and playback uses the MediaPlayer in the
 * activity-scoped player view model. onViewCreated binds the views, fills in the title and
 * duration, observes the completed state, and starts a loop that moves the seek bar every 500 ms.
 * The owner must call prepareAudio to reset the shared player and load this item. Until that
 * prepare finishes, prepared stays false, so control clicks and progress updates are skipped.
 * While the user drags, seeking blocks the loop, and the new position is applied when the drag
 * ends.
 */
package com.dalnonia.transfer.status.detail.fragment

import android.media.MediaPlayer
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.vm.StatusDetailPlayerViewModel
import com.dalnonia.transfer.status.detail.vm.StatusDetailShareViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.ClickListenerHolder
import unnamed.ContentUriItem
import unnamed.FormatUtils
import unnamed.MediaItem
import unnamed.SaveStatusMedia

class StatusDetailAudioFragment : Fragment(), ClickListenerHolder {

    /**
     * Scoped to the activity, so every fragment of that activity gets the same instance; lazy
     * because requireActivity only works once the fragment is attached.
     */
    private val shareViewModel: StatusDetailShareViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatusDetailShareViewModel::class.java)
    }
    private val playerViewModel: StatusDetailPlayerViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatusDetailPlayerViewModel::class.java)
    }
    private lateinit var titleView: TextView
    private lateinit var controlButton: ImageView
    private lateinit var seekBar: SeekBar
    private lateinit var elapsedTime: TextView
    private lateinit var totalTime: TextView
    /**
     * True while the user drags the thumb, so the timer does not overwrite the position being
     * chosen.
     */
    private var seeking = false
    private var prepared = false // When playing this fragment, whether playing data source already prepared or not


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupPlayer(view)
        observePlayState()
        startProgressTimer()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_status_detail_audio, container, false)
    }

    private fun setupPlayer(view: View) {
        titleView.text = currentItem.name

        // Seek bar units are the player's milliseconds, because the timer writes currentPosition
        // and seekTo reads progress. A null duration leaves the total text empty and the bar's max
        // at its default.
        totalTime.text = currentItem.duration?.toLong()?.let { FormatUtils.formatDuration(it) }
        currentItem.duration?.toLong()?.toInt()?.let { seekBar.max = it }
        controlButton.setOnClickListener(this::onControlClick)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // This fires for both user drags and timer updates, so the elapsed label follows
                // either one.
                elapsedTime.text = FormatUtils.formatElapsed(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) { // when stop seeking, we need manually set seek to mediaPlayer.
                seeking = false
                // The seek happens only on release, not on every intermediate progress change.
                playerViewModel.mediaPlayer.seekTo(seekBar.progress)
            }
        })

    }


    private fun bindViews(view: View) {
        titleView = view.findViewById(R.id.status_audio_title)
        controlButton = view.findViewById(R.id.audio_control_button)
        seekBar = view.findViewById(R.id.seekbar)
        elapsedTime = view.findViewById(R.id.elapsed_time)
        totalTime = view.findViewById(R.id.total_time)
    }


    private fun observePlayState() {
        // A true value shows the audio_play image and false shows audio_suspend.
        playerViewModel.getCompletedState().observe(this, Observer { playing ->
            if (playing) {
                controlButton.setImageResource(R.mipmap.audio_play)
            } else {
                controlButton.setImageResource(R.mipmap.audio_suspend)
            }
        })
    }

    private fun onControlClick(view: View) {
        if (prepared) { // clicks are ignored until the data source is prepared
            // startControl returns whether the player is now playing; while it plays, the button
            // shows the suspend image.
            val play = playerViewModel.startControl()
            if (play) {
                controlButton.setImageResource(R.mipmap.audio_suspend)
            } else {
                controlButton.setImageResource(R.mipmap.audio_play)
            }
        }
    }

    /**
     * Registered as the player's prepared listener in prepareAudio; this is what unblocks clicks
     * and the progress timer.
     */
    private fun onPrepared(player: MediaPlayer) {
        prepared = true
    }

    override fun setClickListener(function: ((view: View) -> Unit)?) {

    }

    private val currentItem: MediaItem // item at this fragment's position
        get() {
            // A missing position argument falls back to index 0; an index outside items throws.
            val index = arguments?.getInt(POSITION_KEY) ?: 0
            return shareViewModel.items[index]
        }

    fun prepareAudio(): Boolean {
        try {
            Log.d("StatusDetailAudioFragment", "setDataSource: audio, ${playerViewModel.mediaPlayer.isPlaying}")
            currentItem.let { media ->
                playerViewModel.mediaPlayer.setSurface(null)
                prepared = false
                // MediaPlayer only accepts a new data source in the idle state, which reset
                // returns it to.
                playerViewModel.mediaPlayer.reset()
                // Media of any other type gets no data source, so the following prepareAsync
                // throws and the method returns false.
                if (media is ContentUriItem) {
                    Log.d("StatusDetailAudioFragment", "setDataSource: ${media.uri}")
                    playerViewModel.mediaPlayer.setDataSource(requireContext(), media.uri)
                } else if (media is SaveStatusMedia) {
                    Log.d("StatusDetailAudioFragment", "setDataSource: ${media.directory}/${media.name}")
                    playerViewModel.mediaPlayer.setDataSource("${media.directory}/${media.name}")
                }
                playerViewModel.mediaPlayer.prepareAsync()
                playerViewModel.mediaPlayer.setOnPreparedListener(this::onPrepared)
            }
            // True only means preparation was started; readiness arrives later through onPrepared.
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    fun startProgressTimer() {
        // The loop runs until the fragment's lifecycle scope is cancelled. Each pass copies the
        // player position into the seek bar unless the user is dragging or no source is prepared
        // yet.
        lifecycleScope.launch {
            while (true) {
                if (!seeking && prepared) {
                    seekBar.progress = playerViewModel.mediaPlayer.currentPosition
                }
                delay(500)
            }
        }
    }

    companion object Factory {
        private const val POSITION_KEY = "position"
        /**
         * The position is an index into the share view model's items, which currentItem reads
         * back.
         */
        fun newInstance(position: Int): StatusDetailAudioFragment {
            val f = StatusDetailAudioFragment()
            f.arguments = Bundle().apply {
                putInt(POSITION_KEY, position)
            }
            return f
        }
    }
}
