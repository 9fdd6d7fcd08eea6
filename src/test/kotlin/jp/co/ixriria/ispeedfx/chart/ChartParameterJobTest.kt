/*
 * Opens a single chart from the Chart tab and turns a technical on in its settings panel. It then
 * opens that technical's parameter screen and changes terms, colours or resets through the
 * screen's seek bars and buttons. Each test compares what the chart draws or shows with values
 * recomputed here from the chart's own closes. parameters freezes the stub market's ticks before
 * any comparison. close restores the tick interval, closes Boot and puts the chart view state back
 * to the pager, so each test starts from the same screen.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.chart.canvas.LineElement
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.parts.chart.ChartConfigItem
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterFragment
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Market
import kotlin.math.sqrt

/** Job 5: chart parameter settings (ChartConfigFragment → ChartParameterFragment) change the drawn line. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChartParameterJobTest {
    @After fun close() {
        // parameters sets the stub's tick interval to 0, and Market is shared, so without this
        // reset later tests would see frozen prices.
        Market.tickMillis = 500
        Boot.close()
        // ViewState.chart is global, and opening the single chart can change it.
        ViewState.chart = NGFXViews.multiChartPager
    }

    /** The single chart of USD/JPY 5-minute bars with the technical on and its parameter screen open (its row's config button). */
    private fun parameters(technical: String): Pair<ChartFragment, ChartParameterFragment> {
        val (activity, panel) = openSingleChart()
        // The test waits for more than 60 bars before freezing prices, so the candles the lines
        // are drawn from are already loaded.
        Boot.waitUntil { panel.chart.core.dataEndIndex > 60 }
        Market.tickMillis = 0 // prices hold still while the lines are compared
        // Page index 2 of the settings panel's segmented control is the page whose rows this test
        // taps.
        val config = settings(activity, panel, 2)
        tapRow(config, technical)
        Boot.tap(config.content.findViewWithTag<ChartConfigItem>(technical).configButton)
        // The parameter fragment is added asynchronously, so its view is awaited before the window
        // is drawn and its rows get laid out.
        Boot.waitUntil { config.cpFragment?.view != null }
        draw(activity.window.decorView)
        return panel to config.cpFragment!!
    }

    /**
     * Rows are found in view order, so index 0 is the short term and index 1 the middle term in
     * the SMA tests below.
     */
    private fun rows(fragment: ChartParameterFragment) = Boot.views<ChartParameterItem>(fragment.requireView())

    @Test fun aLongerShortTermRedrawsTheSmaFromTheCandles() {
        val (panel, parameters) = parameters(ChartKeys.SMA)
        val sma = panel.chart.core.trends.first()
        val before = sma.configValue(ChartKeys.TERM_SHORT) as Int
        val shortRow = rows(parameters).first()
        // The seek bar moves by 10 steps, but the trend's config updates later, hence the wait on
        // the exact new term.
        Boot.tapProgress(shortRow.seekBar, shortRow.seekBar.progress + 10)
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_SHORT) == before + 10 }
        // The legend's slot-0 value at the last bar must equal the SMA recomputed from the closes
        // over the lengthened term.
        assertAverage(panel.chart, sma(panel.chart, 0), sma.values(panel.chart.core.dataEndIndex)[0].value)
        assertEquals((before + 10).toString(), shortRow.valueLabel.text.toString())
    }

    @Test fun resetPutsTheDefaultTermsBack() {
        val (panel, parameters) = parameters(ChartKeys.SMA)
        val sma = panel.chart.core.trends.first()
        val before = sma.configValue(ChartKeys.TERM_MIDDLE) as Int
        val middleRow = rows(parameters)[1]
        Boot.tapProgress(middleRow.seekBar, middleRow.seekBar.progress + 5)
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_MIDDLE) == before + 5 }
        // The initialise button resets the terms, and the next line waits for the middle term to
        // return to its old value.
        Boot.tap(parameters.requireView().findViewById(jp.co.welvevik.ispeed_fx.R.id.initButton))
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_MIDDLE) == before }
        // After the reset, the middle average is checked against the closes over the default term
        // again.
        assertAverage(panel.chart, sma(panel.chart, 1), sma.values(panel.chart.core.dataEndIndex)[1].value)
    }

    @Test fun theBollingerParametersShowItsTerm() {
        val (panel, parameters) = parameters(ChartKeys.BOLLINGER)
        val bollinger = panel.chart.core.trends.first { it.technicalName == ChartKeys.BOLLINGER }
        // Only shown rows count, because the parameter screen also holds hidden rows; the first
        // shown row must label the MA term.
        val shown = rows(parameters).filter { it.isShown }
        assertEquals(bollinger.configValue(ChartKeys.MA).toString(), shown.first().valueLabel.text.toString())
    }

    @Test fun aSigmaColourAndALongerTermRedrawOneSetOfBands() {
        val (panel, parameters) = parameters(ChartKeys.BOLLINGER)
        val bollinger = panel.chart.core.trends.first { it.technicalName == ChartKeys.BOLLINGER }
        val sigma1 = rows(parameters).first { it.config.title == ChartKeys.SIGMA_1 }
        // Palette mode swaps the row's control for palette buttons, and the first colour button
        // sets the σ1 stroke colour.
        Boot.tap(sigma1.paletteModeButton)
        Boot.tap(sigma1.doublePaletteColorButton1)
        assertEquals(ChartCommon.PALETTE_LINE1_COLOR, (bollinger.configValue(ChartKeys.stroke(ChartKeys.SIGMA_1)) as StrokeStyle).strokeColor)
        val term = rows(parameters).first()
        val before = bollinger.configValue(ChartKeys.MA) as Int
        Boot.tapProgress(term.seekBar, term.seekBar.progress + 11)
        Boot.waitUntil { bollinger.configValue(ChartKeys.MA) == before + 11 }
        // the last bar's segments: the MA and six σ lines, once
        val last = panel.chart.innerCanvasView.tables.flatMap { it.values }.filterIsInstance<LineElement>().filter { it.index1 == panel.chart.core.dataEndIndex }
        // Seven segments are the MA line plus six σ lines, that is, ±1σ, ±2σ and ±3σ.
        assertEquals(7, last.size)
        // Only the upper and lower σ1 lines take the palette colour.
        assertEquals(2, last.count { it.strokeStyle.strokeColor == ChartCommon.PALETTE_LINE1_COLOR })
    }

    @Test fun aFirstBarWithoutItsTimeLeavesTheLaterBandsOnTheirCloses() {
        val (panel, _) = parameters(ChartKeys.BOLLINGER)
        val core = panel.chart.core
        val bollinger = core.trends.first { it.technicalName == ChartKeys.BOLLINGER }
        // the chart's candles again, the first one invalid (no time) but keeping its close
        val bars = (core.from..core.dataEndIndex).map { core.ohlc(it)!! }
        // The first bar is rebuilt with time 0 and every other field copied, which makes it
        // invalid while keeping its close.
        panel.chart.setSnapshot(core.commonParam, listOf(bars[0].run { OHLC(0, o, h, l, c, v1, v2, v3, v4) }) + bars.drop(1))
        val term = bollinger.configValue(ChartKeys.MA) as Int
        val end = core.dataEndIndex
        val closes = (end - term + 1..end).map { core.ohlc(it)!!.c }
        // This is the population standard deviation over the last term closes. For example, closes
        // 1, 2, 3 with term 3 have mean 2, variance 2/3 and sd ≈ 0.816.
        val sd = sqrt(closes.sumOf { (it - closes.average()) * (it - closes.average()) } / term)
        // The band range spans −3σ to +3σ, so its width divided by 6 must equal the sd computed
        // from the closes.
        assertEquals(sd, bollinger.valueRange(end)!!.width() / 6, 1e-9)
    }
}
