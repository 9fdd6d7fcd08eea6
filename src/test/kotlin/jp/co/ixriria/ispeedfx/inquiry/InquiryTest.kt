package jp.co.ixriria.ispeedfx.inquiry

import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import jp.co.ixriria.ispeedfx.Boot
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

/**
 * The user's way to a History page: the tab bar's History button, then the page's segment (0 summary, 1 positions,
 * 2 orders, 3 contracts). fresh: first the Market tab, so the History tab comes back and reads its lists anew.
 */
internal fun openHistory(a: MainActivity, page: Int, fresh: Boolean = false) {
    if (fresh) Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_MARKET]!!)
    Boot.tap(a.tabBar.tabButtons[NG.TAB_TAG_INQUIRY]!!)
    Boot.waitUntil { a.find<InquiryFragment>()?.segmented?.isShown == true }
    val segmented = a.find<InquiryFragment>()!!.segmented!!
    Boot.tapSegment(segmented, page)
    assertEquals(page, segmented.selectedIndex)
}

@RunWith(RobolectricTestRunner::class)
class InquiryTest {
    @After fun close() = OrderTestSupport.close()

    @Test fun positionListAndDetailShowTheOpenPosition() {
        val a = startLoggedIn()
        openPosition(2, BuySellCode.BUY, 10000)
        openHistory(a, 1)
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        val p = a.find<PositionInquiryFragment>()!!
        val row = p.rows.single() as APIGetPositionList.Row
        assertEquals(2, row.currencyPairCode)
        OrderTestSupport.tapRowCommand(p.requireView(), 0, getLocalized("PositionDetail"))
        val detail = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { Boot.texts(detail.window.decorView).contains(row.execNumber) }
        assertTrue(Boot.texts(detail.window.decorView).containsAll(listOf("EUR/USD", "10,000")))
    }

    @Test fun summaryJoinsPositionsOfOnePairAndSide() {
        val a = startLoggedIn()
        openPosition(2, BuySellCode.BUY, 10000)
        openPosition(2, BuySellCode.BUY, 20000)
        openPosition(2, BuySellCode.SELL, 10000)
        openHistory(a, 0)
        Boot.waitUntil { a.find<PositionSummaryFragment>()?.rows?.size == 2 }
        val rows = a.find<PositionSummaryFragment>()!!.rows.map { it as APIGetPositionSummary.Row }
        assertEquals(mapOf(BuySellCode.BUY to 30000, BuySellCode.SELL to 10000), rows.associate { it.buySellType to it.positionAmount })
    }

    @Test fun byDefaultOrdersShowOnlyWhatCanChangeAndExecutionsOnlyCloses() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        openHistory(a, 2)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.isFetched == true }
        assertTrue(a.find<OrderInquiryFragment>()!!.rows.none { it is APIGetOrderHistory.Row })
        openHistory(a, 3)
        Boot.waitUntil { a.find<ContractInquiryFragment>()?.isFetched == true }
        assertTrue(a.find<ContractInquiryFragment>()!!.rows.none { it is APIGetExecList.Row })
    }

    @Test fun theOrderFilterShowsWhatThePickedRowsAsk() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        OrderTestSupport.placeLimit(2, BuySellCode.BUY, 10000, 0.9)
        openHistory(a, 2)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.isFetched == true }
        // The orders page's Filter button opens the filter, its rows titled, each with its value.
        Boot.tap(a.find<InquiryFragment>()!!.toolbar!!.rightButtons[0]!!)
        Boot.waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val screen = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { Boot.views<InquiryFilterDoneRow>(screen.window.decorView).isNotEmpty() }
        val rows = Boot.views<InquiryFilterRow>(screen.window.decorView)
        assertTrue(rows.filterIsInstance<InquiryFilterBuySellRow>().single().getTitleTextView()!!.text.isNotEmpty())
        assertEquals(listOf("Today", "ThisWeek", "ThisMonth", "ThisYear", "Yesterday", "LastMonth", "LastYear"),
            Boot.views<Button>(rows.filterIsInstance<InquiryFilterDatePresetRow>().single()).map { it.tag })
        // Not only changeable orders, sells only: the executed sell shows, the waiting buy does not.
        Boot.tap(Boot.views<SwitchCompat>(rows.filterIsInstance<InquiryFilterOnlyEditableRow>().single()).single())
        Boot.tapSegment(rows.filterIsInstance<InquiryFilterBuySellRow>().single().getValueView() as SegmentedControl, 1)
        Boot.tap(Boot.views<InquiryFilterDoneRow>(screen.window.decorView).single().doneButton!!)
        Boot.waitUntil { screen.isFinishing }
        OrderTestSupport.returnResult(a, screen)
        Boot.waitUntil { a.find<OrderInquiryFragment>()?.let { it.isFetched && it.rows.any { r -> r is APIGetOrderHistory.Row } } == true }
        assertEquals(listOf(1 to BuySellCode.SELL), a.find<OrderInquiryFragment>()!!.rows.map { (it as APIGetOrderHistory.Row).let { r -> r.currencyPairCode to r.buySell } })
    }
}
