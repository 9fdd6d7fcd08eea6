package jp.co.ixriria.ispeedfx.inquiry

import android.widget.Button
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.openPosition
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmExecuteRow
import jp.co.ixriria.ispeedfx.order.row.OrderConfirmRow
import jp.co.ixriria.ispeedfx.order.row.OrderRateRow
import jp.co.ixriria.ispeedfx.order.row.OrderStreamingRow
import org.junit.After
import stubs.Market
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementTest {
    @After fun close() = OrderTestSupport.close()

    private fun settleAll(a: jp.co.ixriria.ispeedfx.MainActivity, command: String) {
        Commander.runCommand(command)
        val screen = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { screen.find<AllSettlementFragment>()?.view != null }
        screen.findViewById<Button>(R.id.done).performClick()
        screen.findViewById<Button>(R.id.done_confirm).performClick()
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
    }

    private fun positions(a: jp.co.ixriria.ispeedfx.MainActivity): List<APIGetPositionList.Row> {
        a.selectTab(NG.TAB_TAG_MARKET)   // a fresh Inquiry tab reads the list anew
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.isFetched == true }
        return a.find<PositionInquiryFragment>()!!.rows.filterIsInstance<APIGetPositionList.Row>()
    }

    @Test fun settleAllClosesEveryPositionIntoTheExecutions() {
        val a = startLoggedIn()
        openPosition(2, BuySellCode.BUY, 10000)
        openPosition(1, BuySellCode.SELL, 20000)
        settleAll(a, "open allSettlementOrder")
        assertEquals(emptyList<Any>(), positions(a))
        Commander.runCommand("open contractInquiry")
        Boot.waitUntil { a.find<ContractInquiryFragment>()?.rows?.size == 2 }
        assertEquals(setOf(1, 2), a.find<ContractInquiryFragment>()!!.rows.map { (it as APIGetExecList.Row).currencyPairCode }.toSet())
    }

    @Test fun settleAllOfOnePairLeavesTheOthers() {
        val a = startLoggedIn()
        openPosition(2, BuySellCode.BUY, 10000)
        openPosition(1, BuySellCode.SELL, 20000)
        settleAll(a, "open allSettlementOrder 2")
        assertEquals(listOf(1), positions(a).map { it.currencyPairCode })
    }

    @Test fun aLimitSettlementFromThePositionRowClosesItWhenThePriceReachesIt() {
        val a = startLoggedIn()
        openPosition(2, BuySellCode.BUY, 10000)
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        OrderTestSupport.tapRowCommand(a.find<PositionInquiryFragment>()!!.requireView(), 0, getLocalized("SettlementLeaveOrder"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderRateRow>(edit.window.decorView).isNotEmpty() }
        val limit = Math.round((Market.bid(2) + 0.0100) * 100000) / 100000.0
        views<OrderRateRow>(edit.window.decorView).first().setRate(limit)
        views<OrderConfirmRow>(edit.window.decorView).single().confirmButton!!.performClick()
        val confirm = OrderTestSupport.startedActivity(edit, RelayActivity::class.java)
        Boot.waitUntil { views<OrderConfirmExecuteRow>(confirm.window.decorView).isNotEmpty() }
        views<OrderConfirmExecuteRow>(confirm.window.decorView).single().executeButton!!.performClick()
        Boot.waitUntil { OrderTestSupport.dialogTexts().isNotEmpty() }
        assertEquals(1, positions(a).size)
        Market.setBid(2, limit + 0.0020)
        assertEquals(emptyList<Any>(), positions(a))
    }

    @Test fun aStreamingSettlementFromThePositionRowClosesItAtOnce() {
        val a = startLoggedIn()
        openPosition(1, BuySellCode.SELL, 10000)
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.rows?.isNotEmpty() == true }
        OrderTestSupport.tapRowCommand(a.find<PositionInquiryFragment>()!!.requireView(), 0, getLocalized("SettlementStreaming"))
        val edit = OrderTestSupport.startedActivity(a, RelayActivity::class.java)
        Boot.waitUntil { views<OrderStreamingRow>(edit.window.decorView).any { (it.streamingPanel?.buyButton?.rate ?: 0.0) > 0 } }
        val panel = views<OrderStreamingRow>(edit.window.decorView).single().streamingPanel!!
        if (jp.co.ixriria.ispeedfx.App.isOrderLocked) panel.orderLockHK!!.performClick()
        panel.buyButton!!.performClick()
        Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("Settled 10000 USD/JPY") } }
        assertEquals(emptyList<Any>(), positions(a))
    }
}
