package jp.co.ixriria.ispeedfx.trchart

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.Market
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrChartTest {
    @After fun close() {
        Boot.close()
        // Compose's main dispatcher (one per JVM) must not be left waiting for a frame that the next test's looper drops.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        Market.setWalk(0.3, 0.4, 500)
    }

    @Test fun chartTabShowsCandlesAndLivePriceAndSwitches() {
        Market.setWalk(0.3, 0.4, 0)
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val chart = chartView(activity)
        frames { chart.core.ohlcCount > 50 && chart.currencyPairCode == 1 }
        Market.setBid(1, 151.234)
        frames { chart.core.ohlc(chart.core.dataEndIndex)?.c == 151.234 }

        click(activity, "Bid")
        frames { chart.bidAsk.name == "ASK" && chart.core.ohlc(chart.core.dataEndIndex)?.c == Market.ask(1) && texts(activity).contains("Ask") }

        click(activity, "DAY")
        click(activity, "H1")
        frames { chart.period == Period.H1 && chart.core.ohlcCount > 50 && texts(activity).contains("H1") }

        click(activity, "USD/JPY")
        click(activity, "EUR/USD")
        frames { chart.currencyPairCode == 2 && chart.core.ohlc(chart.core.dataEndIndex)?.c == Market.ask(2) }
    }

    @Test fun tickPeriodDropsTheTechnicalsAndTheyComeBack() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val chart = chartView(activity)
        frames { chart.core.ohlcCount > 0 && chart.core.trends.isNotEmpty() }
        click(activity, "DAY"); click(activity, "Tick")
        frames { chart.isTick() && chart.core.trends.isEmpty() && chart.core.ohlcCount > 0 }
        click(activity, "Tick"); click(activity, "H8")
        frames { chart.period == Period.H8 && chart.core.trends.isNotEmpty() }
    }

    private fun chartView(activity: MainActivity): ChartView {
        Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is TrChartFragment }
        var chart: ChartView? = null
        frames { chart = find(activity.window.decorView); chart != null }
        return chart!!
    }

    private fun find(view: View): ChartView? = when (view) {
        is ChartView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    /** Runs the main looper, moving its clock on so that Compose frames come, until the condition holds. */
    private fun frames(seconds: Int = 30, condition: () -> Boolean) = Boot.waitUntil(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition()
    }


    /** Semantics nodes of every Compose window (the activity and dialogs/sheets), merged as a user sees them. */
    private fun nodes(activity: MainActivity): List<SemanticsNode> =
        (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
            .flatMap { roots(it) }.flatMap { all(it) }

    private fun roots(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> listOf(view.semanticsOwner.rootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts(activity: MainActivity) = nodes(activity).flatMap { it.texts() }

    /** Clicks the clickable node that shows the text (waiting for it to appear). */
    private fun click(activity: MainActivity, text: String) {
        var node: SemanticsNode? = null
        frames { node = nodes(activity).lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }; node != null }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
