/*
 * Dialog fragment that reads every setting from a Controller. The Controller is parcelable, saved
 * under "Controller" in onSaveInstanceState and restored in onCreate, so the settings survive
 * recreation. Builder fills a Controller.ControllerParams with the fragment manager, content view,
 * dismiss listener and outside-touch flag, and build hands a new dialog's controller to
 * params.apply. show adds the fragment through the controller's fragment manager with
 * commitAllowingStateLoss, and dismiss also allows state loss.
 */
package com.dalnonia.base.dialog

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

@Suppress("deprecation")
open class BaseDialog : AbsDialogFragment(), View.OnClickListener {
    private val controllerKey = "Controller"
    var controller: Controller = Controller()
    override fun isCanceledOnTouchOutside(): Boolean {
        return controller.isCanceledOnTouchOutside()
    }

    override fun onBindView(view: View?) {
        // Each registered id is looked up in the bound view and routed to onClick; the view is
        // asserted non-null whenever ids are present.
        if (controller.getClickIds() != null && controller.getClickIds()!!.isNotEmpty()) {
            for (id in controller.getClickIds()!!) {
                view!!.isClickable = true
                view.findViewById<View>(id).setOnClickListener(this)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog!!.window!!.attributes.windowAnimations = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            // The non-null assertion throws if a saved state lacks the controller entry.
            controller = savedInstanceState.getParcelable<Controller>(controllerKey)!!
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(controllerKey, controller)
        super.onSaveInstanceState(outState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The controller's listener runs after the fragment's own dismiss handling; BaseActivity
        // uses this to stop its loading animation.
        if (controller.getOnDismissListener() != null) controller.getOnDismissListener()!!.onDismiss(dialog)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    fun show(): BaseDialog {
        try {
            // Any exception, such as a missing fragment manager, is printed and swallowed, and the
            // same instance is returned either way.
            controller.getFragmentManager()!!.beginTransaction().add(this, controller.getTag()).commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return this
    }

    fun showDialog(): BaseDialog = show()

    override fun getGravity(): Int {
        return controller.getGravity()
    }

    override fun getAnimationStyle(): Int {
        return controller.getAnimationStyle()
    }

    override fun getDialogWidth(): Int {
        return controller.getWidth()
    }

    override fun getDialogHeight(): Int {
        return controller.getHeight()
    }

    override fun getDimAmount(): Float {
        return controller.getDimAmount()
    }

    override fun getLayoutId(): Int {
        return controller.getLayoutId()
    }

    override fun createContentView(): View? {
        return controller.getContentView()
    }

    override fun onClick(v: View?) {
        controller.getOnViewClickListener()
        // Clicks on the registered views have no handler to go to
        throw NullPointerException()
    }

    override fun dismiss() {
        // Every dismiss, including BaseActivity.dismissDialog, allows state loss, so it does not
        // throw after the host has saved its state.
        dismissAllowingStateLoss()
    }

    class Builder {
        /**
         * Both constructors create fresh params and store the fragment manager that show() later
         * uses.
         */
        constructor(activity: FragmentActivity) {
            params = Controller.ControllerParams()
            params!!.setFragmentManager(activity.supportFragmentManager)
        }

        constructor(manager: FragmentManager) {
            params = Controller.ControllerParams()
            params!!.setFragmentManager(manager)
        }

        fun setView(view: View): Builder {
            params!!.setContentView(view)
            return this
        }

        fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): Builder {
            params!!.setMOnDismissListener(listener)
            return this
        }

        /**
         * The flag stored here is what the dialog's isCanceledOnTouchOutside returns, not the
         * back-key cancel setting.
         */
        fun setCancelable(canceledOnTouchOutside: Boolean): Builder {
            params!!.setCanceledOnTouchOutside(canceledOnTouchOutside)
            return this
        }

        fun build(): BaseDialog {
            val dialog = BaseDialog()
            // Each call creates a new dialog but reuses the same params object.
            params!!.apply(dialog.controller)
            return dialog
        }

        /**
         * Both constructors assign this, so the non-null assertions in the setters hold.
         */
        var params: Controller.ControllerParams? = null
            private set
    }
}
