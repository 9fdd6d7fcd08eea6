package jp.co.ixriria.ispeedfx.market

import android.app.Activity
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerMode
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** Test driving shared by the rate, news, notice, menu and web-page tests. */
object Drive {
    inline fun <reified T> find(a: MainActivity): T? = Boot.fragments(a).filterIsInstance<T>().firstOrNull()

    /** Boots to the market tab, lets the alert promotion go (notifications are off) and waits for the login dialog. */
    fun boot(): MainActivity = Boot.start().also { Boot.loginDialog(it) }

    /**
     * Boot.close(), then what a new process starts with: the shared price hub with a polling supplier not yet
     * started (its polling dies with the test's looper, and a login switches it to the socket).
     */
    fun close() {
        while (relays.isNotEmpty()) relays.removeLast().pause().stop().destroy()
        Boot.close()
        APIInvoker.shared.setMode(APIInvokerMode.PL, null)
        APIInvoker.shared.setMode(APIInvokerMode.NONE, null)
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

    /**
     * A user's tap on segment [index] of a segmented control, whose segments are drawn, not views of their own:
     * Boot.tap's touch (window laid out at phone size, down, 50 ms, up through the window's root), at the middle of
     * the drawn segment instead of the control's.
     */
    /** A user's tap on the market tab's segment [index] (3 news, 4 economic calendar, 5 buy/sell ratio), which turns its pager to that page. */
    fun page(a: MainActivity, index: Int) = Boot.tapSegment(find<MarketFragment>(a)!!.requireView().findViewById(jp.co.welvevik.ispeed_fx.R.id.segmented), index)

    /** After the top relay finished: it goes, the activity below comes back (restart, start, resume). */
    fun back() {
        relays.removeLastOrNull()?.pause()?.stop()?.destroy()
        top.restart().resume()
    }
}
