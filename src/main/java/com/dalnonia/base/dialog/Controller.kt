package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.os.Parcel
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import androidx.fragment.app.FragmentManager

/**
 * The settings of a BaseDialog. The plain values are parcelled; the manager, the content view and
 * the listeners live only as long as the dialog object.
 */
class Controller() : Parcelable {
    private var canceledOnTouchOutside = true
    private var clickIds: IntArray? = null
    private var tag: String? = null
    private var gravity = Gravity.CENTER
    private var animationStyle = 0
    private var width = 0
    private var height = 0
    private var dimAmount = 0.2f
    private var layoutId = 0
    private var fragmentManager: FragmentManager? = null
    private var contentView: View? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    private var onViewClickListener: View.OnClickListener? = null

    private constructor(parcel: Parcel) : this() {
        canceledOnTouchOutside = parcel.readInt() == 1
        clickIds = parcel.createIntArray()
        tag = parcel.readString()
        gravity = parcel.readInt()
        animationStyle = parcel.readInt()
        width = parcel.readInt()
        height = parcel.readInt()
        dimAmount = parcel.readFloat()
        layoutId = parcel.readInt()
    }

    fun isCanceledOnTouchOutside() = canceledOnTouchOutside
    fun getClickIds() = clickIds
    fun getTag() = tag
    fun getGravity() = gravity
    fun getAnimationStyle() = animationStyle
    fun getWidth() = width
    fun getHeight() = height
    fun getDimAmount() = dimAmount
    fun getLayoutId() = layoutId
    fun getFragmentManager() = fragmentManager
    fun getContentView() = contentView
    fun getOnDismissListener() = onDismissListener
    fun getOnViewClickListener() = onViewClickListener

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (canceledOnTouchOutside) 1 else 0)
        dest.writeIntArray(clickIds)
        dest.writeString(tag)
        dest.writeInt(gravity)
        dest.writeInt(animationStyle)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeFloat(dimAmount)
        dest.writeInt(layoutId)
    }

    override fun describeContents() = 0

    /**
     * What the Builder collects; apply copies it into a dialog's controller.
     */
    class ControllerParams {
        private val values = Controller()

        fun setFragmentManager(manager: FragmentManager) {
            values.fragmentManager = manager
        }

        fun setContentView(view: View) {
            values.contentView = view
        }

        fun setMOnDismissListener(listener: DialogInterface.OnDismissListener?) {
            values.onDismissListener = listener
        }

        fun setCanceledOnTouchOutside(canceled: Boolean) {
            values.canceledOnTouchOutside = canceled
        }

        fun apply(controller: Controller) {
            controller.canceledOnTouchOutside = values.canceledOnTouchOutside
            controller.clickIds = values.clickIds
            controller.tag = values.tag
            controller.gravity = values.gravity
            controller.animationStyle = values.animationStyle
            controller.width = values.width
            controller.height = values.height
            controller.dimAmount = values.dimAmount
            controller.layoutId = values.layoutId
            controller.fragmentManager = values.fragmentManager
            controller.contentView = values.contentView
            controller.onDismissListener = values.onDismissListener
            controller.onViewClickListener = values.onViewClickListener
        }
    }

    companion object CREATOR : Parcelable.Creator<Controller> {
        override fun createFromParcel(parcel: Parcel) = Controller(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Controller>(size)
    }
}
