/*
 * Places limit and IFD orders from the Trade tab's order page against the stub market, and checks
 * that the AS streaming attention dialog stays away once the user opts out. Each order test picks
 * a side, types its rates on the number pad, and confirms in a RelayActivity that the test builds
 * from the recorded intent. It then executes the order, moves the stub bid below the entry, and
 * waits for a position in History. orderPage is shared by all three tests: it opens the order page
 * for EUR/USD and picks an order kind. close() logs out after each test and empties the stub
 * customer's book.
 */
package jp.co.ixriria.ispeedfx.order

import android.os.Looper
import java.time.Duration
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.dialogs.OrderAttentionDialog
import org.junit.Assert.assertNull
import org.robolectric.Shadows.shadowOf
import android.widget.ListView
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import org.robolectric.shadows.ShadowDialog
import jp.co.ixriria.ispeedfx.Boot
import android.view.View
import jp.co.ixriria.ispeedfx.order.model.NewIFDOrder
import jp.co.ixriria.ispeedfx.order.model.NewLeaveOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.OrderInquiryFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmExecuteRow
import jp.co.ixriria.ispeedfx.order.row.OrderBuySellRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market

@RunWith(RobolectricTestRunner::class)
class OtherOrderTest {
    @After fun close() = OrderTestSupport.close()

    /** A tap on the right (Buy) or left (Sell) half of the row's segmented control. */
    private fun pick(row: OrderBuySellRow, side: BuySellCode) = Boot.tapSegment(row.buySellSegmented!!, if (side == BuySellCode.BUY) 1 else 0)

    /** The Trade tab's order page for EUR/USD, the order kind of index picked (1 limit, 2 IFD). */
    private fun orderPage(a: jp.co.ixriria.ispeedfx.MainActivity, kind: Int): View {
        OrderTestSupport.trade(a, 2, "EUR/USD")
        Boot.waitUntil { a.find<OtherOrderFragment>()?.orderKindSegmented != null }
        Boot.tapSegment(a.find<OtherOrderFragment>()!!.orderKindSegmented!!, kind)
        // Tapping a kind swaps the fragment's order model, and this waits until the model matches
        // the kind: 1 gives NewLeaveOrder and 2 gives NewIFDOrder. No other index can ever satisfy
        // this wait.
        Boot.waitUntil { a.find<OtherOrderFragment>()?.order?.let { it is NewLeaveOrder && kind == 1 || it is NewIFDOrder && kind == 2 } == true }
        return a.find<OtherOrderFragment>()!!.requireView()
    }

    @Test fun aBuyLimitWaitsInTheOrderListAndFillsWhenThePriceFallsToIt() {
        val a = startLoggedIn()
        val root = orderPage(a, 1)
        pick(views<OrderBuySellRow>(root).single(), BuySellCode.BUY)
        // The limit is 0.0100 under the ask, rounded to five decimals so float noise never reaches
        // the pad. For example, an ask of 1.12345 gives 1.11345, then 111345 after scaling, then
        // 1.11345.
        val limit = Math.round((Market.ask(11) - 0.0100) * 100000) / 100000.0
        // Locale.ROOT always gives a dot separator, whatever the default locale is, and type taps
        // one pad key per character.
        OrderTestSupport.type(views<OrderRateRow>(root).first().input!!, "%.5f".format(java.util.Locale.ROOT, limit))
        Boot.tap(views<OrderConfirmRow>(root).single().confirmButton!!)
        // Robolectric records the start of the confirm screen without running it, so
        // startedActivity checks its class and builds it.
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        // The result dialog's list: order history, executions, positions, chart, OK.
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }
        val list = views<ListView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        // Row 0 is the order history entry. Tapping it finishes the relay, and returnResult then
        // hands its result to the main activity, which shows the order list.
        Boot.tap(list.getChildAt(0))
        Boot.waitUntil { confirm.isFinishing }
        OrderTestSupport.returnResult(a, confirm)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.rows?.isNotEmpty() == true }
        // close() empties the book after each test, so the new limit is the only order.
        val order = a.find<OrderInquiryFragment>()!!.rows.single() as APIGetOrderHistory.Row
        assertEquals(11 to BuySellCode.BUY, order.currencyPairCode to order.buySell)

        // The bid moves 0.0020 under the limit (1.11345 becomes 1.11145 in the example above), so
        // the buy limit can fill.
        Market.setBid(11, limit - 0.0020)
        OrderTestSupport.history(a, 1)
        // The position list refreshes on the app's clock, hence clock = true. This wait is the
        // test's only check that the order filled.
        Boot.waitUntil(clock = true) { OrderTestSupport.positionRows(a).isNotEmpty() }
    }

    @Test fun anIFDOrdersItsCloseLegOnceTheFirstOrderFills() {
        val a = startLoggedIn()
        val root = orderPage(a, 2)
        pick(views<OrderBuySellRow>(root).single(), BuySellCode.BUY)
        val entry = Math.round((Market.ask(11) - 0.0100) * 100000) / 100000.0
        // The first rate row is the entry leg and the second is the close leg; any further rows
        // are ignored.
        val (first, close) = views<OrderRateRow>(root)
        OrderTestSupport.type(first.input!!, "%.5f".format(java.util.Locale.ROOT, entry))
        // The close leg is 0.0200 above the entry. %.5f rounds away the float noise of the sum,
        // for example 1.11345 plus 0.02 gives 1.13345.
        OrderTestSupport.type(close.input!!, "%.5f".format(java.util.Locale.ROOT, entry + 0.0200))
        Boot.tap(views<OrderConfirmRow>(root).single().confirmButton!!)
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }

        Market.setBid(11, entry - 0.0020)
        OrderTestSupport.history(a, 1)
        Boot.waitUntil(clock = true) { OrderTestSupport.positionRows(a).isNotEmpty() }
        val position = OrderTestSupport.positionRows(a).single()
        // No quantity was typed, so this is the amount the page starts with.
        assertEquals(10000, position.orderAmount)   // the close leg now waits on the new position
    }

    @Test fun theASStreamingAttentionShowsUntilTheUserTicksNotToSeeItAgain() {
        val a = startLoggedIn()
        fun attention() = Boot.fragments(a).filterIsInstance<OrderAttentionDialog>().firstOrNull { it.dialog?.isShowing == true }
        // orderPage has already picked the limit kind, so the tap on segment 0 below is a real
        // change of kind.
        val kind = orderPage(a, 1).let { a.find<OtherOrderFragment>()!!.orderKindSegmented!! }
        // The order kind's first segment is AS streaming: its attention shows over the screen.
        Boot.tapSegment(kind, 0)
        Boot.waitUntil { attention()?.okButton != null }
        // Ticking the box before OK is what stores the preference as false.
        Boot.tap(attention()!!.checkBox!!)
        Boot.tap(attention()!!.okButton!!)
        Boot.waitUntil { attention() == null }
        assertEquals(false, App.preferences.attentionASStreamingOrder)
        // Picked again (after a limit order), AS streaming opens without it.
        Boot.tapSegment(kind, 1)
        Boot.tapSegment(kind, 0)
        // Absence has no condition to wait on, so the test runs two seconds of looper clock with
        // short real sleeps in between, then checks that no dialog showed.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
        assertNull(attention())
    }
}
