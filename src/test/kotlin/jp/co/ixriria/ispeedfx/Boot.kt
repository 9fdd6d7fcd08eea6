package jp.co.ixriria.ispeedfx

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsSeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.lang.reflect.Modifier
import java.time.Duration
import jp.co.ixriria.ispeedfx.dialogs.AlertPromotionDialog
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.welvevik.ispeed_fx.R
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

    /**
     * Runs the main looper until condition holds. With clock, the looper's clock follows the wall clock,
     * so the app's delayed posts (timers, polling, animations) come due as on a device.
     */
    fun waitUntil(seconds: Int = 30, clock: Boolean = false, condition: () -> Boolean) {
        var last = System.currentTimeMillis()
        val end = last + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            val now = System.currentTimeMillis()
            if (clock) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)) else shadowOf(Looper.getMainLooper()).idle()
            last = now
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** Every fragment of the activity, the child fragments of each added one included (depth first). */
    fun fragments(activity: FragmentActivity): List<Fragment> = walk(activity.supportFragmentManager)
    private fun walk(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + if (it.isAdded) walk(it.childFragmentManager) else emptyList() }

    /** The boot's login dialog, once the notification promotion before it (when shown) is cancelled. */
    fun loginDialog(activity: FragmentActivity): LoginFragment {
        fun promotion() = fragments(activity).filterIsInstance<AlertPromotionDialog>().firstOrNull()?.dialog?.takeIf { it.isShowing }?.findViewById<View>(R.id.cancel)
        fun login() = fragments(activity).firstOrNull { it is LoginFragment && it.dialog?.isShowing == true } as LoginFragment?
        waitUntil { App.isBootComplete && (promotion() != null || login() != null) }
        promotion()?.performClick()
        waitUntil { login() != null }
        return login()!!
    }

    /** Logs in on the boot's login dialog as a user does, and waits for status and the dialog to close (null: does not wait). */
    fun login(activity: FragmentActivity, id: String = "live01", password: String = "pass01", status: LoginStatus? = LoginStatus.LIVE): LoginFragment {
        val lf = loginDialog(activity)
        lf.loginid_edit!!.setText(id); lf.password_edit!!.setText(password)
        lf.login_button!!.performClick()
        // the dialog covers the screen until it is gone: a user's next tap comes after that
        if (status != null) waitUntil { App.loginStatus == status && !lf.isAdded }
        return lf
    }

    /**
     * A user's tap: lays the view's window out at phone size (1080×1920, as StartTest does; a wrap_content
     * window such as a dialog's takes what it needs of that), fails when the view is not shown, has no size or
     * lies off the window, then puts a finger down on the middle of what shows of it, through the window's
     * root (so a view on top of it gets the touch, as on a device), holds 50 ms (past NGListRow's 20 ms
     * highlight, short of its 500 ms long press) and lifts it; the main looper runs what the tap posted for now.
     * The event times follow the looper's clock, so GestureDetector-based views see a tap too (their confirmed
     * single tap comes after the double-tap timeout: let the clock move on for those).
     */
    fun tap(view: View) {
        val root = layOut(view)
        val shown = Rect()
        if (!view.isShown || view.width == 0 || view.height == 0 || !view.getGlobalVisibleRect(shown) || shown.isEmpty)
            fail("not on screen (shown ${view.isShown}, ${view.width}x${view.height}, visible $shown): $view")
        touch(root, shown.exactCenterX(), shown.exactCenterY())
    }

    /** A user's tap on segment index of a SegmentedControl, which draws its segments (no views of their own) between its side margins. */
    fun tapSegment(control: SegmentedControl, index: Int) {
        val root = layOut(control)
        if (!control.isShown || control.width == 0 || control.height == 0) fail("not on screen: $control")
        val at = IntArray(2).also { control.getLocationInWindow(it) }
        val margin = 20f / control.resources.displayMetrics.density // the control's pxToDpFloat(20)
        touch(root, at[0] + margin + (control.width - 2 * margin) * (index + 0.5f) / control.items.size, at[1] + control.height / 2f)
    }

    /** A user's tap on a seek bar's track at the point of that progress, where the bar jumps under a finger. */
    fun tapProgress(bar: AbsSeekBar, progress: Int) {
        val root = layOut(bar)
        if (!bar.isShown || bar.width == 0 || bar.height == 0) fail("not on screen: $bar")
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        touch(root, at[0] + bar.paddingLeft + track * (progress - bar.min).toFloat() / (bar.max - bar.min), at[1] + bar.height / 2f)
    }

    /** A finger down at (x, y) of the window's root, held 50 ms, lifted; then the main looper runs what it posted for now. */
    private fun touch(root: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lays the window that holds view out at phone size (1080×1920) and gives back its root. */
    fun layOut(view: View): View {
        val root = view.rootView
        fun spec(size: Int, lp: Int?) = View.MeasureSpec.makeMeasureSpec(size,
            if (lp == null || lp == ViewGroup.LayoutParams.MATCH_PARENT) View.MeasureSpec.EXACTLY else View.MeasureSpec.AT_MOST)
        root.measure(spec(1080, root.layoutParams?.width), spec(1920, root.layoutParams?.height))
        root.layout(0, 0, root.measuredWidth, root.measuredHeight)
        return root
    }

    /** The views of type T in the tree under root (root itself and the children of a match included), in layout order, shown or not. */
    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    /** The texts of the shown TextViews, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
