package jp.co.ixriria.ispeedfx.inquiry

import android.widget.Button
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.fxapi.APIGetExecList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.RelayActivity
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
        Commander.runCommand("open positionInquiry")
        a.find<PositionInquiryFragment>()?.isFetched = false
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
}
