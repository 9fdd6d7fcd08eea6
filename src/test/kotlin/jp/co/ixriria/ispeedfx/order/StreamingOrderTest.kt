/*
 * Sends AS streaming market orders for USD/JPY from the Trade tab's streaming page to the stub
 * trading server, and reads the result dialog that comes back. openStreaming logs in, opens page 1
 * with the pair, waits for a live buy rate and opens the order lock. Each test then taps Buy or
 * Sell and waits until the dialog's joined texts contain the expected message. Trading.initialCash
 * is stub state shared across tests, so the margin test sets it back in a finally block.
 */
package jp.co.ixriria.ispeedfx.order

import android.app.AlertDialog
import android.widget.ListView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.PositionInquiryFragment
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.Boot.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Trading
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StreamingOrderTest {
    @After fun close() = OrderTestSupport.close()

    private fun openStreaming(): StreamingFragment {
        val a = startLoggedIn()
        OrderTestSupport.trade(a, 1, "USD/JPY")
        Boot.waitUntil { a.find<StreamingFragment>()?.view != null }
        val sf = a.find<StreamingFragment>()!!
        // A rate above zero means the first price has arrived; ?: 0.0 keeps the wait false while
        // the panel or button is still missing.
        Boot.waitUntil { (sf.streamingRow.streamingPanel!!.buyButton?.rate ?: 0.0) > 0 }
        // The panel starts locked; the user opens the lock first.
        if (App.isOrderLocked) Boot.tap(sf.streamingRow.streamingPanel!!.orderLockHK!!)
        return sf
    }

    /** The texts of the dialog on top, joined by "|". */
    private fun dialogText(): String? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { Boot.texts(it.window!!.decorView).joinToString("|") }

    @Test fun buyAtTheStreamingPriceOpensAPosition() {
        val sf = openStreaming()
        Boot.tap(sf.streamingRow.streamingPanel!!.buyButton!!)
        // The result dialog: the server's message over a list (order history, executions, positions, chart, OK).
        Boot.waitUntil { dialogText()?.contains("Bought 10000 USD/JPY") == true }
        val list = views<ListView>(ShadowDialog.getLatestDialog().window!!.decorView).single()
        // Child 2 is the positions entry, which opens the History tab's position list.
        Boot.tap(list.getChildAt(2))
        val a = sf.requireActivity()
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        val row = a.find<PositionInquiryFragment>()!!.rows.single() as APIGetPositionList.Row
        assertEquals(1 to BuySellCode.BUY, row.currencyPairCode to row.buySellType)
    }

    @Test fun aQuantityOfZeroIsRaisedToTheMinimumUnit() {
        val sf = openStreaming()
        OrderTestSupport.type(sf.quantityRow.numericInput!!, "0")
        // A typed 0 is shown as 1, the smallest unit. The sell that follows is still reported as
        // 10000 sold.
        assertEquals("1", sf.quantityRow.numericInput!!.valueButton!!.text.toString())
        Boot.tap(sf.streamingRow.streamingPanel!!.sellButton!!)
        Boot.waitUntil { dialogText()?.contains("Sold 10000 USD/JPY") == true }
    }

    @Test fun anOrderBeyondTheMarginShowsTheServersMessage() {
        // With this little cash, the stub server refuses the 10000-unit sell for margin, and the
        // app shows the server's text.
        Trading.initialCash = 100.0
        try {
            val sf = openStreaming()
            Boot.tap(sf.streamingRow.streamingPanel!!.sellButton!!)
            Boot.waitUntil { dialogText()?.contains("Insufficient margin") == true }
        } finally { Trading.initialCash = 1_000_000.0 }
    }
}
