/*
 * Holds the shared steps of the single-chart tests: opening a Chart tab cell into
 * SingleChartScreen, opening its settings panel, and tapping a technical's row. It also holds sma,
 * which recomputes an average from the chart's closes, and assertAverage, which compares that with
 * the legend's text. SingleChartJobTest then checks the screen's pair and period and turning a
 * trend or an oscillator on and off. It also checks that a fourth trend pushes out the first and
 * that a pair the stub server no longer lists leaves the chart empty.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.multichart.MultiChartItemView
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.parts.chart.ChartConfigFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.parts.chart.ChartConfigItem
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.screens.SingleChartScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Market
import stubs.StubServer

/** The chart's SMA of term slot [slot] at the last bar, from its closes. */
fun sma(chart: NGChartView, slot: Int): Double {
    val core = chart.core
    // The slot picks the short, middle or long term key, and the term is read from the chart's SMA
    // trend config.
    val term = core.trends.first { it.technicalName == ChartKeys.SMA }.configValue(listOf(ChartKeys.TERM_SHORT, ChartKeys.TERM_MIDDLE, ChartKeys.TERM_LONG)[slot]) as Int
    val end = core.dataEndIndex
    // This is the plain mean of the last term closes. For example, term 5 with end 100 sums the
    // closes of bars 96 to 100 and divides by 5.
    return (end - term + 1..end).sumOf { core.ohlc(it)!!.c } / term
}

/** The legend's average [shown] is [expected] within one unit of its last digit (the chart sums the closes in another order). */
fun assertAverage(chart: NGChartView, expected: Double, shown: String) = assertEquals(expected, shown.toDouble(), chart.core.intToPrice(1))

/** From the start: the Chart tab's cell of the pair (first page) tapped opens its single chart (SingleChartScreen → ChartFragment). */
fun openSingleChart(pair: Int = 1): Pair<MainActivity, ChartFragment> {
    val activity = Boot.start()
    Boot.waitUntil { App.isBootComplete }
    chartTab(activity)
    // The tap lands on the cell's mini chart, which opens the single chart for that cell.
    Boot.tap(cells(activity).first { it.config?.currencyPairCode == pair }.miniChartView!!)
    lateinit var screen: SingleChartScreen
    // The screen is captured inside the wait, which ends once SingleChartScreen is among the
    // activity's fragments.
    Boot.waitUntil { Boot.fragments(activity).filterIsInstance<SingleChartScreen>().firstOrNull()?.also { screen = it } != null }
    draw(activity.window.decorView)
    return activity to screen.chartPanel
}

/** The single chart's settings panel (the toolbar's left button) on the page of its segment index. */
fun settings(activity: MainActivity, panel: ChartFragment, page: Int): ChartConfigFragment {
    // shown picks the visible left toolbar button, since the window can hold other views with the
    // same id.
    Boot.tap(shown(activity, R.id.bar_button_left1))
    val config = panel.configFragment!!
    // The panel exists right after the tap, and tapSegment switches it to the requested page
    // before it is drawn.
    Boot.tapSegment(config.segmented, page)
    draw(activity.window.decorView)
    return config
}

/** A tap on the settings row of the technical. */
fun tapRow(config: ChartConfigFragment, technical: String) = Boot.tap(config.content.findViewWithTag<ChartConfigItem>(technical))

/** Job 2: the single chart (SingleChartScreen → ChartFragment → NGChartView) and its settings panel. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SingleChartJobTest {
    @After fun close() {
        // Boot is closed and the chart view state reset, so the next test opens the tab at the
        // pager again.
        Boot.close()
        ViewState.chart = NGFXViews.multiChartPager
    }

    @Test fun aTapOnAChartTabCellOpensItsSingleChart() {
        val (activity, panel) = openSingleChart()
        val screen = Boot.fragments(activity).filterIsInstance<SingleChartScreen>().single()
        // A cell of pair 1 opens the single chart on pair 1 with 5-minute bars.
        assertEquals(1, screen.model.currencyPairCode)
        assertEquals(Period.M5, screen.model.period)
        val core = panel.chart.core
        Boot.waitUntil { core.dataEndIndex > 10 }
        // The last candle's close must lie within 0.5 of the stub's bid for pair 1.
        assertEquals(Market.bid(1), core.ohlc(core.dataEndIndex)!!.c, 0.5)
    }

    @Test fun aTrendSwitchedOnInTheSettingsIsDrawnFromTheCandles() {
        val (activity, panel) = openSingleChart()
        Boot.waitUntil { panel.chart.core.dataEndIndex > 30 }
        // Page index 2 holds the trend rows, and one tap switches SMA on.
        tapRow(settings(activity, panel, 2), ChartKeys.SMA)
        assertEquals(listOf(ChartKeys.SMA), panel.chart.currentTrends)
        // The legend's slot-0 value at the last bar must match the SMA recomputed from the closes.
        assertAverage(panel.chart, sma(panel.chart, 0), panel.chart.core.trends.first().values(panel.chart.core.dataEndIndex)[0].value)
    }

    @Test fun aFourthTrendReplacesTheFirstOne() {
        val (activity, panel) = openSingleChart()
        Boot.waitUntil { panel.chart.core.dataEndIndex > 30 }
        val config = settings(activity, panel, 2)
        listOf(ChartKeys.SMA, ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU).forEach { tapRow(config, it) }
        // After four trends are tapped, only the last three stay, in the order they were turned
        // on.
        assertEquals(listOf(ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU), panel.chart.currentTrends)
        // The SMA row's check mark must clear when the fourth trend pushes SMA out.
        assertEquals(listOf(false, true, true, true), listOf(ChartKeys.SMA, ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU)
            .map { config.content.findViewWithTag<ChartConfigItem>(it).isChecked })
    }

    @Test fun anOscillatorGetsItsOwnPaneAndValuesFromTheCandles() {
        val (activity, panel) = openSingleChart()
        Boot.waitUntil { panel.chart.core.dataEndIndex > 60 }
        // Page index 3 holds the oscillator rows.
        val config = settings(activity, panel, 3)
        tapRow(config, ChartKeys.RCI)
        val core = panel.chart.core
        assertEquals(listOf(ChartKeys.RCI), panel.chart.currentOscillators)
        val oscillator = core.oscillators.first()
        // The oscillator draws in its own canvas view, not in the price chart's.
        assertTrue(oscillator.canvasView !== panel.chart.innerCanvasView)
        // Each value must parse as a number once a trailing percent sign is removed.
        assertTrue(oscillator.values(core.dataEndIndex).all { it.value.removeSuffix("%").toDoubleOrNull() != null })
        // A second tap on the same row turns the oscillator off and detaches its canvas view.
        tapRow(config, ChartKeys.RCI)
        assertTrue(panel.chart.currentOscillators.isEmpty())
        assertTrue(oscillator.canvasView!!.parent == null)
    }

    @Test fun aPairWithNoDataLeavesTheChartEmpty() {
        val eurUsd = StubServer.symbols.first { it[0] == "11" }
        // Pair 11 is removed from the stub server's symbols, and finally puts it back so later
        // tests see it listed.
        StubServer.symbols.remove(eurUsd)   // a pair of the multi chart that the server no longer lists
        try {
            val (_, panel) = openSingleChart(11)
            // The test waits until the chart has taken its 5-minute period, which shows the screen
            // has started loading.
            Boot.waitUntil { panel.chart.period == Period.M5 }
            Boot.waitUntil(3) { false.let { true } }
            // A dataEndIndex below 0 means the chart holds no bars.
            assertTrue(panel.chart.core.dataEndIndex < 0)
        } finally { StubServer.symbols.add(1, eurUsd) }
    }
}
