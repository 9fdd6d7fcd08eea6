package jp.co.ixriria.ispeedfx

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.lang.reflect.Modifier
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/** Starts the stub server and the real MainActivity, and runs the main looper while the app talks to it. */
object Boot {
    private var controller: ActivityController<MainActivity>? = null

    fun start(): MainActivity {
        StubServer.start()
        stubs.PlayServices.install()
        // Statics outlive a test in Robolectric: start each one as a new process would
        for (f in BootProcedure::class.java.declaredFields) {
            if (Modifier.isStatic(f.modifiers) && !Modifier.isFinal(f.modifiers)) {
                f.isAccessible = true
                f.set(null, if (f.type == Boolean::class.javaPrimitiveType) false else null)
            }
        }
        App.isBootComplete = false
        App.currentTab = null
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { controller = it }.get()
    }

    /** Ends the activity as Android does after finish(): it leaves EventBus in onStop. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** The texts of the shown TextViews, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
