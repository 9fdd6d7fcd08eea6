/*
 * Boots the app into the Chart tab and checks the multi chart. This covers the pager cells' mini
 * charts against the stub market's prices, edit mode with a per-cell period and settings screen,
 * the list view and its settings, and a live login. Most tests wait for App.isBootComplete and
 * then call chartTab, which taps the tab and redraws until the first cell has candles. Settings
 * screens open in a RelayActivity that Robolectric does not start itself, so the tests build it
 * from the intent MainActivity queued. invoker reads APIInvoker.shared's fields by reflection to
 * tell which suppliers are active.
 */
package jp.co.ixriria.ispeedfx.chart

import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.multichart.ChartListConfigFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartFragment
import jp.co.ixriria.ispeedfx.multichart.MultiChartListConfigRow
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
import jp.co.ixriria.ispeedfx.ng.ChartSliderRow
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import org.robolectric.annotation.GraphicsMode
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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MultiChartJobTest {
    @After fun close() {
        // Boot is closed and the chart view state reset, because openList switches ViewState.chart
        // to the list.
        Boot.close()
        ViewState.chart = NGFXViews.multiChartPager
    }

    /**
     * The root fragment holds the chart tab's toolbar and its page/list/one selector.
     */
    private fun root(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<MultiChartRootFragment>().first()

    /** The chart tab's selector (page, list, one): a tap on its middle segment opens the list. */
    private fun openList(activity: MainActivity) {
        chartTab(activity)
        // single() fails unless the root view holds exactly one segmented control.
        Boot.tap(Boot.views<SegmentedControl>(root(activity).requireView()).single())
        // The list fragment is added asynchronously, so the test waits for it among the activity's
        // fragments.
        Boot.waitUntil { Boot.fragments(activity).any { it is MultiChartListFragment } }
    }

    @Test fun chartTabShowsMiniChartsOfTheStubCandles() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val chart = chartTab(activity).miniChartView!!
        assertTrue(chart.isShown && chart.width > 0 && chart.height > 0)
        // The last mini-chart close must lie within 0.5 of the stub's bid for pair 1.
        assertEquals(Market.bid(1), chart.data.last().c, 0.5)
    }

    @Test fun aCellsPeriodPickedInEditModeIsFetchedAfterDone() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val cell = chartTab(activity)
        val toolbar = root(activity).requireView()
        Boot.tap(toolbar.findViewById(R.id.bar_button_left1)) // edit mode
        // The cell's target button opens a TargetSelectorFragment as a dialog.
        Boot.tap(cell.targetButton!!)
        val multi = Boot.fragments(activity).filterIsInstance<MultiChartFragment>().first()
        lateinit var selector: TargetSelectorFragment
        // The selector is captured inside the wait, which ends only once its dialog exists.
        Boot.waitUntil { Boot.fragments(activity).filterIsInstance<TargetSelectorFragment>().firstOrNull()?.also { selector = it }?.dialog != null }
        val dialog = selector.dialog!!.window!!.decorView
        // The period is chosen by the toggle whose on-text is the H1 label.
        Boot.tap(Boot.views<ToggleButton>(dialog).first { it.textOn == Period.H1.labelString })
        Boot.tap(dialog.findViewById(R.id.ok))
        // OK changes the cell's config right away, while the candles are expected only after Done.
        Boot.waitUntil { cell.config?.period == Period.H1 }
        Thread.sleep(600) // the toolbar ignores a second tap within half a second
        Boot.tap(toolbar.findViewById(R.id.bar_button_right1)) // Done
        // Done must leave edit mode, which lets the cell fetch its new period.
        assertFalse(multi.isEditing)
        // The wait runs with the clock advancing until the cell holds more than one hourly bar.
        Boot.waitUntil(clock = true) { cell.miniChartView!!.data.size > 1 }
        val bars = cell.miniChartView!!.data
        assertEquals(0L, bars.last().time % 10_000_000L) // hourly bars start on the hour
    }

    @Test fun aCellsChartSettingsShowItsTermRowsAndPalette() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val cell = chartTab(activity)
        Boot.tap(root(activity).requireView().findViewById(R.id.bar_button_left1)) // edit mode
        Boot.tap(cell.chartConfigButton!!)
        // The settings screen is started for result in a RelayActivity, built here from the intent
        // MainActivity queued.
        val relay = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        draw(relay.window.decorView)
        val terms = Boot.views<ChartSliderRow>(relay.window.decorView).filter { it.isShown }.map { it.valueLabel!!.text.toString() }
        assertEquals(listOf("5", "25", "75"), terms) // the cell's SMA terms
        val row = Boot.views<ChartSliderRow>(relay.window.decorView).first { it.isShown }
        Boot.tap(row.paletteModeButton!!) // the palette in the seek bar's place
        Boot.tap(row.paletteColorButton1!!)
        // After the first palette colour is tapped, the row's colour must be the palette's first
        // line colour.
        assertEquals(ChartCommon.PALETTE_LINE1_COLOR, row.color)
        // The relay is finished so it does not outlive the test.
        relay.finish()
    }

    @Test fun aLiveLoginWithTheFastIntervalDrawsTheCellsFromTheSocket() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        val interval = App.preferences.updateInterval
        // A 1000 ms update interval, together with the login, is expected to move prices and
        // candles onto the socket suppliers. The old interval is put back in finally.
        App.preferences.updateInterval = 1000
        try {
            Boot.login(activity)
            // After login, the price supplier must become a SocketPriceSupplier before the chart
            // tab is opened.
            Boot.waitUntil { invoker("priceSupplier") is SocketPriceSupplier }
            chartTab(activity)
            // At least one of the per-chart data suppliers must have switched to the socket.
            assertTrue((invoker("chartDataSuppliers") as Map<*, *>).values.any { it is SocketChartDataSupplier })
        } finally {
            App.preferences.updateInterval = interval
            var out = false
            // Logout runs in finally so later tests start logged out, and the callback flag makes
            // the wait end only after logout finishes.
            App.instance.logout { out = true }
            Boot.waitUntil { out }
        }
    }

    @Test fun aDefaultCellShowsItsPairAndItsCandles() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        chartTab(activity)
        // single() fails if pair 11 is missing from the visible cells or shown more than once.
        val cell = cells(activity).single { it.config?.currencyPairCode == 11 }   // the first page's lower cell
        Boot.waitUntil(clock = true) { cell.miniChartView!!.data.isNotEmpty() }
        // The header text is passed as the assertion message, so a failure shows what the header
        // actually read.
        assertTrue(cell.headerTextView!!.text.toString(), cell.headerTextView!!.text.startsWith("EUR/USD "))
        // This pair's close is held to a tighter tolerance, 0.01, than pair 1's 0.5.
        assertEquals(Market.bid(11), cell.miniChartView!!.data.last().c, 0.01)
    }

    @Test fun openMultiChartListShowsTheListWithItsRows() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        openList(activity)
        // Each wait pass redraws the window, so list rows get laid out and a shown mini chart with
        // candles can appear.
        Boot.waitUntil(clock = true) { draw(activity.window.decorView); Boot.views<MiniChartView>(activity.window.decorView).any { it.data.isNotEmpty() && it.isShown && it.height > 0 } }
        // Opening the list records the list as the chart tab's current view state.
        assertEquals(NGFXViews.multiChartList, ViewState.chart)
    }

    @Test fun theListSettingsOpenWithOneRowPerChart() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        openList(activity)
        val list = Boot.fragments(activity).filterIsInstance<MultiChartListFragment>().first()
        // In list mode the toolbar's left button opens the list settings in a RelayActivity
        // started for result.
        Boot.tap(root(activity).requireView().findViewById(R.id.bar_button_left1))
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        val relay = Robolectric.buildActivity(RelayActivity::class.java, intent).setup().get()
        Boot.waitUntil { relay.supportFragmentManager.fragments.any { it is ChartListConfigFragment } }
        val config = relay.supportFragmentManager.fragments.filterIsInstance<ChartListConfigFragment>().first()
        // The settings must show one config row for each item of the list's model.
        assertEquals(list.model.items.size, Boot.views<MultiChartListConfigRow>(config.requireView()).size)
        relay.finish()
    }
}

/** A field of APIInvoker.shared (its suppliers are internal to the app). */
fun invoker(name: String): Any? = APIInvoker::class.java.getDeclaredField(name).apply { isAccessible = true }.get(APIInvoker.shared)
