package jp.co.ixriria.ispeedfx.order

import android.os.Looper
import java.time.Duration
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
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
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

/** The chart panel's speed panel: it polls its pair's position and order power (APIGetASSpeedData) only while it shows; all-settle of its pair. */
@RunWith(RobolectricTestRunner::class)
class ChartPanelSpeedPanelTest {
    private val asked = AtomicInteger()
    private val served = StubServer.APIS["APIGetASSpeedData"]!!

    @Before fun count() { StubServer.APIS["APIGetASSpeedData"] = StubServer.Api { asked.incrementAndGet(); served.answer(it) } }
    @After fun close() { StubServer.APIS["APIGetASSpeedData"] = served; OrderTestSupport.close(); ViewState.chart = NGFXViews.multiChartPager }

    /** Seconds of the app's clock (the polling interval is one second), with the requests they start answered. */
    private fun pass(seconds: Long) = repeat(seconds.toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300) }

    @Test fun theASSpeedScreensPanelPollsOnlyWhileItsTabShows() {
        val a = startLoggedIn()
        OrderTestSupport.speed(a, 11)
        Boot.waitUntil { pass(1); asked.get() >= 2 }
        // The user goes to another tab; the order tab (and the screen in it) is detached.
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MARKET]!!)
        Boot.waitUntil { a.find<ASSpeedScreen>() == null }
        pass(1); asked.set(0)
        pass(3)
        assertEquals(0, asked.get())
        // Back on the order tab the screen's panel asks again.
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_ORDER]!!)
        Boot.waitUntil { pass(1); asked.get() >= 2 }
    }

    @Test fun theSingleChartsHiddenSpeedPanelDoesNotPoll() {
        val a = startLoggedIn()
        // The Chart tab's single-chart page.
        Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_CHART]!!)
        Boot.waitUntil { a.find<MultiChartRootFragment>()?.toolbar?.segmentedControl != null }
        Boot.tapSegment(a.find<MultiChartRootFragment>()!!.toolbar!!.segmentedControl!!, 2)
        // The chart's data comes in on the app's clock.
        Boot.waitUntil(clock = true) { a.find<SingleChartScreen>()?.takeIf { it.view != null }?.chartPanel?.chart?.core?.let { it.dataEndIndex > 10 } == true }
        pass(3)
        assertEquals(0, asked.get())
    }

    @Test fun theSpeedPanelsAllSettleClosesOnlyItsPair() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(1, BuySellCode.SELL, 10000)
        val panel = OrderTestSupport.speed(a, 11).chartPanel.speedPanel
        if (App.isOrderLocked) Boot.tap(OrderTestSupport.reveal(panel.orderLock!!))
        Boot.tap(OrderTestSupport.reveal(panel.streamingPanel!!.allSettlementButton!!))
        Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("All EUR/USD positions") } }
        OrderTestSupport.tapOK()
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains("Your positions have been settled.") }
        assertEquals(listOf(1), OrderTestSupport.positions(a).map { it.currencyPairCode })
    }
}
