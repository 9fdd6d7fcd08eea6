package jp.co.ixriria.ispeedfx.order

import android.os.Looper
import android.widget.TextView
import android.widget.ToggleButton
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.screens.ASSpeedScreen
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Market

@RunWith(RobolectricTestRunner::class)
class SpeedPanelTest {
    // Prices hold still while a test orders at the shown one (a tick between the shown price and the order may pass the slippage).
    @Before fun holdPrices() = Market.setWalk(0.3, 0.4, 0)
    @After fun close() { OrderTestSupport.close(); Market.setWalk(0.3, 0.4, 500) }

    private fun number(text: CharSequence) = text.toString().replace(",", "").toDouble()

    @Test fun theSpeedPanelsBuySendsAnASStreamingOrderAtTheShownPrice() {
        val a = startLoggedIn()
        val panel = OrderTestSupport.speed(a, 11).chartPanel.speedPanel
        Boot.waitUntil { (panel.streamingPanel?.buyButton?.rate ?: 0.0) > 0 }
        if (App.isOrderLocked) Boot.tap(OrderTestSupport.reveal(panel.orderLock!!))
        val shown = panel.streamingPanel!!.buyButton!!.rate
        // The panel's order power comes from the account (APIGetASSpeedData) before any order.
        Boot.waitUntil { panel.orderPowerLabel!!.text.isNotEmpty() }
        val power = panel.orderPowerLabel!!.text.toString()
        Boot.tap(OrderTestSupport.reveal(panel.streamingPanel!!.buyButton!!))
        Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("成行 買") } }
        // The position info shows the bought quantity and at which rate; the order power goes down.
        val info = panel.positionInfoView!!
        // The panel's data is polled each second of the app's clock.
        Boot.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); info.findViewById<TextView>(R.id.quantity_long).text == "10,000" }
        assertEquals(shown, info.findViewById<TextView>(R.id.rate_long).text.toString().toDouble(), shown * 1e-3)
        assertTrue(number(panel.orderPowerLabel!!.text) < number(power))
        val row = OrderTestSupport.positions(a).single()
        assertEquals(11 to BuySellCode.BUY, row.currencyPairCode to row.buySellType)
        assertEquals(shown, row.openRate, shown * 1e-3)
    }

    @Test fun thePairPickedOnTheTradeTabIsTheSpeedPanels() {
        val a = startLoggedIn()
        OrderTestSupport.speed(a, 11)
        // The Trade tab's streaming page shows the pair picker; the user picks USD/JPY there and goes back to speed.
        val trade = a.find<OrderFragment>()!!
        Boot.tapSegment(trade.toolbar!!.segmentedControl!!, 1)
        Boot.waitUntil { a.find<ASSpeedScreen>() == null }
        Boot.tap(trade.requireView().findViewById(R.id.target))
        Boot.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        Boot.tap(Boot.views<ToggleButton>(ShadowDialog.getLatestDialog().window!!.decorView).first { it.text == "USD/JPY" })
        Boot.tapSegment(trade.toolbar!!.segmentedControl!!, 0)
        Boot.waitUntil { a.find<ASSpeedScreen>()?.view != null }
        val panel = a.find<ASSpeedScreen>()!!.chartPanel.speedPanel
        Boot.waitUntil { (panel.streamingPanel?.buyButton?.rate ?: 0.0) > 0 }
        assertEquals(1, panel.currencyPairCode)
        assertEquals(Market.ask(1), panel.streamingPanel!!.buyButton!!.rate, 0.01)
    }
}
