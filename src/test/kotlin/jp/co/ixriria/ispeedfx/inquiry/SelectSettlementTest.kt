/*
 * Tests settling chosen positions from the History pages. The positions helper opens a fresh
 * Positions page and returns its rows. openSelected puts a page into select mode, checks one row,
 * presses that page's done button and returns the settlement screen it starts. settle presses
 * Settle on that screen and waits for the result dialog, so it must run after openSelected. Each
 * test then reads the positions again to see what is left. close() resets the support state and
 * the market's price walk, which one test stops.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.view.View
import android.widget.Button
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.model.SelectSettlementFragment
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.listview.NGListFragment
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelectSettlementTest {
    /**
     * The price walk goes back to setWalk(0.3, 0.4, 500), because the streaming test sets its last
     * value to 0.
     */
    @After fun close() { OrderTestSupport.close(); stubs.Market.setWalk(0.3, 0.4, 500) }

    private fun positions(a: MainActivity): List<APIGetPositionList.Row> {
        openHistory(a, 1, fresh = true)   // a fresh Inquiry tab reads the list anew
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.isFetched == true }
        // Only position rows are returned; other row types in the list are filtered out.
        return a.find<PositionInquiryFragment>()!!.rows.filterIsInstance<APIGetPositionList.Row>()
    }

    /**
     * On the History page of list (fetched), the user taps the toolbar's select button, then the list's row at index
     * (it is checked), then the "done" button; returns the settlement screen once its order is set.
     */
    private fun openSelected(a: MainActivity, list: NGListFragment, index: Int, done: Button): RelayActivity {
        // The toolbar's first left button switches the list into select mode.
        Boot.tap(a.find<InquiryFragment>()!!.toolbar!!.leftButtons[0]!!)
        // Only list rows that hold a row_view are data rows; the one whose index matches is
        // tapped.
        Boot.tap(Boot.views<NGListRow>(list.requireView()).first { it.findViewById<View>(R.id.row_view) != null && it.index == index })
        Boot.waitUntil { done.isShown && done.isEnabled }
        Boot.tap(done)
        Boot.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val screen = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        // The test waits for both the order fragment's view and the static
        // SelectSettlementFragment.order. settle needs the Settle button and an order to send.
        Boot.waitUntil { screen.find<SelectSettlementFragment>()?.orderFragment?.view != null && SelectSettlementFragment.order != null }
        return screen
    }

    /** The visible "Settle" button with "skip confirmation" on (the default); the order goes out after its 0.3 s delay. */
    private fun settle(screen: RelayActivity) {
        val done = Boot.views<Button>(screen.window.decorView).single { it.id == R.id.done_confirm && it.isShown }
        Boot.tap(done)
        // Advancing the main looper by 400 ms passes the 0.3 s delay, so the order is sent before
        // the wait for its dialog.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
    }

    @Test fun thePickedPositionOfTheListIsSettled() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(11, BuySellCode.BUY, 20000)
        val rows = positions(a)
        val pi = a.find<PositionInquiryFragment>()!!
        // The 10000 position is picked by its amount rather than its place, since the rows come in
        // the order the server returns them.
        val screen = openSelected(a, pi, rows.indexOfFirst { it.positionAmount == 10000 }, pi.selectSettlementCompleteButton!!)
        settle(screen)
        assertEquals(listOf(20000), positions(a).map { it.positionAmount })
    }

    @Test fun thePickedSummaryRowSettlesEveryPositionOfItsPairAndSide() {
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(11, BuySellCode.BUY, 20000)
        openPosition(1, BuySellCode.SELL, 10000)
        openHistory(a, 0)
        Boot.waitUntil { a.find<PositionSummaryFragment>()?.isFetched == true }
        val ps = a.find<PositionSummaryFragment>()!!
        // The summary row for pair 11 joins both buys, 30000 in all, so settling it closes both.
        val index = ps.rows.indexOfFirst { (it as? APIGetPositionSummary.Row)?.currencyPairCode == 11 }
        val screen = openSelected(a, ps, index, ps.selectSettlementCompleteButton!!)
        settle(screen)
        assertEquals(listOf(1), positions(a).map { it.currencyPairCode })
    }

    @Test fun theStreamingTypeSettlesThePickedPositionAtTheShownPrice() {
        stubs.Market.setWalk(0.3, 0.4, 0)   // prices hold still: a loaded machine's delay moves no price beyond the slippage
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        positions(a)
        val pi = a.find<PositionInquiryFragment>()!!
        val screen = openSelected(a, pi, 0, pi.selectSettlementCompleteButton!!)
        val f = screen.find<SelectSettlementFragment>()!!
        // Segment 1 of the settlement order type is the streaming type, which the test then waits
        // to be able to confirm.
        Boot.tapSegment(f.settlementOrderTypeSegmented!!, 1)
        Boot.waitUntil { SelectSettlementFragment.doneConfirmButton!!.isEnabled }
        settle(screen)
        // A dialog text starting with "Settled 10000" shows that the whole position was settled.
        assertEquals(true, OrderTestSupport.dialogTexts().any { it.startsWith("Settled 10000") })
        assertEquals(emptyList<Any>(), positions(a))
    }
}
