package jp.co.ixriria.ispeedfx.chart

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.parts.chart.ChartConfigItem
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterFragment
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterItem
import jp.co.ixriria.ispeedfx.screens.SingleChartScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market

/** Job 5: chart parameter settings (ChartConfigFragment → ChartParameterFragment) change the drawn line. */
@RunWith(RobolectricTestRunner::class)
class ChartParameterJobTest {
    @After fun close() {
        Market.tickMillis = 500
        Boot.close()
        ViewState.chart = NGFXViews.multiChartPager
    }

    /** The single chart of USD/JPY 5-minute bars with the SMA on and its parameter screen open. */
    private fun smaParameters(): Pair<ChartFragment, ChartParameterFragment> {
        val activity: MainActivity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        Commander.runCommand("open ${NGFXViews.singleChart} 1 m5 Bid")
        lateinit var panel: ChartFragment
        Boot.waitUntil { Boot.fragments(activity).filterIsInstance<SingleChartScreen>().firstOrNull()?.also { panel = it.chartPanel } != null }
        Boot.waitUntil { panel.chart.core.dataEndIndex > 60 }
        Market.tickMillis = 0 // prices hold still while the lines are compared
        panel.switchConfigPanel()
        val config = panel.configFragment!!
        config.setCurrentPage(2)
        val row = config.content.findViewWithTag<ChartConfigItem>(ChartKeys.SMA)
        row.performClick()
        row.configButton.performClick()
        Boot.waitUntil { config.cpFragment?.view != null }
        return panel to config.cpFragment!!
    }

    private fun rows(fragment: ChartParameterFragment) = Boot.views<ChartParameterItem>(fragment.requireView())

    @Test fun aLongerShortTermRedrawsTheSmaFromTheCandles() {
        val (panel, parameters) = smaParameters()
        val sma = panel.chart.core.trends.first()
        val before = sma.configValue(ChartKeys.TERM_SHORT) as Int
        val shortRow = rows(parameters).first()
        shortRow.seekBar.progress = shortRow.seekBar.progress + 10
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_SHORT) == before + 10 }
        assertEquals(sma(panel.chart, 0), sma.values(panel.chart.core.dataEndIndex)[0].value)
        assertEquals((before + 10).toString(), shortRow.valueLabel.text.toString())
    }

    @Test fun resetPutsTheDefaultTermsBack() {
        val (panel, parameters) = smaParameters()
        val sma = panel.chart.core.trends.first()
        val before = sma.configValue(ChartKeys.TERM_MIDDLE) as Int
        val middleRow = rows(parameters)[1]
        middleRow.seekBar.progress = middleRow.seekBar.progress + 5
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_MIDDLE) == before + 5 }
        parameters.requireView().findViewById<View>(jp.co.welvevik.ispeed_fx.R.id.initButton).performClick()
        Boot.waitUntil { sma.configValue(ChartKeys.TERM_MIDDLE) == before }
        assertEquals(sma(panel.chart, 1), sma.values(panel.chart.core.dataEndIndex)[1].value)
    }
}
