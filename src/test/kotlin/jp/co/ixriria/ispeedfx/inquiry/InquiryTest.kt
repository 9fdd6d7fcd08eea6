/*
 * Drives the History tab of a logged-in MainActivity against the stub server. Positions and orders
 * are opened through OrderTestSupport, openHistory taps through the tab bar to one segment, and
 * each test waits on the page fragment's rows or isFetched before asserting, because the pages
 * fetch asynchronously. One test moves StubServer.clock across midnight so a swap appears. Another
 * loads a saved language before the login. A third walks the filter screen, which the orders page
 * starts as a RelayActivity and which returns its result to the page. close() resets the support
 * state and puts the stub clock back.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import org.robolectric.Shadows.shadowOf
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market
import stubs.StubServer
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * The user's way to a History page: the tab bar's History button, then the page's segment (0 summary, 1 positions,
 * 2 orders, 3 contracts). fresh: first the Market tab, so the History tab comes back and reads its lists anew.
 */
internal fun openHistory(a: MainActivity, page: Int, fresh: Boolean = false) {
    // Tapping Market first makes the History tab come back anew, so its fragment reads its lists
    // again instead of showing what it fetched before.
    if (fresh) Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MARKET]!!)
    Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_INQUIRY]!!)
    // The fragment is created by the tab tap and may not be laid out yet, so the helper waits
    // until its segmented control is shown.
    Boot.waitUntil { a.find<InquiryFragment>()?.segmented?.isShown == true }
    val segmented = a.find<InquiryFragment>()!!.segmented!!
    Boot.tapSegment(segmented, page)
    // This check guards that the tap landed. A wrong page would leave the caller waiting on a
    // fragment that never appears.
    assertEquals(page, segmented.selectedIndex)
}

@RunWith(RobolectricTestRunner::class)
class InquiryTest {
    /**
     * StubServer.clock is shared, so it is put back to the system clock for the tests that follow.
     */
    @After fun close() { OrderTestSupport.close(); StubServer.clock = Clock.systemDefaultZone() }

    @Test fun positionListAndDetailShowTheOpenPosition() {
        // The stub's clock ten minutes short of midnight: the position is held over the day's rollover
        val midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant()
        // The offset is the time to the next local midnight less ten minutes. At 20:00 that is 3 h
        // 50 min, so the stub's clock reads 23:50.
        StubServer.clock = Clock.offset(Clock.systemDefaultZone(), Duration.between(Instant.now(), midnight).minusMinutes(10))
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        // Fifteen more minutes moves the stub from 23:50 to 00:05, past midnight, so the position
        // opened above has lived through one rollover.
        StubServer.clock = Clock.offset(StubServer.clock, Duration.ofMinutes(15))
        openHistory(a, 1)
        // The test waits until the single position row carries a nonzero totalSwap, the swap that
        // the rollover brings.
        Boot.waitUntil(clock = true) { (a.find<PositionInquiryFragment>()?.rows?.singleOrNull() as? APIGetPositionList.Row)?.totalSwap?.let { it != 0.0 } == true }
        val p = a.find<PositionInquiryFragment>()!!
        val row = p.rows.single() as APIGetPositionList.Row
        assertEquals(11, row.currencyPairCode)
        OrderTestSupport.tapRowCommand(p.requireView(), 0, getLocalized("PositionDetail"))
        // The row's PositionDetail command opens the detail in a RelayActivity. Its texts are read
        // only once the row's exec number shows there, so the page is filled.
        val detail = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { Boot.texts(detail.window.decorView).contains(row.execNumber) }
        val texts = Boot.texts(detail.window.decorView)
        assertTrue(texts.containsAll(listOf("EUR/USD", "10,000")))
        // a day's buy swap of 10,000
        assertEquals(Market.buySwap("live-usd", 11), texts[texts.indexOf(getLocalized("RollOver")) + 1].toDouble(), 0.011)
    }

    @Test fun summaryJoinsPositionsOfOnePairAndSide() {
        // A Chinese user's start: the saved language, loaded as the app's start loads it
        App.preferences.language = "zh-CN"; App.preferences.saveLanguage(); Logic.initLanguage(App.instance)
        val a = startLoggedIn()
        openPosition(11, BuySellCode.BUY, 10000)
        openPosition(11, BuySellCode.BUY, 20000)
        openPosition(11, BuySellCode.SELL, 10000)
        openHistory(a, 0)
        // Three positions give two rows, because the two pair 11 buys of 10000 and 20000 join into
        // one row of 30000.
        Boot.waitUntil { a.find<PositionSummaryFragment>()?.rows?.size == 2 }
        val rows = a.find<PositionSummaryFragment>()!!.rows.map { it as APIGetPositionSummary.Row }
        assertEquals(mapOf(BuySellCode.BUY to 30000, BuySellCode.SELL to 10000), rows.associate { it.buySellType to it.positionAmount })
        // each row draws its side as the server names it in the app's language
        fun sides() = Boot.views<PositionSummaryRowView>(Boot.layOut(a.find<PositionSummaryFragment>()!!.requireView())).map { it.displayValue(IndexPath(2, 0))?.text }
        // The Chinese side names come from the server, so the test waits for both of them instead
        // of checking once.
        Boot.waitUntil { sides().toSet() == setOf("买入", "卖出") }
    }

    @Test fun byDefaultOrdersShowOnlyWhatCanChangeAndExecutionsOnlyCloses() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        openHistory(a, 2)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.isFetched == true }
        // The executed opening order can no longer change, so under the default filter no order
        // row shows.
        assertTrue(a.find<OrderInquiryFragment>()!!.rows.none { it is APIGetOrderHistory.Row })
        openHistory(a, 3)
        Boot.waitUntil { a.find<ContractInquiryFragment>()?.isFetched == true }
        // An opening trade is not a close, so under the default filter the executions page shows
        // no exec row.
        assertTrue(a.find<ContractInquiryFragment>()!!.rows.none { it is APIGetExecList.Row })
    }

    @Test fun theOrderFilterShowsWhatThePickedRowsAsk() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        // This limit buy on pair 11 waits in the book, giving the filter a changeable order
        // besides the executed sell.
        OrderTestSupport.placeLimit(11, BuySellCode.BUY, 10000, 0.9)
        openHistory(a, 2)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.isFetched == true }
        // The orders page's Filter button opens the filter, its rows titled, each with its value.
        Boot.tap(a.find<InquiryFragment>()!!.toolbar!!.rightButtons[0]!!)
        // The filter opens as a new activity. The wait makes sure it has been started before
        // startedActivity picks it up.
        Boot.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val screen = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        // The test waits until the Done row exists before reading the filter's other rows.
        Boot.waitUntil { Boot.views<InquiryFilterDoneRow>(screen.window.decorView).isNotEmpty() }
        val rows = Boot.views<InquiryFilterRow>(screen.window.decorView)
        assertTrue(rows.filterIsInstance<InquiryFilterBuySellRow>().single().getTitleTextView()!!.text.isNotEmpty())
        // The date preset row must hold one button per preset, matched by their tags in exactly
        // this order.
        assertEquals(listOf("Today", "ThisWeek", "ThisMonth", "ThisYear", "Yesterday", "LastMonth", "LastYear"),
            Boot.views<Button>(rows.filterIsInstance<InquiryFilterDatePresetRow>().single()).map { it.tag })
        // Not only changeable orders, sells only: the executed sell shows, the waiting buy does not.
        Boot.tap(Boot.views<SwitchCompat>(rows.filterIsInstance<InquiryFilterOnlyEditableRow>().single()).single())
        // Segment 1 of the buy-sell control is the sell side, as the expected result of only the
        // pair 1 sell shows.
        Boot.tapSegment(rows.filterIsInstance<InquiryFilterBuySellRow>().single().getValueView() as SegmentedControl, 1)
        Boot.tap(Boot.views<InquiryFilterDoneRow>(screen.window.decorView).single().doneButton!!)
        Boot.waitUntil { screen.isFinishing }
        // This delivers the finished filter screen's result back to MainActivity, after which the
        // orders page fetches again.
        OrderTestSupport.returnResult(a, screen)
        // The wait also needs an order row, because isFetched alone could still refer to the
        // earlier list that had none.
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.let { it.isFetched && it.rows.any { r -> r is APIGetOrderHistory.Row } } == true }
        assertEquals(listOf(1 to BuySellCode.SELL), a.find<OrderInquiryFragment>()!!.rows.map { (it as APIGetOrderHistory.Row).let { r -> r.currencyPairCode to r.buySell } })
    }
}
