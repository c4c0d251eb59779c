package unnamed

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * The default bodies of DefaultLifecycleObserver: an observer that does nothing on these events.
 */
object LifecycleHelper {
    fun onCreate(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}
    fun onDestroy(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}
    fun onPause(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}
    fun onResume(observer: DefaultLifecycleObserver, owner: LifecycleOwner) {}
}
