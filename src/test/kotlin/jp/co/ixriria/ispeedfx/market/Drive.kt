package jp.co.ixriria.ispeedfx.market

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.BootProcedure
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.dialogs.AlertPromotionDialog
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerMode
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Test driving shared by the rate, news, notice, menu and web-page tests. */
object Drive {
    fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    inline fun <reified T> find(a: MainActivity): T? = all(a.supportFragmentManager).filterIsInstance<T>().firstOrNull()
    fun allViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
    inline fun <reified T : View> views(v: View): List<T> = allViews(v).filterIsInstance<T>()

    /** Boot.waitUntil, with the looper's clock kept in step with real time so delayed posts (polling) run. */
    fun waitFor(seconds: Int = 20, seen: () -> Any? = { null }, condition: () -> Boolean) {
        var last = System.currentTimeMillis()
        try {
            Boot.waitUntil(seconds) {
                val now = System.currentTimeMillis()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last)); last = now
                condition()
            }
        } catch (e: AssertionError) {
            throw AssertionError("timed out; seen: " + seen())
        }
    }

    /** Boots to the market tab, lets the alert promotion go (notifications are off) and waits for the login dialog. */
    fun boot(): MainActivity {
        // A new process starts with the boot's run-once steps (the login dialog) not yet done.
        BootProcedure::class.java.getDeclaredField("completed").apply { isAccessible = true }.setBoolean(BootProcedure, false)
        val a = Boot.start()
        waitFor(30, { "${App.isBootComplete} ${a.supportFragmentManager.findFragmentById(R.id.container)} ${App.currentTab}" }) {
            App.isBootComplete && a.supportFragmentManager.findFragmentById(R.id.container) is MarketFragment }
        waitFor(10) { find<AlertPromotionDialog>(a)?.dialog != null }
        find<AlertPromotionDialog>(a)!!.dialog!!.findViewById<View>(R.id.cancel).performClick()
        waitFor(10) { find<LoginFragment>(a)?.isResumed == true }
        return a
    }

    /** Logs in through the login dialog the boot shows next. */
    fun login(a: MainActivity, id: String = "live01", status: LoginStatus = LoginStatus.LIVE) {
        val lf = find<LoginFragment>(a)!!
        lf.loginid_edit!!.setText(id); lf.password_edit!!.setText("pass01")
        lf.login_button!!.performClick()
        waitFor(20) { App.loginStatus == status }
    }

    /**
     * Boot.close(), then what a new process starts with: the shared price hub with a polling supplier not yet
     * started (its polling dies with the test's looper, and a login switches it to the socket), no current tab.
     */
    fun close() {
        while (relays.isNotEmpty()) relays.removeLast().pause().stop().destroy()
        Boot.close()
        APIInvoker.shared.setMode(APIInvokerMode.PL, null)
        APIInvoker.shared.setMode(APIInvokerMode.NONE, null)
        App.currentTab = null // a new process starts on the market tab
    }

    @Suppress("UNCHECKED_CAST")
    private val main get() = Boot::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(Boot) as ActivityController<out Activity>
    private val relays = ArrayList<ActivityController<RelayActivity>>()
    private val top get() = relays.lastOrNull() ?: main

    /** The RelayActivity the app started from `from`, brought up over it as Android does (the one below stops). */
    fun relay(from: Activity): RelayActivity {
        val intent = shadowOf(from).nextStartedActivity
        val below = top
        below.pause()
        return Robolectric.buildActivity(RelayActivity::class.java, intent).setup().also { relays += it }.get().also { below.stop() }
    }

    /** After the top relay finished: it goes, the activity below comes back (restart, start, resume). */
    fun back() {
        relays.removeLastOrNull()?.pause()?.stop()?.destroy()
        top.restart().resume()
    }

    /** A finger tap: down, the row's 20 ms highlight, up. */
    fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }
}
