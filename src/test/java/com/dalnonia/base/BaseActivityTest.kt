package com.dalnonia.base

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import com.dalnonia.base.component.BaseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)

class BaseActivityTest {
    class HostActivity : BaseActivity()

    class RecordingFragment : Fragment() {
        var lastResult: Int? = null
        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            lastResult = resultCode
        }
    }

    @Test
    fun loadingDialogShowsOnceAndHides() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.showLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isLoadingShowing)
        // A second call while showing is ignored: the first dialog stays the only one.
        activity.showLoadingWithText("other")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        activity.dismissDialog()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isLoadingShowing)
        // Two quick calls, before the first dialog is attached, leave one dialog, which hides.
        activity.showLoading()
        activity.showLoading()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        activity.dismissDialog()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isLoadingShowing)
    }

    @Suppress("DEPRECATION")
    @Test
    fun activityResultReachesNestedFragments() {
        val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
        val activity = controller.get()
        val parent = RecordingFragment()
        activity.supportFragmentManager.beginTransaction().add(parent, "parent").commitNow()
        val child = RecordingFragment()
        parent.childFragmentManager.beginTransaction().add(child, "child").commitNow()
        val method = BaseActivity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
        method.isAccessible = true
        method.invoke(activity, 5, 7, null)
        assertEquals(7, parent.lastResult)
        assertEquals(7, child.lastResult)
    }
}
