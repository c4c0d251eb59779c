/*
 * Presents a full-width dialog pinned to the bottom of the screen, with a title and three
 * transfer-direction buttons. The tapped button is forwarded to a BottomDialogListener, and the
 * dialog then closes. Callers set the labels and the listener before showing it. onViewCreated
 * puts any non-empty labels over the layout's default texts, and onStart positions and sizes the
 * window. Labels and listener live in plain fields, so they are not restored if the fragment is
 * re-created.
 */
package com.dalnonia.transfer.main.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dalnonia.transfer.R
import unnamed.BottomDialogListener

class BottomSelectDialog : DialogFragment(), View.OnClickListener {
    private var title = ""
    private var androidToIosLabel = ""
    private var androidToAndroidLabel = ""
    private var iosToAndroidLabel = ""
    private var listener: BottomDialogListener? = null

    /**
     * Must be called before the view is created. An empty string keeps the layout's own text for
     * that slot.
     */
    fun setLabels(title: String, androidToIos: String, androidToAndroid: String, iosToAndroid: String) {
        this.title = title
        this.androidToIosLabel = androidToIos
        this.androidToAndroidLabel = androidToAndroid
        this.iosToAndroidLabel = iosToAndroid
    }

    fun setOnBottomDialogClickListener(p: BottomDialogListener?) {
        listener = p
    }

    /**
     * Each button notifies the listener first and then dismisses; with no listener set, a tap just
     * closes the dialog. Any other view id is ignored.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.wa_transfer_ios_android_btn -> {
                listener?.onIosToAndroidClick()
                dismiss()
            }
            R.id.wa_transfer_android_ios_btn -> {
                listener?.onAndroidToIosClick()
                dismiss()
            }
            R.id.wa_transfer_android_android_btn -> {
                listener?.onAndroidToAndroidClick()
                dismiss()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_wa_transfer, container, false)
    }

    override fun onStart() {
        super.onStart()
        // The non-null assertion throws if the dialog has no window; by onStart the dialog and its
        // window exist, so the attributes can be changed here.
        val window = dialog?.window!!
        window.setBackgroundDrawableResource(R.color.transparent)
        window.setWindowAnimations(R.style.bottomDialog)
        val lp = window.attributes
        lp.gravity = Gravity.BOTTOM
        // Sets the window to the full screen width in pixels, replacing the width the dialog would
        // otherwise get.
        lp.width = resources.displayMetrics.widthPixels
        window.attributes = lp
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dialogTitleTV = view.findViewById(R.id.wa_transfer_title_tv) as TextView
        val androidToIosBtn = view.findViewById(R.id.wa_transfer_android_ios_btn) as TextView
        val androidToAndroidBtn = view.findViewById(R.id.wa_transfer_android_android_btn) as TextView
        val iosToAndroidBtn = view.findViewById(R.id.wa_transfer_ios_android_btn) as TextView
        if (title.isNotEmpty()) dialogTitleTV.text = title
        if (androidToIosLabel.isNotEmpty()) androidToIosBtn.text = androidToIosLabel
        if (androidToAndroidLabel.isNotEmpty()) androidToAndroidBtn.text = androidToAndroidLabel
        if (iosToAndroidLabel.isNotEmpty()) iosToAndroidBtn.text = iosToAndroidLabel
        // All three buttons share this fragment as their click handler, and onClick tells them
        // apart by view id.
        androidToIosBtn.setOnClickListener(this)
        androidToAndroidBtn.setOnClickListener(this)
        iosToAndroidBtn.setOnClickListener(this)
    }
}
