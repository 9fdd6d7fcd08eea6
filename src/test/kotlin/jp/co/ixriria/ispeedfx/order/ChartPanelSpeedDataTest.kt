package jp.co.ixriria.ispeedfx.order

import android.os.Looper
import java.time.Duration
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.screens.ASSpeedScreen
import jp.co.ixriria.ispeedfx.screens.SingleChartScreen
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** The chart panel's speed panel polls its pair's position and order power (APIGetASSpeedData) only while it shows. */
@RunWith(RobolectricTestRunner::class)
class ChartPanelSpeedDataTest {
    private val asked = AtomicInteger()
    private val served = StubServer.APIS["APIGetASSpeedData"]!!

    @Before fun count() { StubServer.APIS["APIGetASSpeedData"] = StubServer.Api { asked.incrementAndGet(); served.answer(it) } }
    @After fun close() { StubServer.APIS["APIGetASSpeedData"] = served; OrderTestSupport.close(); ViewState.chart = NGFXViews.multiChartPager }

    /** Seconds of the app's clock (the polling interval is one second), with the requests they start answered. */
    private fun pass(seconds: Long) = repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300) }

    @Test fun theASSpeedScreensPanelPollsOnlyWhileItsTabShows() {
        val a = startLoggedIn()
        Commander.runCommand("open ${NGFXViews.asSpeed} 2")
        Boot.waitUntil { a.find<ASSpeedScreen>()?.view != null }
        Boot.waitUntil { pass(1); asked.get() >= 2 }
        // The user goes to another tab; the order tab (and the screen in it) is detached.
        a.selectTab(NG.TAB_TAG_MARKET)
        Boot.waitUntil { a.find<ASSpeedScreen>() == null }
        pass(1); asked.set(0)
        pass(3)
        assertEquals(0, asked.get())
        // Back on the order tab the screen's panel asks again.
        a.selectTab(NG.TAB_TAG_ORDER)
        Boot.waitUntil { pass(1); asked.get() >= 2 }
    }

    @Test fun theSingleChartsHiddenSpeedPanelDoesNotPoll() {
        val a = startLoggedIn()
        Commander.runCommand("open ${NGFXViews.singleChart} 2 h1 Bid")
        Boot.waitUntil { a.find<SingleChartScreen>()?.takeIf { it.view != null }?.chartPanel?.chart?.core?.let { it.dataEndIndex > 10 } == true }
        pass(3)
        assertEquals(0, asked.get())
    }
}
