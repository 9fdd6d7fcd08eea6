package jp.co.ixriria.ispeedfx.order

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.positions
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.screens.CircleScreen
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import stubs.Market
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class CircleMeterTest {
    // Prices hold still while a test orders at the shown one (a tick between the shown price and the order may pass the slippage).
    @Before fun holdPrices() = Market.setWalk(0.3, 0.4, 0)
    @After fun close() { OrderTestSupport.close(); Market.setWalk(0.3, 0.4, 500) }

    /** The circle meter for EUR/USD, its prices shown and the order lock opened. */
    private fun circleMeter(a: MainActivity): View {
        Commander.runCommand("open circleMeter 11")
        Boot.waitUntil { a.find<CircleScreen>()?.view != null }
        val root = a.find<CircleScreen>()!!.requireView()
        OrderTestSupport.passCircleIntro(root)
        Boot.waitUntil { root.findViewById<CircleStreamingButton>(R.id.buy_button).rate > 0 }
        if (App.isOrderLocked) Boot.tap(root.findViewById<View>(R.id.streaming_order_lock_button))
        return root
    }

    /** A tap on a circle button once the window is drawn, as a device draws what it shows (the button's hit circle is set when it is drawn). */
    private fun tapCircle(root: View, id: Int) {
        val button = root.findViewById<CircleStreamingButton>(id)
        Boot.layOut(button).let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        Boot.tap(button)
    }

    @Test fun theBuyButtonSendsAnASStreamingOrderAtTheShownPriceAndShowsTheExecutedRate() {
        val a = startLoggedIn()
        val root = circleMeter(a)
        val shown = root.findViewById<CircleStreamingButton>(R.id.buy_button).rate
        tapCircle(root, R.id.buy_button)
        val executed = root.findViewById<TextView>(R.id.execution_buy_rate_text)
        Boot.waitUntil { executed.visibility == View.VISIBLE }
        val row = positions(a).single()
        assertEquals(11 to BuySellCode.BUY, row.currencyPairCode to row.buySellType)
        assertEquals(shown, row.openRate, shown * 1e-3)
        assertEquals(row.openRate, executed.text.toString().toDouble(), 1e-9)
    }

    @Test fun aSellShowsItsRateOnTheSellSideAndHidesTheBuyOne() {
        val a = startLoggedIn()
        val root = circleMeter(a)
        tapCircle(root, R.id.buy_button)
        Boot.waitUntil { root.findViewById<View>(R.id.execution_buy_rate_text).visibility == View.VISIBLE }
        // The sell settles the bought position (AS streaming settles the opposite side first); the circles take no tap
        // within 0.5 s of the last order.
        Thread.sleep(600)
        tapCircle(root, R.id.sell_button)
        val sold = root.findViewById<TextView>(R.id.execution_sell_rate_text)
        Boot.waitUntil { sold.visibility == View.VISIBLE }
        assertEquals(View.GONE, root.findViewById<View>(R.id.execution_buy_rate_text).visibility)
        assertEquals(root.findViewById<CircleStreamingButton>(R.id.sell_button).rate, sold.text.toString().toDouble(), 1e-3)
        assertEquals(emptyList<APIGetPositionList.Row>(), positions(a))
    }

    @Test fun anOrderThePriceMovedAwayFromShowsTheServersMessageAndNoRate() {
        val a = startLoggedIn()
        val root = circleMeter(a)
        val shown = root.findViewById<CircleStreamingButton>(R.id.buy_button).rate
        // The price jumps before the tap's order reaches the server; the order's slippage does not cover it.
        val served = StubServer.APIS["APIASStreamingOrder"]!!
        StubServer.APIS["APIASStreamingOrder"] = StubServer.Api { Market.setBid(11, shown + 0.01); served.answer(it) }
        try {
            tapCircle(root, R.id.buy_button)
            Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("Not executed") } }
        } finally { StubServer.APIS["APIASStreamingOrder"] = served }
        assertEquals(View.GONE, root.findViewById<View>(R.id.execution_buy_rate_text).visibility)
        assertEquals(emptyList<APIGetPositionList.Row>(), positions(a))
    }

    @Test fun settleAllFromTheMeterClosesOnlyItsPair() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.SELL, 10000)
        openPosition(1, BuySellCode.BUY, 10000)
        Boot.tap(circleMeter(a).findViewById<View>(R.id.all_payments_button))
        Boot.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        OrderTestSupport.tapOK()
        OrderTestSupport.history(a, 1)
        Boot.waitUntil(clock = true) { OrderTestSupport.positionRows(a).map { it.currencyPairCode } == listOf(1) }
    }
}
