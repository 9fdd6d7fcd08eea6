package jp.co.ixriria.ispeedfx.chart

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.multichart.ChartListConfigFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartListConfigRow
import jp.co.ixriria.ispeedfx.multichart.MultiChartItemView
import jp.co.ixriria.ispeedfx.multichart.MultiChartListFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartRootFragment
import android.widget.ToggleButton
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.supplier.SocketChartDataSupplier
import jp.co.ixriria.ispeedfx.fxapi.supplier.SocketPriceSupplier
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import jp.co.ixriria.ispeedfx.ng.ViewState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Market

/** Job 1: the Chart tab's multi chart (pager and list), each cell a mini chart from the stub's candles. */
@RunWith(RobolectricTestRunner::class)
class MultiChartJobTest {
    @After fun close() {
        Boot.close()
        ViewState.chart = NGFXViews.multiChartPager
    }

    private fun root(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MultiChartRootFragment>().first()

    @Test fun chartTabShowsMiniChartsOfTheStubCandles() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_CHART)
        Boot.waitUntil { Boot.fragments(activity).any { it is MultiChartFragment } }
        val cell = { Boot.views<MultiChartItemView>(activity.window.decorView).firstOrNull { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() } }
        Boot.waitUntil(clock = true) { cell() != null }
        val last = cell()!!.miniChartView!!.data.last().c
        assertEquals(Market.bid(1), last, 0.5)
    }

    @Test fun aCellsPeriodPickedInEditModeIsFetchedAfterDone() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_CHART)
        val pair1 = { Boot.views<MultiChartItemView>(activity.window.decorView).first { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() } }
        Boot.waitUntil(clock = true) { Boot.views<MultiChartItemView>(activity.window.decorView).any { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() } }
        val toolbar = root(activity).requireView()
        toolbar.findViewById<View>(R.id.bar_button_left1).performClick() // edit mode
        val cell = pair1()
        cell.targetButton!!.performClick()
        val multi = Boot.fragments(activity).filterIsInstance<MultiChartFragment>().first()
        lateinit var selector: TargetSelectorFragment
        Boot.waitUntil { Boot.fragments(activity).filterIsInstance<TargetSelectorFragment>().firstOrNull()?.also { selector = it }?.dialog != null }
        val dialog = selector.dialog!!.window!!.decorView
        Boot.views<ToggleButton>(dialog).first { it.textOn == Period.H1.labelString }.performClick()
        dialog.findViewById<View>(R.id.ok).performClick()
        Boot.waitUntil { cell.config?.period == Period.H1 }
        Thread.sleep(600) // the toolbar ignores a second tap within half a second
        toolbar.findViewById<View>(R.id.bar_button_right1).performClick() // Done
        assertFalse(multi.isEditing)
        Boot.waitUntil(clock = true) { cell.miniChartView!!.data.size > 1 }
        val bars = cell.miniChartView!!.data
        assertEquals(0L, bars.last().time % 10_000_000L) // hourly bars start on the hour
    }

    @Test fun aLiveLoginWithTheFastIntervalDrawsTheCellsFromTheSocket() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val interval = App.preferences.updateInterval
        App.preferences.updateInterval = 1000
        try {
            Boot.login(activity)
            Boot.waitUntil { invoker("priceSupplier") is SocketPriceSupplier }
            activity.selectTab(NG.TAB_TAG_MARKET)
            activity.selectTab(NG.TAB_TAG_CHART)
            Boot.waitUntil(clock = true) { Boot.views<MultiChartItemView>(activity.window.decorView).any { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() } }
            assertTrue((invoker("chartDataSuppliers") as Map<*, *>).values.any { it is SocketChartDataSupplier })
        } finally {
            App.preferences.updateInterval = interval
            var out = false
            App.instance.logout { out = true }
            Boot.waitUntil { out }
        }
    }

    @Test fun aPairTheServerDoesNotListGetsNoCandles() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        activity.selectTab(NG.TAB_TAG_CHART)
        Boot.waitUntil(clock = true) { Boot.views<MultiChartItemView>(activity.window.decorView).any { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() } }
        val unknown = Boot.views<MultiChartItemView>(activity.window.decorView).filter { it.config?.currencyPairCode == 11 }
        assertTrue(unknown.isNotEmpty())
        assertTrue(unknown.all { it.miniChartView!!.data.isEmpty() })
    }

    @Test fun openMultiChartListShowsTheListWithItsRows() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        Commander.runCommand("open ${NGFXViews.multiChartList}")
        Boot.waitUntil { Boot.fragments(activity).any { it is MultiChartListFragment } }
        Boot.waitUntil(clock = true) { Boot.views<MiniChartView>(activity.window.decorView).any { it.data.isNotEmpty() } }
        assertEquals(NGFXViews.multiChartList, ViewState.chart)
    }

    @Test fun theListSettingsOpenWithOneRowPerChart() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        Commander.runCommand("open ${NGFXViews.multiChartList}")
        Boot.waitUntil { Boot.fragments(activity).any { it is MultiChartListFragment } }
        val list = Boot.fragments(activity).filterIsInstance<MultiChartListFragment>().first()
        root(activity).requireView().findViewById<View>(R.id.bar_button_left1).performClick()
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val relay = Robolectric.buildActivity(RelayActivity::class.java, intent).setup().get()
        Boot.waitUntil { relay.supportFragmentManager.fragments.any { it is ChartListConfigFragment } }
        val config = relay.supportFragmentManager.fragments.filterIsInstance<ChartListConfigFragment>().first()
        assertEquals(list.model.items.size, Boot.views<MultiChartListConfigRow>(config.requireView()).size)
        relay.finish()
    }
}

/** A field of APIInvoker.shared (its suppliers are internal to the app). */
fun invoker(name: String): Any? = APIInvoker::class.java.getDeclaredField(name).apply { isAccessible = true }.get(APIInvoker.shared)
