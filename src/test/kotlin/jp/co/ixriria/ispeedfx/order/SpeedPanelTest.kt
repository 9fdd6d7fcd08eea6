package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.inquiry.PositionInquiryFragment
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import jp.co.ixriria.ispeedfx.screens.ASSpeedScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpeedPanelTest {
    @After fun close() = OrderTestSupport.close()

    @Test fun theSpeedPanelsBuySendsAnASStreamingOrderAtTheShownPrice() {
        val a = startLoggedIn()
        Commander.runCommand("open asSpeed 2")
        Boot.waitUntil { a.find<ASSpeedScreen>()?.view != null }
        val panel = a.find<ASSpeedScreen>()!!.chartPanel.speedPanel
        Boot.waitUntil { (panel.streamingPanel?.buyButton?.rate ?: 0.0) > 0 }
        if (App.isOrderLocked) panel.orderLock!!.performClick()
        val shown = panel.streamingPanel!!.buyButton!!.rate
        panel.streamingPanel!!.buyButton!!.performClick()
        Boot.waitUntil { OrderTestSupport.dialogTexts().any { it.startsWith("成行 買") } }
        Commander.runCommand("open positionInquiry")
        Boot.waitUntil { a.find<PositionInquiryFragment>()?.isFetched == true }
        val row = a.find<PositionInquiryFragment>()!!.rows.filterIsInstance<APIGetPositionList.Row>().single()
        assertEquals(2 to BuySellCode.BUY, row.currencyPairCode to row.buySellType)
        assertEquals(shown, row.openRate, shown * 1e-3)
    }
}
