/*
 * Checks cancelling and amending a pending limit order from the order list. orderList logs in,
 * places one buy limit for pair 11 at 0.9, opens the history and waits for its rows. Each test
 * then taps a row command and confirms through execute. The result is read from the list's
 * refreshed rows.
 */
package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.OrderInquiryFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.placeLimit
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmExecuteRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChangeCancelOrderTest {
    @After fun close() = OrderTestSupport.close()

    private fun orderList(): Pair<jp.co.ixriria.ispeedfx.MainActivity, OrderInquiryFragment> {
        val a = startLoggedIn()
        // This is the one order both tests act on; the amend test expects it to be the only row.
        placeLimit(11, BuySellCode.BUY, 10000, 0.9)
        OrderTestSupport.history(a, 2)
        // find returns null until the fragment exists, so this waits for both the screen and its
        // rows.
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.rows?.isNotEmpty() == true }
        return a to a.find<OrderInquiryFragment>()!!
    }

    /**
     * Taps the confirm screen's only execute row, where single() fails on none or several, then
     * returns once a result dialog shows.
     */
    private fun execute(a: jp.co.ixriria.ispeedfx.MainActivity, confirm: RelayActivity) {
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
    }

    @Test fun cancellingThePendingOrderTakesItOffTheList() {
        val (a, list) = orderList()
        // Row 0 is the order from orderList, and the command is found by its localized label.
        OrderTestSupport.tapRowCommand(list.requireView(), 0, getLocalized("OrderCancel"))
        execute(a, OrderTestSupport.startedActivity(a, RelayActivity::class.java))
        // The order list asks again when the order is done.
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.let { it.isFetched && it.rows.none { r -> r is APIGetOrderHistory.Row } } == true }
    }

    @Test fun changingTheRateAmendsTheOrder() {
        val (a, list) = orderList()
        OrderTestSupport.tapRowCommand(list.requireView(), 0, getLocalized("OrderCorrect"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderRateRow>(edit.window.decorView).isNotEmpty() }
        // Enters 0.95 in place of the order's 0.9.
        OrderTestSupport.type(views<OrderRateRow>(edit.window.decorView).first().input!!, "0.95")
        Boot.tap(views<OrderConfirmRow>(edit.window.decorView).single().confirmButton!!)
        // Confirming opens a second RelayActivity, started from the edit screen, where the change
        // is executed.
        execute(a, OrderTestSupport.startedActivity(edit, RelayActivity::class.java))
        // singleOrNull shows that the amend changed the order in place rather than adding one.
        Boot.waitUntil { (a.find<OrderInquiryFragment>()?.rows?.singleOrNull() as? APIGetOrderHistory.Row)?.orderRate == 0.95 }
    }
}
