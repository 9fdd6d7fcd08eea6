/*
 * Tests the settlement paths of a logged-in MainActivity against the stub market. They cover
 * settle-all from the side menu and from the History summary, limit and streaming settlements from
 * a position row's command, and the warning for a streaming quantity above what is orderable.
 * settleAll takes the tap that opens its screen as a lambda, so both settle-all entry points share
 * the steps on the RelayActivity it starts. positions reads the list anew through a fresh History
 * tab, and every test ends by checking it. Prices are moved through stubs.Market, and the quantity
 * test restores the price walk in a finally block.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.MenuView
import org.robolectric.Shadows.shadowOf
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.comma
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmExecuteRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderQuantityRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingRow
import org.junit.After
import stubs.Market
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementTest {
    @After fun close() = OrderTestSupport.close()

    /**
     * Settle-all as the button that open() taps opens it: the user picks the pair (all pairs without one) and settles;
     * confirm: with "skip confirmation" switched off, through the confirmation step.
     */
    private fun settleAll(a: jp.co.ixriria.ispeedfx.MainActivity, pair: String?, confirm: Boolean = false, open: () -> Unit) {
        open()
        Boot.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val screen = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        val pairs = screen.findViewById<ViewGroup>(R.id.pair_button_area)
        // Pair buttons are added after the screen opens, so the test waits for them before picking
        // one.
        Boot.waitUntil { pairs.childCount > 0 }
        val skip = screen.findViewById<SwitchCompat>(R.id.confirm_omit_switch)
        // The switch is tapped only when its state equals confirm. With confirm true and skip on,
        // the tap turns skip off; with confirm false and skip off, it turns skip on.
        if (skip.isChecked == confirm) Boot.tap(skip)
        // Without a pair, the test taps the all-pairs button; otherwise it taps the single pair
        // button whose text matches, such as EUR/USD.
        Boot.tap(if (pair == null) screen.findViewById<Button>(R.id.currency_pair_all) else views<Button>(pairs).single { it.text == pair })
        val settle = screen.findViewById<Button>(R.id.done_confirm)
        assertFalse(settle.isShown)   // the confirmation's button shows on its own step only
        // With skip off, done leads to the confirmation step and hides itself, which the next
        // lines check. With skip on, done sends the settlement directly.
        Boot.tap(screen.findViewById<Button>(R.id.done))
        if (confirm) {
            assertFalse(screen.findViewById<Button>(R.id.done).isShown)
            Boot.tap(settle)
        }
        // The result dialog marks the settlement as finished, so the positions read after it
        // reflect the settlement.
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
    }

    private fun positions(a: jp.co.ixriria.ispeedfx.MainActivity): List<APIGetPositionList.Row> {
        openHistory(a, 1, fresh = true)   // a fresh Inquiry tab reads the list anew
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.isFetched == true }
        return a.find<PositionInquiryFragment>()!!.rows.filterIsInstance<APIGetPositionList.Row>()
    }

    @Test fun settleAllClosesEveryPositionIntoTheExecutions() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(1, BuySellCode.SELL, 20000)
        // The side menu's settle-all.
        settleAll(a, null) {
            Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MENU]!!)
            val menu = a.findViewById<MenuView>(R.id.menu)
            // The test waits for the side menu to become visible before tapping its settle-all
            // button.
            Boot.waitUntil(5, clock = true) { menu.visibility == android.view.View.VISIBLE }
            Boot.tap(menu.button_order_all_settlement!!)
        }
        assertEquals(emptyList<Any>(), positions(a))
        openHistory(a, 3)
        // Two executions are expected, one for each closed position, with pairs 1 and 11.
        Boot.waitUntil { a.find<ContractInquiryFragment>()?.rows?.size == 2 }
        assertEquals(setOf(1, 11), a.find<ContractInquiryFragment>()!!.rows.map { (it as APIGetExecList.Row).currencyPairCode }.toSet())
    }

    @Test fun settleAllOfOnePairLeavesTheOthers() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(1, BuySellCode.SELL, 20000)
        // The History summary's settle-all (its toolbar's right button), with its confirmation step.
        settleAll(a, "EUR/USD", confirm = true) {
            openHistory(a, 0)
            Boot.waitUntil { a.find<PositionSummaryFragment>()?.isFetched == true }
            Boot.tap(a.find<InquiryFragment>()!!.toolbar!!.rightButtons[0]!!)
        }
        // Pair 11 is EUR/USD, so only the pair 1 sell is left.
        assertEquals(listOf(1), positions(a).map { it.currencyPairCode })
    }

    @Test fun aLimitSettlementFromThePositionRowClosesItWhenThePriceReachesIt() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openHistory(a, 1)
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        OrderTestSupport.tapRowCommand(a.find<PositionInquiryFragment>()!!.requireView(), 0, getLocalized("SettlementLeaveOrder"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderRateRow>(edit.window.decorView).isNotEmpty() }
        // the order power shows as the page opens, before any later account update
        assertEquals(jp.co.ixriria.ispeedfx.App.accountMarginInfo!!.orderPower.comma, edit.findViewById<android.view.View>(R.id.order_power_area).findViewById<android.widget.TextView>(R.id.order_power).text.toString())
        // The limit is the bid plus 0.0100, rounded to five decimals. A bid of 1.08234 gives
        // 1.09234.
        val limit = Math.round((Market.bid(11) + 0.0100) * 100000) / 100000.0
        // Locale.ROOT keeps a dot as the decimal mark, whatever the device's default locale.
        OrderTestSupport.type(views<OrderRateRow>(edit.window.decorView).first().input!!, "%.5f".format(java.util.Locale.ROOT, limit))
        Boot.tap(views<OrderConfirmRow>(edit.window.decorView).single().confirmButton!!)
        // The confirmation screen is started from the edit screen, so it is looked up on edit, not
        // on a.
        val confirm = OrderTestSupport.startedActivity(edit, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        Boot.tap(views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!)
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
        // The limit lies above the bid, so the position still stands after the order is placed.
        assertEquals(1, positions(a).size)
        // Raising the bid to 0.0020 past the limit lets the waiting limit settle the buy, and the
        // list read after it is empty.
        Market.setBid(11, limit + 0.0020)
        assertEquals(emptyList<Any>(), positions(a))
    }

    @Test fun aStreamingSettlementFromThePositionRowClosesItAtOnce() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        openHistory(a, 1)
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        OrderTestSupport.tapRowCommand(a.find<PositionInquiryFragment>()!!.requireView(), 0, getLocalized("SettlementStreaming"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        // The test waits until the panel's buy button holds a rate above zero, so the tap below
        // trades at a shown price.
        Boot.waitUntil { views<OrderStreamingRow>(edit.window.decorView).any { (it.streamingPanel?.buyButton?.rate ?: 0.0) > 0 } }
        val panel = views<OrderStreamingRow>(edit.window.decorView).single().streamingPanel!!
        // If the app has its order lock on, it is released through the panel before trading.
        if (jp.co.ixriria.ispeedfx.App.isOrderLocked) Boot.tap(panel.orderLockHK!!)
        // The position is a sell, so tapping buy settles it.
        Boot.tap(panel.buyButton!!)
        Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("Settled 10000 USD/JPY") } }
        assertEquals(emptyList<Any>(), positions(a))
    }

    @Test fun raisingAStreamingSettlementPastItsOrderableQuantityWarns() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 20000)
        // A limit settlement of 10000 waits on the position, so 10000 of its 20000 is orderable.
        val held = positions(a).single()
        // The 10000 limit settlement is placed straight through its API rather than the UI. Its
        // GTC expiry keeps that part of the position bound.
        val limit = SettlementLeaveOrder().apply {
            positions = listOf(SettlementPosition(held)); quantity = 10000; expiration = ExpirationCode.GTC
            // The rate sits 0.0200 above the bid, so the order waits instead of filling at once.
            rate = Math.round((Market.bid(11) + 0.0200) * 100000) / 100000.0
        }
        var done = false
        // If the API reports an error, check fails the test with the error's text. done becomes
        // true only on success.
        limit.createExecutionOrderAPI()!!.invoke { _, _, s -> check(s == null) { s!! }; done = true }
        Boot.waitUntil { done }
        // The list is reloaded so that the row command below acts on the current row.
        positions(a)
        OrderTestSupport.tapRowCommand(a.find<PositionInquiryFragment>()!!.requireView(), 0, getLocalized("SettlementStreaming"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderQuantityRow>(edit.window.decorView).isNotEmpty() }
        // The user raises the quantity from the orderable 10000 to the whole 20000; the warning comes with the
        // change itself (prices hold, so no rate update checks the quantity again).
        Market.setWalk(0.3, 0.4, 0)
        try {
            OrderTestSupport.type(views<OrderQuantityRow>(edit.window.decorView).single().numericInput!!, "2")
            // The warning is read at once, without a wait, because it must come with the quantity
            // change itself.
            assertTrue(OrderTestSupport.dialogTexts().contains(getLocalized("MSG_1540")))
        } finally { Market.setWalk(0.3, 0.4, 500) }
    }
}
