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
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.OrderInquiryFragment
import jp.co.ixriria.ispeedfx.inquiry.PositionInquiryFragment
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

    @Test fun aBuyLimitWaitsInTheOrderListAndFillsWhenThePriceFallsToIt() {
        val a = startLoggedIn()
        Commander.runCommand("open newLO 2")
        Boot.waitUntil { a.find<OtherOrderFragment>()?.view?.let { views<OrderRateRow>(it).isNotEmpty() } == true }
        val root = a.find<OtherOrderFragment>()!!.requireView()
        pick(views<OrderBuySellRow>(root).single(), BuySellCode.BUY)
        val limit = Math.round((Market.ask(2) - 0.0100) * 100000) / 100000.0
        views<OrderRateRow>(root).first().setRate(limit)
        Boot.tap(views<OrderConfirmRow>(root).single().confirmButton!!)
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        // The result dialog's list: order history, executions, positions, chart, OK.
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }
        val list = views<ListView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        Boot.tap(list.getChildAt(0))
        Boot.waitUntil { confirm.isFinishing }
        OrderTestSupport.returnResult(a, confirm)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.rows?.isNotEmpty() == true }
        val order = a.find<OrderInquiryFragment>()!!.rows.single() as APIGetOrderHistory.Row
        assertEquals(2 to BuySellCode.BUY, order.currencyPairCode to order.buySell)

        Market.setBid(2, limit - 0.0020)
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.any { it is APIGetPositionList.Row } == true }
    }

    @Test fun anIFDOrdersItsCloseLegOnceTheFirstOrderFills() {
        val a = startLoggedIn()
        Commander.runCommand("open newIFD 2")
        Boot.waitUntil { a.find<OtherOrderFragment>()?.view?.let { views<OrderRateRow>(it).size == 2 } == true }
        val root = a.find<OtherOrderFragment>()!!.requireView()
        pick(views<OrderBuySellRow>(root).single(), BuySellCode.BUY)
        val entry = Math.round((Market.ask(2) - 0.0100) * 100000) / 100000.0
        val (first, close) = views<OrderRateRow>(root)
        first.setRate(entry)
        close.setRate(entry + 0.0200)
        Boot.tap(views<OrderConfirmRow>(root).single().confirmButton!!)
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }

        Market.setBid(2, entry - 0.0020)
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.any { it is APIGetPositionList.Row } == true }
        val position = a.find<PositionInquiryFragment>()!!.rows.single() as APIGetPositionList.Row
        assertEquals(10000, position.orderAmount)   // the close leg now waits on the new position
    }

    @Test fun theASStreamingAttentionShowsUntilTheUserTicksNotToSeeItAgain() {
        val a = startLoggedIn()
        fun attention() = Boot.fragments(a).filterIsInstance<OrderAttentionDialog>().firstOrNull { it.dialog?.isShowing == true }
        Commander.runCommand("open newLO 2")
        Boot.waitUntil { a.find<OtherOrderFragment>()?.view?.let { views<OrderRateRow>(it).isNotEmpty() } == true }
        val kind = a.find<OtherOrderFragment>()!!.orderKindSegmented!!
        // The order kind's first segment is AS streaming: its attention shows over the screen.
        Boot.tapSegment(kind, 0)
        Boot.waitUntil { attention()?.okButton != null }
        Boot.tap(attention()!!.checkBox!!)
        Boot.tap(attention()!!.okButton!!)
        Boot.waitUntil { attention() == null }
        assertEquals(false, App.preferences.attentionASStreamingOrder)
        // Picked again (after a limit order), AS streaming opens without it.
        Boot.tapSegment(kind, 1)
        Boot.tapSegment(kind, 0)
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); Thread.sleep(50) }
        assertNull(attention())
    }
}
