/*
 * Keeps the host activity, cast to FragmentActivity, from onAttach until onDetach, and offers a
 * main-thread handler and toasts built from string resources. On detach it dismisses the host's
 * loading dialog when the host is a BaseActivity.
 */
package com.dalnonia.base.component

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import unnamed.ToastUtil

@Suppress("deprecation")
open class BaseFragment : Fragment() {
    var fragmentActivity: FragmentActivity? = null
        protected set
    private val handler: Handler = Handler(Looper.getMainLooper())

    fun getHandler(): Handler {
        return handler
    }

    fun showToast(@StringRes res: Int) {
        // requireContext throws if the fragment is not attached.
        ToastUtil.showToast(requireContext(), getString(res))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context is not a FragmentActivity.
        fragmentActivity = context as FragmentActivity
    }

    override fun onDetach() {
        super.onDetach()
        if (this.fragmentActivity is BaseActivity) {
            (this.fragmentActivity as BaseActivity).dismissDialog()
        }
        fragmentActivity = null
    }
}
