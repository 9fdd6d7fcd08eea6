package jp.co.ixriria.ispeedfx.trchart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrChartSettingsTest {
    @After fun close() {
        Boot.close()
        idleFrames()
    }

    @Test fun technicalSwitchedOnInSettingsIsShownAndComesBackAtNextStart() {
        var activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val first = openTrChart(activity)
        frames { first.core.ohlcCount > 0 }
        clickSettings(activity)
        click(activity, activity.getString(R.string.chart_settings_trend))
        click(activity, activity.getString(R.string.chart_settings_bollinger_bands))
        // Opening the settings panel switches the layout, which builds a new ChartView: look it up afresh.
        frames { find(activity.window.decorView)!!.core.trends.any { it.technicalName == ChartKeys.BOLLINGER } }
        click(activity, "USD/JPY"); click(activity, "EUR/USD")
        frames { find(activity.window.decorView)!!.currencyPairCode == 11 }

        // Each setting is written by its own collector, one DataStore edit after another: wait until the list of trend lines is on disk.
        val file = java.io.File(activity.filesDir, "datastore/user_datastore.preferences_pb")
        Boot.waitUntil { file.exists() && ChartKeys.BOLLINGER in file.readText(Charsets.ISO_8859_1) }
        Boot.close()
        activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val chart = trChartTab(activity)
        frames { chart.currencyPairCode == 11 && chart.core.trends.any { it.technicalName == ChartKeys.BOLLINGER } }
    }
}
