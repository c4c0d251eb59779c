/*
 * Plays one video from a shared list of media items on a TextureView, using a MediaPlayer held by
 * an activity-scoped view model. When the view is created, the views are bound first and the
 * listeners wired after that. The fragment then subscribes to the player's playing and completed
 * state and starts a half-second progress loop. startPlayback only runs once the texture surface
 * exists; it resets the shared player, picks a data source by item type, attaches a new Surface
 * and prepares asynchronously. onVideoPrepared then sizes the view and sets videoSized, which
 * gates play toggling and progress polling, while seeking pauses polling during a drag.
 */
package com.dalnonia.transfer.status.detail.fragment

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Surface
import android.view.TextureView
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
import unnamed.DoubleTapListener
import unnamed.FormatUtils
import unnamed.MediaItem
import unnamed.SaveStatusMedia

class StatusDetailVideoFragment() : Fragment(), ClickListenerHolder {
    /**
     * Both view models come from the activity's provider, so every fragment of this class in the
     * same activity shares one item list and one MediaPlayer.
     */
    private val shareViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatusDetailShareViewModel::class.java)
    }
    private val playerViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatusDetailPlayerViewModel::class.java)
    }

    lateinit var textureView: TextureView
    lateinit var surfaceTexture: SurfaceTexture
    lateinit var controlButton: ImageView
    lateinit var seekBar: SeekBar
    lateinit var elapsedTime: TextView
    lateinit var totalTime: TextView
    /**
     * True while the user's finger is on the seek bar, so the progress loop doesn't move the thumb
     * under the drag.
     */
    var seeking = false
    /**
     * Set by the texture listener; startPlayback returns false while this is false.
     */
    var surfaceAvailable = false
    /**
     * Released before a new Surface replaces it and when the texture is destroyed.
     */
    private var playbackSurface: Surface? = null
    /**
     * Cleared at the start of startPlayback and set only after onVideoPrepared has resized the
     * view, so neither the play toggle nor the progress loop touches the player before it is
     * prepared.
     */
    var videoSized = false

    companion object Factory {
        /**
         * The index is stored under "position" and read back by getCurrentMediaItem.
         */
        fun newInstance(position: Int): StatusDetailVideoFragment {
            val fragment = StatusDetailVideoFragment()
            val arguments = Bundle()
            arguments.putInt("position", position)
            fragment.arguments = arguments
            return fragment
        }
    }

    /**
     * Invoked on single taps; when null, single taps do nothing.
     */
    private var viewClickCallback: ((View) -> Unit)? = null
    override fun setClickListener(callback: ((View) -> Unit)?) {
        viewClickCallback = callback
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_status_detail_video, container, false)
    }

    /**
     * bindViews has to run before setupListeners, because the listeners and duration setup use the
     * lateinit views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupListeners(view)
        observeViewModels()
        startProgressTimer()
    }

    fun setupListeners(view: View) {
        val doubleTapListener = DoubleTapListener()
        doubleTapListener.listener = object : DoubleTapListener.TapListener {
            override fun onSingleTap(view: View) {
                viewClickCallback?.invoke(view)
            }

            override fun onDoubleTap(view: View) {
                updatePlayIcon()
            }

        }
        view.setOnTouchListener(doubleTapListener)
        // With a null duration the total time shows nothing and the seek bar keeps its default
        // max. The max must use the same units as the player position, since the seek bar progress
        // is fed from currentPosition and passed back to seekTo.
        totalTime.text = getCurrentMediaItem().getDuration()?.let { FormatUtils.formatDuration(it) }
        getCurrentMediaItem().getDuration()?.let { seekBar.max = it.toInt() }

        controlButton.setOnClickListener { updatePlayIcon() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Fires both for user drags and for the progress loop, so the elapsed text follows
            // either source.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                elapsedTime.text = FormatUtils.formatPosition(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            // The player seeks only when the drag ends, to the final thumb position.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                playerViewModel.getMediaPlayer().seekTo(seekBar.progress)
            }

        })

        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                surfaceAvailable = true
                surfaceTexture = surface
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                "onSurfaceTextureSizeChanged: $surface, $width, $height"
            }

            // Returning false tells the TextureView not to release the SurfaceTexture itself,
            // which is why it is released explicitly here.
            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                surfaceAvailable = false
                playbackSurface?.release()
                playbackSurface = null
                surfaceTexture.release()
                "onSurfaceTextureDestroyed: $surface"
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

        }
    }

    fun bindViews(view: View) {
        textureView = view.findViewById(R.id.texture_view)
        controlButton = view.findViewById(R.id.control_button)
        seekBar = view.findViewById(R.id.seekbar)
        elapsedTime = view.findViewById(R.id.elapsed_time)
        totalTime = view.findViewById(R.id.total_time)
    }

    fun observeViewModels() {
        // Playback controls are shown only while the player reports playing.
        playerViewModel.getPlayingState().observe(this, Observer { isPlaying ->
            if (isPlaying) {
                controlButton.visibility = View.VISIBLE
                seekBar.visibility = View.VISIBLE
                elapsedTime.visibility = View.VISIBLE
                totalTime.visibility = View.VISIBLE
            } else {
                controlButton.visibility = View.GONE
                seekBar.visibility = View.GONE
                elapsedTime.visibility = View.GONE
                totalTime.visibility = View.GONE
            }
        })

        playerViewModel.getCompletedState().observe(this, Observer { isCompleted ->
            if (!isCompleted) {
                controlButton.setImageResource(R.mipmap.video_pause)
            } else {
                controlButton.setImageResource(R.mipmap.video_resume)
            }
        })
    }

    /**
     * Does nothing until the video has been prepared and sized. When startControl returns true,
     * the pause icon is shown, otherwise the resume icon.
     */
    fun updatePlayIcon() {
        if (videoSized) {
            val isStarting = playerViewModel.startControl()
            if (isStarting) {
                controlButton.setImageResource(R.mipmap.video_pause)
            } else {
                controlButton.setImageResource(R.mipmap.video_resume)
            }
        }
    }

    fun getCurrentMediaItem(): MediaItem {
        // A missing argument falls back to index 0. An index outside the list throws, and so does
        // an item that isn't a MediaItem.
        val position = arguments?.getInt("position") ?: 0
        return shareViewModel.getItems()[position] as MediaItem
    }

    /**
     * Returns false if the surface isn't ready or any step throws. True only means preparation has
     * begun, not that frames are showing.
     */
    fun startPlayback(): Boolean {
        if (!surfaceAvailable) {
            return false
        }
        try {
            val currentMediaItem = getCurrentMediaItem()
            videoSized = false
            // Reset returns the shared player, which may still hold the previous item, to the idle
            // state, the only state in which setDataSource is accepted.
            playerViewModel.getMediaPlayer().reset()
            // An item of neither type sets no source, so the prepare call throws, and the catch
            // returns false.
            if (currentMediaItem is ContentUriItem) {
                playerViewModel.getMediaPlayer().setDataSource(requireContext(), currentMediaItem.getUri())
            } else if (currentMediaItem is SaveStatusMedia) {
                playerViewModel.getMediaPlayer().setDataSource(currentMediaItem.getParentPath() + "/" + currentMediaItem.getFileName())
            }
            // The old Surface is released before a new one wraps the current SurfaceTexture.
            playbackSurface?.release()
            val surface = Surface(surfaceTexture)
            playbackSurface = surface
            playerViewModel.getMediaPlayer().setSurface(surface)
            playerViewModel.getMediaPlayer().prepareAsync()
            playerViewModel.getMediaPlayer().setOnPreparedListener {
                onVideoPrepared(it)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Fits the view to the screen width, then shrinks it if it is too tall, keeping the video's
     * aspect ratio. For example, a 1280x720 video on a 1080x2340 screen has a ratio of 1.778,
     * giving 1080x607. A 1080x2400 video on a 1080x2160 screen keeps its width, is capped at a
     * height of 2160, and gets a width of 2160*0.45=972.
     */
    private fun onVideoPrepared(it: MediaPlayer) {
        var videoWidth = it.videoWidth
        var videoHeight = it.videoHeight
        var deviceHeight = resources.displayMetrics.heightPixels
        var deviceWidth = resources.displayMetrics.widthPixels
        val videoRatio = videoWidth.toFloat() / videoHeight.toFloat()
        "onSurfaceTextureAvailable: $surfaceTexture, deviceWidth:$deviceWidth, deviceHeight:${deviceHeight}, videoRatio:${videoRatio}"
        // Scale to the screen width, then shrink to fit the screen height, keeping the aspect ratio
        if (videoWidth != deviceWidth) {
            videoWidth = deviceWidth
            videoHeight = (videoWidth.toFloat() / videoRatio).toInt()
        }
        if (videoHeight > deviceHeight) {
            videoHeight = deviceHeight
            videoWidth = (videoHeight.toFloat() * videoRatio).toInt()
        }
        "onSurfaceTextureAvailable: videoRatio:${videoWidth.toFloat() / videoHeight.toFloat()}"
        val layoutParams = textureView.layoutParams
        layoutParams.width = videoWidth
        layoutParams.height = videoHeight
        textureView.layoutParams = layoutParams
        videoSized = true
    }

    /**
     * The loop runs in lifecycleScope, so it is cancelled with the fragment; it polls every 500
     * ms.
     */
    fun startProgressTimer() {
        lifecycleScope.launch {
            while (true) {
                if (!seeking && videoSized) {
                    // Setting progress triggers onProgressChanged, which keeps the elapsed text in
                    // step with playback.
                    seekBar.progress = playerViewModel.getMediaPlayer().currentPosition
                }
                delay(500L)
            }
        }
    }
}
