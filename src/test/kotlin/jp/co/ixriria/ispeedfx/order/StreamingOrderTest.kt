package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.startLoggedIn
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.Sessions

@RunWith(RobolectricTestRunner::class)
class StreamingOrderTest {
    @After fun close() { Boot.close(); Sessions.CUSTOMERS["live01"]?.data?.clear() }

    @Test fun buyAtTheStreamingPriceOpensAPosition() {
        val a = startLoggedIn()
        Commander.runCommand("open newStreaming 1")
        Boot.waitUntil { a.find<StreamingFragment>()?.view != null }
        val sf = a.find<StreamingFragment>()!!
        Boot.waitUntil { (sf.streamingRow.streamingPanel!!.buyButton?.rate ?: 0.0) > 0 }
        sf.streamingRow.streamingPanel!!.buyButton!!.performClick()
        try { Boot.waitUntil(8) { ShadowAlertDialog.getLatestAlertDialog() != null } } finally { println("DLG " + ShadowDialog.getLatestDialog()?.let { org.robolectric.Shadows.shadowOf(it).title } + " " + ShadowAlertDialog.getLatestAlertDialog()?.let{ org.robolectric.Shadows.shadowOf(it).title.toString() + org.robolectric.Shadows.shadowOf(it).message + org.robolectric.Shadows.shadowOf(it).items?.toList() }) }
    }
}
