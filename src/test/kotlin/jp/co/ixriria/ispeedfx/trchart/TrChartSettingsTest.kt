package jp.co.ixriria.ispeedfx.trchart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItemData
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartEvent
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrChartSettingsTest {
    @After fun close() {
        Boot.close()
        idleFrames()
    }

    @Test fun technicalSwitchedOnInSettingsIsShownAndComesBackAtNextStart() {
        var activity = Boot.start()
        openChart(activity)
        fragment(activity).viewModel.handleTrChartEvent(TrChartEvent.OnClickChartSettings(true))
        click(activity, activity.getString(R.string.chart_settings_trend))
        // The row of the trend tab sends this event (the pager's page is not laid out under Robolectric).
        val item = ChartSettingsItem.BollingerBands(ChartSettingsItemData.BollingerBands(), { _, _ -> }, {}, false)
        fragment(activity).viewModel.handleTrChartEvent(TrChartEvent.OnChartSettingsEvent(ChartSettingsEvent.OnChartSettingsItemCheckedChange(true, item)))
        // Opening the settings panel switches the layout, which builds a new ChartView: look it up afresh.
        frames { find(activity.window.decorView)!!.core.trends.any { it.technicalName == ChartKeys.BOLLINGER } }
        click(activity, "USD/JPY"); click(activity, "EUR/USD")
        frames { find(activity.window.decorView)!!.currencyPairCode == 2 }

        // Each setting is written by its own collector, one DataStore edit after another: wait until the list of trend lines is on disk.
        val file = java.io.File(activity.filesDir, "datastore/user_datastore.preferences_pb")
        Boot.waitUntil { file.exists() && ChartKeys.BOLLINGER in file.readText(Charsets.ISO_8859_1) }
        Boot.close()
        activity = Boot.start()
        val chart = openChart(activity)
        frames { chart.currencyPairCode == 2 && chart.core.trends.any { it.technicalName == ChartKeys.BOLLINGER } }
    }

    private fun openChart(activity: MainActivity): ChartView {
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val chart = chartView(activity)
        frames { chart.core.ohlcCount > 0 }
        return chart
    }
}
