package com.dalnonia.transfer

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.KeyCharacterMap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Drives the app the way a user does, under Robolectric: starts the launcher, follows every
 * screen the app starts (and the results it returns), taps views, and shows what each screen
 * holds. Time on the main looper moves only when the driver idles it; the app's background work
 * runs on real threads, so waiting also lets real time pass.
 */
class AppDriver(private val log: (String) -> Unit = ::println) {
    private class Screen(val controller: ActivityController<out Activity>, val intent: Intent, val requestCode: Int)

    private val stack = ArrayList<Screen>()

    /** Every screen opened so far, in order. */
    val seen = ArrayList<Class<out Activity>>()

    /** The intents the app sent outside itself (share sheets, pickers, other apps), oldest first. */
    val outside = ArrayList<Intent>()
    private val answers = HashMap<String, (Intent) -> Pair<Int, Intent?>>()
    private val app = RuntimeEnvironment.getApplication()
    private var shots = 0
    private val answered = ArrayList<Any>()

    /** Whether a screen the app starts is opened; a test may stop at a screen that another test covers. */
    var opens: (Intent) -> Boolean = { true }

    /** The screens started but not opened (see [opens]), in order. */
    val notOpened = ArrayList<Intent>()

    val top: Activity get() = stack.last().controller.get()

    /** Starts the manifest's launcher activity. */
    fun start(): AppDriver {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: throw IllegalStateException("no launcher activity in the manifest")
        open(intent, -1)
        return this
    }

    /** Starts [cls] directly, as another screen would. */
    fun open(cls: Class<out Activity>, intent: Intent = Intent(app, cls)): Activity {
        open(intent.setClass(app, cls), -1)
        return top
    }

    private fun open(intent: Intent, requestCode: Int) {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        seen += cls
        stack += Screen(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode)
        idle()
    }

    /** Idles the main looper, and follows the screens started and finished meanwhile. */
    fun idle() {
        var changed = true
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle()
            changed = false
            // Every screen's starts land in one queue, which any activity's shadow reads.
            val started = stack.lastOrNull()?.let { shadowOf(it.controller.get()).nextStartedActivityForResult }
            if (started != null && started.intent.component != null && !opens(started.intent)) {
                notOpened += started.intent
            } else if (started != null && started.intent.component != null) {
                stack.last().controller.pause().stop()
                // As on Android, CLEAR_TOP first closes the open screen of that class and those above it.
                val cleared = stack.indexOfLast { it.controller.get().javaClass.name == started.intent.component!!.className }
                if (started.intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 && cleared >= 0) {
                    while (stack.size > cleared) stack.removeAt(stack.size - 1).controller.destroy()
                }
                open(started.intent, started.requestCode)
                changed = true
            } else if (started != null) {
                outside += started.intent
                // A system screen (a picker, settings) answers as the user answers it there.
                answers[started.intent.action]?.let { reply ->
                    val (code, data) = reply(started.intent)
                    shadowOf(top).receiveResult(started.intent, code, data)
                    changed = true
                }
            }
            while (stack.isNotEmpty() && stack.last().controller.get().isFinishing) {
                val done = stack.removeAt(stack.size - 1)
                val activity = done.controller.get()
                val result = shadowOf(activity)
                done.controller.pause().stop().destroy()
                stack.lastOrNull()?.let { below ->
                    if (done.requestCode >= 0) {
                        shadowOf(below.controller.get()).receiveResult(done.intent, result.resultCode, result.resultIntent)
                    }
                    below.controller.restart().resume()
                }
                changed = true
            }
        }
    }

    /** Recreates the top screen, as turning the phone does. */
    fun recreate(): AppDriver {
        stack.last().controller.recreate()
        idle()
        return this
    }

    /** Lets [ms] of real time pass in small steps, moving the main looper's clock with it. */
    fun pass(ms: Long): AppDriver {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            idle()
        }
        return this
    }

    /** Answers the system screens started with [action] (they have no activity here) with [reply]'s result. */
    fun answer(action: String, reply: (Intent) -> Pair<Int, Intent?>): AppDriver {
        answers[action] = reply
        return this
    }

    /** Allows the runtime permissions a screen last asked for (top-most first), as the user does in the system dialog. */
    fun allowPermissions(): AppDriver {
        val activity = stack.asReversed().map { it.controller.get() }
            .firstOrNull { shadowOf(it).lastRequestedPermission.let { r -> r != null && answered.none { a -> a === r } } }
            ?: throw AssertionError("no screen asks for a permission on ${describe()}")
        val request = shadowOf(activity).lastRequestedPermission
        answered += request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        idle()
        return this
    }

    /** Types [text] into the field with id [idName] (or the first field inside that view). */
    fun type(idName: String, text: String): AppDriver {
        fun field(view: View?): TextView? = when (view) {
            is android.widget.EditText -> view
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { field(view.getChildAt(it)) }
            else -> null
        }
        val view = field(find(idName)) ?: throw AssertionError("no field '$idName' on ${describe()}")
        view.text = text
        idle()
        return this
    }

    /** Presses the keys of [keys] one by one on a keyboard, into the field with id [idName]. */
    fun press(idName: String, keys: String): AppDriver {
        val view = find(idName) ?: throw AssertionError("no field '$idName' on ${describe()}")
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(keys.toCharArray()).forEach { view.dispatchKeyEvent(it) }
        idle()
        return this
    }

    /** Lets real time pass until [condition] holds; false when [timeoutMs] passes first. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (condition()) return true
            pass(100)
        }
        return condition()
    }

    /** Waits until the top screen is [cls]; false when [timeoutMs] passes first. */
    fun waitFor(cls: Class<out Activity>, timeoutMs: Long = 10_000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (stack.isNotEmpty() && cls.isInstance(top)) return true
            pass(100)
        }
        return stack.isNotEmpty() && cls.isInstance(top)
    }

    /** Presses Back on the top screen. */
    fun back(): AppDriver {
        @Suppress("DEPRECATION")
        top.onBackPressed()
        idle()
        return this
    }

    /** Sends the app to the background, as the Home key does, for a second of the main looper's time. */
    fun toBackground() {
        stack.last().controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
    }

    /** Brings the app back to the front. */
    fun toForeground() {
        stack.last().controller.restart().resume()
        idle()
    }

    /** The top screen's windows' root views, bottom first (the activity, then its dialogs). */
    fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(instance) as List<View>).filter { it.isAttachedToWindow && it.visibility == View.VISIBLE }
        if (stack.isEmpty()) return views
        return views.filter { it === top.window.decorView || owner(it.context) === top }
    }

    private fun owner(context: Context?): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> owner(context.baseContext)
        else -> null
    }

    /** The view with id [idName] in the top-most window that has one. */
    fun find(idName: String): View? {
        val id = app.resources.getIdentifier(idName, "id", app.packageName)
        if (id == 0) return null
        return windows().asReversed().firstNotNullOfOrNull { it.findViewById<View>(id) }
    }

    /** The visible view whose text is [text], top-most window first. */
    fun findText(text: String): View? = windows().asReversed().firstNotNullOfOrNull { findText(it, text) }

    private fun findText(view: View, text: String): View? {
        if (view.visibility != View.VISIBLE) return null
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }

    /**
     * Taps the view with id [idName] (or, failing that, the view showing that text); a text that
     * takes no taps itself passes the tap to the view around it that does, as a finger would.
     */
    fun tap(idName: String): AppDriver {
        val found = find(idName) ?: findText(idName) ?: throw AssertionError("no view '$idName' on ${describe()}")
        var view: View? = found
        while (view != null && !view.isClickable) view = view.parent as? View
        (view ?: found).performClick()
        idle()
        return this
    }

    /** The texts the top screen and its dialogs show, in order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) out += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        windows().forEach { walk(it) }
        return out
    }

    fun describe(): String = if (stack.isEmpty()) "no screen" else top.javaClass.simpleName +
        (if (windows().size > 1) " + ${windows().size - 1} window(s) above it" else "")

    /** Whether the text of view [idName] stands out from the background drawn beside it. */
    fun textStandsOut(idName: String): Boolean {
        val view = find(idName) as TextView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 10, view.height / 2) != view.currentTextColor
    }

    /** Prints what the screen shows and writes a picture of it to target/screens/. */
    fun report(name: String = describe()): File {
        log("== ${describe()}")
        texts().forEach { log("   $it") }
        val root = top.window.decorView
        val width = root.width.takeIf { it > 0 } ?: 480
        val height = root.height.takeIf { it > 0 } ?: 800
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        windows().forEach { window ->
            canvas.save()
            canvas.translate(((width - window.width) / 2f).coerceAtLeast(0f), ((height - window.height) / 2f).coerceAtLeast(0f))
            window.draw(canvas)
            canvas.restore()
        }
        val dir = File("target/screens").apply { mkdirs() }
        val file = File(dir, "%02d-%s.png".format(++shots, name.replace(Regex("[^A-Za-z0-9_-]+"), "_")))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        log("   (picture: ${file.path})")
        return file
    }
}
