package jp.co.ixriria.ispeedfx.inquiry

import jp.co.ixriria.ispeedfx.*
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Probe {
    @After fun close() = Boot.close()
    @Test fun probe() {
        val a = OrderTestSupport.startLoggedIn()
        OrderTestSupport.openPosition(2, BuySellCode.BUY, 10000)
        Commander.runCommand("open positionInquiry")
        try { Boot.waitUntil(4) { false } } catch (e: Throwable) {}
        println("FRAGS " + OrderTestSupport.all(a.supportFragmentManager).map { it.javaClass.simpleName + ":" + it.isAdded })
        val p = a.find<PositionInquiryFragment>()!!
        println("TEXTS " + Boot.texts(p.requireView()) + " rows " + p.rows.map { it.javaClass.simpleName })
    }
}
