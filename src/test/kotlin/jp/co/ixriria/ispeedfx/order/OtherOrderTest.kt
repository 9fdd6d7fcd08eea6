package jp.co.ixriria.ispeedfx.order

import android.view.MotionEvent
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
    private fun pick(row: OrderBuySellRow, side: BuySellCode) {
        val seg = row.buySellSegmented!!
        val x = seg.width * if (side == BuySellCode.BUY) 0.75f else 0.25f
        seg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, seg.height / 2f, 0))
    }

    @Test fun aBuyLimitWaitsInTheOrderListAndFillsWhenThePriceFallsToIt() {
        val a = startLoggedIn()
        Commander.runCommand("open newLO 2")
        Boot.waitUntil { a.find<OtherOrderFragment>()?.view?.let { views<OrderRateRow>(it).isNotEmpty() } == true }
        val root = a.find<OtherOrderFragment>()!!.requireView()
        pick(views<OrderBuySellRow>(root).single(), BuySellCode.BUY)
        val limit = Math.round((Market.ask(2) - 0.0100) * 100000) / 100000.0
        views<OrderRateRow>(root).first().setRate(limit)
        views<OrderConfirmRow>(root).single().confirmButton!!.performClick()
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!.performClick()
        // The result dialog's list: order history, executions, positions, chart, OK.
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }
        val list = views<ListView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        list.performItemClick(list.getChildAt(0), 0, 0)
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
        views<OrderConfirmRow>(root).single().confirmButton!!.performClick()
        val confirm = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!.performClick()
        Boot.waitUntil { OrderTestSupport.dialogTexts().contains(getLocalized("ToOrderInquiry")) }

        Market.setBid(2, entry - 0.0020)
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.any { it is APIGetPositionList.Row } == true }
        val position = a.find<PositionInquiryFragment>()!!.rows.single() as APIGetPositionList.Row
        assertEquals(10000, position.orderAmount)   // the close leg now waits on the new position
    }
}
