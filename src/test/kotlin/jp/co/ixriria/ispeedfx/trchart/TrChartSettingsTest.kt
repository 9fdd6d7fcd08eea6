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
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItemData
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartSettingsEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrChartSettingsTest {
    @After fun close() {
        Boot.close()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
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

    private fun fragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container) as TrChartFragment

    private fun openChart(activity: MainActivity): ChartView {
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is TrChartFragment }
        var chart: ChartView? = null
        frames { chart = find(activity.window.decorView); chart != null && chart!!.core.ohlcCount > 0 }
        return chart!!
    }

    private fun find(view: View): ChartView? = when (view) {
        is ChartView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }

    private fun frames(seconds: Int = 30, condition: () -> Boolean) = Boot.waitUntil(seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition()
    }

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

    private fun click(activity: MainActivity, text: String) {
        var node: SemanticsNode? = null
        frames { node = nodes(activity).lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }; node != null }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
