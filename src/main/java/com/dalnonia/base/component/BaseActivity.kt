/*
 * Wraps each subclass layout inside a shared outer frame, draws the window edge to edge with
 * transparent bars, and offers one loading dialog, toasts and activity launching. onCreate
 * installs the outer layout and captures the content frame. The setContentView overrides then
 * clear that frame and place the subclass content in it, so they work only after onCreate has run.
 * The loading dialog lives in one field: showLoadingDialog returns early while a dialog is
 * visible, otherwise dismisses the previous one and builds a new BaseDialog, and onDestroy
 * dismisses it. Activity results are pushed down to every fragment and, recursively, to their
 * child fragments.
 */
package com.dalnonia.base.component

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.dalnonia.base.dialog.BaseDialog
import com.dalnonia.base.widget.progress.LoadingView
import com.dalnonia.transfer.R.color as ColorIds
import com.dalnonia.transfer.R.drawable as DrawableIds
import com.dalnonia.transfer.R.id as ViewIds
import com.dalnonia.transfer.R.layout as LayoutIds
import com.dalnonia.transfer.R.string as StringIds
import unnamed.ToastUtil

@Suppress("deprecation")
open class BaseActivity : AppCompatActivity() {
    /**
     * Holds the latest loading dialog and is never reset to null, so isLoadingShowing checks the
     * inner Dialog's showing state rather than this reference.
     */
    private var dialog: BaseDialog? = null
    /**
     * Assigned in onCreate from the outer layout; resetContentFrame asserts non-null and throws if
     * a setContentView override runs before that.
     */
    private var contentFrame: FrameLayout? = null
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Read through isCancelable() when a loading dialog is built; subclasses can override that
     * method instead of changing this field.
     */
    private var cancelable = true

    /**
     * Installed as the dialog's dismiss listener, so the loading animation stops however the
     * dialog closes.
     */
    private fun dismissLoadingView(loadingView: LoadingView, dialogInterface: DialogInterface) {
        loadingView.stopLoading()
    }

    public open fun isCancelable(): Boolean {
        return cancelable;
    }

    open fun getMainHandler(): Handler {
        return mainHandler
    }

    /**
     * True only when the fragment exists, its Dialog has been created and that Dialog is showing;
     * right after show() commits the fragment transaction, before the Dialog exists, this reads
     * false.
     */
    val isLoadingShowing: Boolean
        get() = dialog != null && dialog!!.dialog != null && dialog!!.dialog!!.isShowing

    /**
     * A null or empty content falls back to the default loading string; for example
     * showLoadingWithText("") shows that default text.
     */
    private fun showLoadingDialog(content: String?, listItem: Boolean) {
        if (isLoadingShowing) {
            return
        }
        //获取布局
        val view = View.inflate(this, LayoutIds.dialog_loading, null)
        val ll_loading = view.findViewById<LinearLayout>(ViewIds.ll_loading) //加载布局
        val tv_loading = view.findViewById<TextView>(ViewIds.tv_loading) //提示内容
        tv_loading.text = if (TextUtils.isEmpty(content)) getString(StringIds.loading) else content
        // Only showLoadingWithText passes true, which swaps in the dialog_bg background and the
        // text_color text color.
        if (listItem) {
            ll_loading.setBackgroundDrawable(
                ResourcesCompat.getDrawable(
                    resources,
                    DrawableIds.dialog_bg,
                    null
                )
            )
            tv_loading.setTextColor(resources.getColor(ColorIds.text_color))
        }
        val loadingView = view.findViewById<LoadingView>(ViewIds.loadingView)
        // Dismisses any dialog still held before the field is replaced, so the old fragment is not
        // left attached.
        dismissDialog()
        // Builder.setCancelable stores the outside-touch flag, while the back-key cancel flag is
        // set separately from isCancelable() just below.
        dialog = BaseDialog.Builder(this)
            .setView(view)
            .setCancelable(false)
            .setOnDismissListener { dialog: DialogInterface ->
                dismissLoadingView(
                    loadingView, dialog
                )
            }
            .build()
        dialog?.isCancelable = isCancelable()
        dialog?.show()
        // The animation starts as soon as show is requested; the dismiss listener above stops it.
        loadingView.startLoading()
    }

    private fun resetContentFrame(): FrameLayout {
        // removeAllViewsInLayout clears the old content without requesting a layout pass; the
        // inflate or addView that follows requests one.
        contentFrame!!.removeAllViewsInLayout()
        return contentFrame!!
    }

    fun dismissDialog() {
        if (dialog != null) {
            dialog!!.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each top-level fragment gets the result first, and dispatchActivityResult then walks
        // down its child fragments.
        val fragments = supportFragmentManager.fragments
        for (f in fragments) {
            dispatchActivityResult(f, requestCode, resultCode, data)
        }
    }

    /**
     * Pops the activity's own fragment back stack if it has entries, and runs the default back
     * behavior only when nothing was popped; any exception is printed and swallowed.
     */
    override fun onBackPressed() {
        try {
            val fragments = supportFragmentManager.fragments
            var fragment: Fragment?
            if (fragments.size > 0) {
                var i = fragments.size
                while (i < 1) {
                    fragment = fragments[i]
                    if (fragment.childFragmentManager.popBackStackImmediate()) {
                        return
                    }
                    i++
                }
            }
            if (supportFragmentManager.popBackStackImmediate()) {
                return
            }
            super.onBackPressed()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        supportActionBar?.hide()
        // The fullscreen layout flag lets content draw under the status bar, and the light flags
        // request dark icons on both bars.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
        window.apply {
            statusBarColor = Color.TRANSPARENT
            navigationBarColor = 0
        }
        super.onCreate(savedInstanceState)
        // Calls super directly so the outer layout becomes the window content; the overrides below
        // would instead try to insert it into the frame that does not exist yet.
        super.setContentView(LayoutIds.layout_activity)
        contentFrame = findViewById(ViewIds.view_content)
    }

    override fun onDestroy() {
        super.onDestroy()
        dismissDialog()
    }

    /**
     * Subclass layouts go into the cleared frame instead of replacing the window content, so
     * onContentChanged is called here by hand.
     */
    override fun setContentView(layoutResID: Int) {
        LayoutInflater.from(this).inflate(layoutResID, resetContentFrame())
        onContentChanged()
    }

    override fun setContentView(view: View) {
        resetContentFrame().addView(view)
        onContentChanged()
    }

    override fun setContentView(view: View, layoutParams: ViewGroup.LayoutParams) {
        resetContentFrame().addView(view, layoutParams)
    }

    fun showLoading() {
        val content = getString(StringIds.loading)
        showLoadingDialog(content, false)
    }

    fun showLoadingWithText(content: String) {
        showLoadingDialog(content, true)
    }

    fun showToastResource(@StringRes res: Int) {
        val content = getString(res)
        showToastMessage(content)
    }

    fun showToast(@StringRes res: Int) = showToastResource(res)

    fun showToastMessage(content: String) {
        ToastUtil.Companion.showToast(this, content)
    }

    fun launchActivity(clz: Class<*>) {
        val intent = Intent(this, clz)
        startActivity(intent)
    }

    companion object {
        /**
         * Depth first: a fragment receives the result before its children do, so for fragment A
         * hosting child B the order is A, then B.
         */
        private fun dispatchActivityResult(f: Fragment, requestCode: Int, resultCode: Int,
                                           data: Intent?) {
            f.onActivityResult(requestCode, resultCode, data)
            val fragments = f.childFragmentManager.fragments
            for (itf in fragments) {
                dispatchActivityResult(itf, requestCode, resultCode, data)
            }
        }
    }
}
