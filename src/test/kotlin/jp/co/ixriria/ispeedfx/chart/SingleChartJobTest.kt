package jp.co.ixriria.ispeedfx.chart

import android.view.MotionEvent
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.multichart.MultiChartItemView
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.Period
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
import stubs.Market

/** The chart's SMA of term slot [slot] at the last bar, from its closes, as the legend prints it. */
fun sma(chart: NGChartView, slot: Int): String {
    val core = chart.core
    val term = core.trends.first { it.technicalName == ChartKeys.SMA }.configValue(listOf(ChartKeys.TERM_SHORT, ChartKeys.TERM_MIDDLE, ChartKeys.TERM_LONG)[slot]) as Int
    val end = core.dataEndIndex
    return core.formatPrice(core.fixPrice((end - term + 1..end).sumOf { core.ohlc(it)!!.c } / term))
}

/** Job 2: the single chart (SingleChartScreen → ChartFragment → NGChartView) and its settings panel. */
@RunWith(RobolectricTestRunner::class)
class SingleChartJobTest {
    @After fun close() {
        Boot.close()
        ViewState.chart = NGFXViews.multiChartPager
    }

    private fun open(command: String): ChartFragment {
        val activity: MainActivity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        Commander.runCommand(command)
        lateinit var screen: SingleChartScreen
        Boot.waitUntil { Boot.fragments(activity).filterIsInstance<SingleChartScreen>().firstOrNull()?.also { screen = it } != null }
        return screen.chartPanel
    }

    @Test fun aTapOnAChartTabCellOpensItsSingleChart() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_CHART)
        lateinit var cell: MultiChartItemView
        Boot.waitUntil(clock = true) { Boot.views<MultiChartItemView>(activity.window.decorView).firstOrNull { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() }?.also { cell = it } != null }
        val chartView = cell.miniChartView!!
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        chartView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
        lateinit var screen: SingleChartScreen
        Boot.waitUntil { Boot.fragments(activity).filterIsInstance<SingleChartScreen>().firstOrNull()?.also { screen = it } != null }
        assertEquals(1, screen.model.currencyPairCode)
        assertEquals(cell.config!!.period, screen.model.period)
        val core = screen.chartPanel.chart.core
        Boot.waitUntil { core.dataEndIndex > 10 }
        assertEquals(Market.bid(1), core.ohlc(core.dataEndIndex)!!.c, 0.5)
    }

    @Test fun openSingleChartDrawsTheStubCandlesOfThePairAndPeriod() {
        val panel = open("open ${NGFXViews.singleChart} 1 h1 Bid")
        Boot.waitUntil { panel.chart.core.dataEndIndex > 10 }
        val core = panel.chart.core
        assertEquals(Period.H1, core.period)
        assertEquals(Market.bid(1), core.ohlc(core.dataEndIndex)!!.c, 0.5)
        // hourly bars (times are yyyyMMddHHmmssSSS): on the hour
        assertEquals(0L, core.ohlc(core.dataEndIndex)!!.time % 10_000_000L)
    }

    @Test fun aTrendSwitchedOnInTheSettingsIsDrawnFromTheCandles() {
        val panel = open("open ${NGFXViews.singleChart} 2 m5 Bid")
        Boot.waitUntil { panel.chart.core.dataEndIndex > 30 }
        panel.switchConfigPanel()
        val config = panel.configFragment!!
        config.segmented.selectedIndex = 2
        config.setCurrentPage(2)
        config.content.findViewWithTag<ChartConfigItem>(ChartKeys.SMA).performClick()
        assertEquals(listOf(ChartKeys.SMA), panel.chart.currentTrends)
        assertEquals(sma(panel.chart, 0), panel.chart.core.trends.first().values(panel.chart.core.dataEndIndex)[0].value)
    }

    @Test fun aFourthTrendReplacesTheFirstOne() {
        val panel = open("open ${NGFXViews.singleChart} 1 m5 Bid")
        Boot.waitUntil { panel.chart.core.dataEndIndex > 30 }
        panel.switchConfigPanel()
        val config = panel.configFragment!!
        config.setCurrentPage(2)
        listOf(ChartKeys.SMA, ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU).forEach {
            config.content.findViewWithTag<ChartConfigItem>(it).performClick()
        }
        assertEquals(listOf(ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU), panel.chart.currentTrends)
        assertEquals(listOf(false, true, true, true), listOf(ChartKeys.SMA, ChartKeys.EMA, ChartKeys.BOLLINGER, ChartKeys.ICHIMOKU)
            .map { config.content.findViewWithTag<ChartConfigItem>(it).isChecked })
    }

    @Test fun anOscillatorGetsItsOwnPaneAndValuesFromTheCandles() {
        val panel = open("open ${NGFXViews.singleChart} 1 h1 Bid")
        Boot.waitUntil { panel.chart.core.dataEndIndex > 60 }
        panel.switchConfigPanel()
        val config = panel.configFragment!!
        config.setCurrentPage(3)
        val rci = config.content.findViewWithTag<ChartConfigItem>(ChartKeys.RCI)
        rci.performClick()
        val core = panel.chart.core
        assertEquals(listOf(ChartKeys.RCI), panel.chart.currentOscillators)
        val oscillator = core.oscillators.first()
        assertTrue(oscillator.canvasView !== panel.chart.innerCanvasView)
        assertTrue(oscillator.values(core.dataEndIndex).all { it.value.removeSuffix("%").toDoubleOrNull() != null })
        rci.performClick()
        assertTrue(panel.chart.currentOscillators.isEmpty())
        assertTrue(oscillator.canvasView!!.parent == null)
    }

    @Test fun aPairWithNoDataLeavesTheChartEmpty() {
        val panel = open("open ${NGFXViews.singleChart} 11 m5 Bid")
        Boot.waitUntil { panel.chart.period == Period.M5 }
        Boot.waitUntil(3) { false.let { true } }
        assertTrue(panel.chart.core.dataEndIndex < 0)
    }
}
