package jp.co.ixriria.ispeedfx.order

import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.order.OrderTestSupport.find
import jp.co.ixriria.ispeedfx.Boot.views
import jp.co.ixriria.ispeedfx.screens.CircleScreen
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The circle meter's chart form: the form the server names for the pair and period (CircleMeterChartFolio), as a caption. */
@RunWith(RobolectricTestRunner::class)
class CircleChartFormTest {
    @After fun close() = OrderTestSupport.close()

    /** The circle meter of EUR/USD at the period, opened as a command does. */
    private fun circleMeter(period: String): View {
        val a = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        Commander.runCommand("open ${NGFXViews.circleMeter} 11 $period Bid")
        Boot.waitUntil { a.find<CircleScreen>()?.view != null }
        return a.find<CircleScreen>()!!.requireView().also { OrderTestSupport.passCircleIntro(it) }
    }

    @Test fun theCircleMeterNamesThePairsChartFormOfItsPeriod() {
        val text = circleMeter("h1").findViewById<TextView>(R.id.chart_form_text)
        Boot.waitUntil { text.text.isNotEmpty() }
        // The stub's forms: 11 when the pair rose over the last 20 bars, 21 when it did not.
        assertTrue(text.text.toString(), text.text.toString() in setOf("Chart form 11", "Chart form 21"))
    }

    @Test fun aPeriodWithoutFormsClearsTheCaption() {
        val screen = circleMeter("h1")
        val text = screen.findViewById<TextView>(R.id.chart_form_text)
        Boot.waitUntil { text.text.isNotEmpty() }
        // The user picks four minutes in the period picker; the server names no forms for it.
        Boot.tap(screen.findViewById<View>(R.id.period_button))
        Boot.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        Boot.tap(views<ToggleButton>(picker).first { it.text == Period.M4.labelString })
        Boot.waitUntil { text.text.isEmpty() }
        assertTrue(screen.findViewById<TextView>(R.id.period_button).text.startsWith(Period.M4.labelString))
    }
}
