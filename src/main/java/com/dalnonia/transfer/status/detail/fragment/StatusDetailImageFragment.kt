/*
 * Shows one image from the activity-scoped shared view model's item list, picked by the "position"
 * argument that newInstance stores. onCreateView inflates the layout, and onViewCreated then binds
 * the image through Glide and attaches the click listener. The listener is read only at view
 * setup, so setClickListener must be called before the view is created to take effect.
 */
package com.dalnonia.transfer.status.detail.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.dalnonia.transfer.R
import com.dalnonia.transfer.status.detail.vm.StatusDetailShareViewModel
import unnamed.ClickListenerHolder
import unnamed.ContentUriItem
import unnamed.SaveStatusMedia

class StatusDetailImageFragment : Fragment(), ClickListenerHolder {
    companion object {
        /**
         * Position travels in arguments, so the fragment can be recreated without it.
         */
        fun newInstance(position: Int) = StatusDetailImageFragment().apply {
            this.arguments = Bundle().apply {
                putInt("position", position)
            }
        }
    }
    private lateinit var rootLayout : ConstraintLayout
    /**
     * Scoped to the activity, so every fragment built from it reads the same items list.
     */
    private val shareViewModel by lazy {
        ViewModelProvider(requireActivity()).get(StatusDetailShareViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView(view)
    }

    private var clickListener: ((View) -> Unit)? = null
        override fun setClickListener(listener: ((View) -> Unit)?) {
        clickListener = listener
    }

    private fun setupView(view: View) {
        rootLayout = view.findViewById(R.id.frg_detail_root)
        // Missing arguments, or a missing key, both give position 0.
        val position = arguments?.getInt("position") ?: 0
        val mediaItem = shareViewModel.items[position]
        // The debug message is built but never written out
        StringBuilder().append("onViewCreated: ").append(mediaItem)
        // Items of any other type leave the image empty.
        when (mediaItem) {
            is ContentUriItem -> {
                Glide.with(this).load(mediaItem.uri)
                    .into(view.findViewById<ImageView>(R.id.texture_view))
            }
            is SaveStatusMedia -> {
                // A directory "/a/b" and a fileName "c.jpg" load "/a/b/c.jpg".
                Glide.with(this).load("${mediaItem.directory}/${mediaItem.fileName}")
                    .into(view.findViewById<ImageView>(R.id.texture_view))
            }
        }
        // A null listener clears any click handler on the view.
        view.setOnClickListener(clickListener?.let { listener -> View.OnClickListener { listener(it) } })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_status_detail_image, container, false)
    }
}
