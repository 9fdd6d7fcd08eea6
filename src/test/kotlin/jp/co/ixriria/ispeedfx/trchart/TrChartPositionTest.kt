/*
 * Tests positions and orders drawn as lines on the trading chart. A tap on a line selects it, a
 * second tap opens its detail, and a tap on the button at the right end of a selected line opens
 * its settle or cancel sheet. The setup helpers create server state first through OrderTestSupport
 * and direct API calls, then open the chart and wait until the view model holds the rows. Results
 * are checked at the server with positions() and activeOrders(), which send a request and run
 * frames until its callback has stored the rows. tapLine stops price ticks, and close() sets them
 * back to 500 for the next test.
 */
package jp.co.ixriria.ispeedfx.trchart

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderParam
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderPosition
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Market

@RunWith(RobolectricTestRunner::class)
class TrChartPositionTest {
    /**
     * Market is shared, and tapLine sets tickMillis to 0, so the tick is restored after each test.
     */
    @After fun close() { OrderTestSupport.close(); idleFrames(); Market.tickMillis = 500 }

    @Test fun settleOneFromThePositionLineButton() {
        val (activity, _) = openStreamingSettlement()
        click(activity, activity.getString(R.string.settlement_streaming_execution))
        // The sheet closes once the settlement succeeds; after that, the server should report no
        // positions.
        frames { fragment(activity).viewModel.uiState.value.bottomSheetUiState == null }
        assertEquals(emptyList<Any>(), positions())
    }

    @Test fun aPositionSettledMeanwhileShowsTheServersRefusal() {
        val (activity, row) = openStreamingSettlement()
        var done = false
        // Settles the position straight through the API while the sheet is open, so the sheet's
        // own request finds nothing left to settle.
        APISettleOrderPosition(App.loginAccount!!.customerNo, listOf(row.execNumber)).invoke { _, _, _ -> done = true }
        frames { done }
        click(activity, activity.getString(R.string.settlement_streaming_execution))
        // The refusal shows as a dialog, and the sheet stays open (checked below).
        frames { OrderTestSupport.dialogTexts().any { "no positions to settle" in it } }
        assertNotNull(fragment(activity).viewModel.uiState.value.bottomSheetUiState)
    }

    @Test fun aTapOnTheSelectedLineOpensItsDetail() {
        val (activity, chart, rate) = openOrderDetail()
        // A lambda, so each call reads the current uiState instead of a snapshot.
        val vm = { fragment(activity).viewModel.uiState.value }
        click(activity, "閉じる")
        frames { vm().bottomSheetUiState == null }
        // The first tap selects the position's line and the second opens its detail.
        tapLine(chart, vm().positionListRows.single().openRate); tapLine(chart, vm().positionListRows.single().openRate)
        frames { activity.getString(R.string.position_detail_single) in texts(activity) }
    }

    @Test fun settleAllFromTheAverageLineLeavesOtherPairs() {
        val activity = OrderTestSupport.startLoggedIn()
        // Two buys on pair code 1 and one on pair code 11; settling all on pair 1's average line
        // should leave only pair 11.
        OrderTestSupport.openPosition(1, BuySellCode.BUY, 10000)
        OrderTestSupport.openPosition(1, BuySellCode.BUY, 20000)
        OrderTestSupport.openPosition(11, BuySellCode.BUY, 10000)
        val vm = { fragment(activity).viewModel.uiState.value }
        // No condition beyond bars and width: the average line is switched on afterwards from the
        // settings.
        openChart(activity) { true }
        clickSettings(activity)
        click(activity, activity.getString(R.string.chart_settings_position_line_average))
        frames { vm().isPositionLineAverageVisible && vm().positionSummaryRows.any { it.currencyPairCode == 1 } }
        // Opening the settings panel switches the layout, which builds a new ChartView: look it up afresh.
        var chart: ChartView? = null
        // Searched for again on every frame until the newly built chart has more than 50 bars and
        // a width.
        frames { chart = find(activity.window.decorView); chart!!.core.ohlcCount > 50 && chart!!.width > 0 }
        // The average line of pair 1 is drawn at this summary rate.
        val rate = vm().positionSummaryRows.first { it.currencyPairCode == 1 }.averageOpenRate
        tapLine(chart!!, rate); tapLine(chart!!, rate)
        frames { activity.getString(R.string.position_detail_summary) in texts(activity) }
        click(activity, "閉じる")
        frames { vm().bottomSheetUiState == null }
        // Taps the button of the selected average line, which opens the settle-all sheet.
        tapButton(chart!!, rate)
        click(activity, activity.getString(R.string.all_settlement_execution))
        frames { vm().bottomSheetUiState == null }
        // Only the pair-11 position is left on the server.
        assertEquals(listOf(11), positions().map { it.currencyPairCode })
    }

    @Test fun theSettleAllSheetTotalsZeroOnceItsPositionIsSettledMeanwhile() {
        val activity = OrderTestSupport.startLoggedIn()
        OrderTestSupport.openPosition(1, BuySellCode.BUY, 10000)
        val vm = { fragment(activity).viewModel.uiState.value }
        openChart(activity) { true }
        clickSettings(activity)
        click(activity, activity.getString(R.string.chart_settings_position_line_average))
        frames { vm().isPositionLineAverageVisible && vm().positionSummaryRows.isNotEmpty() }
        var chart: ChartView? = null
        frames { chart = find(activity.window.decorView); chart!!.core.ohlcCount > 50 && chart!!.width > 0 }
        val rate = vm().positionSummaryRows.single().averageOpenRate
        // One tap selects the line, and the button then opens the settle-all sheet.
        tapLine(chart!!, rate)
        tapButton(chart!!, rate)
        frames { (vm().bottomSheetUiState as? TrChartBottomSheetUiState.AllSettlement)?.rows?.isNotEmpty() == true }
        // Settled elsewhere while the sheet is open: its 1 s summary poll comes back with no rows, and its totals are 0.
        // An exception on the main thread (a crash on a device) reaches the thread's handler.
        val crashes = mutableListOf<Throwable>()
        // Replaces the main thread's handler to collect exceptions; the finally block puts the old
        // one back so later tests keep it.
        val thread = Thread.currentThread(); val handler = thread.uncaughtExceptionHandler
        thread.setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            var done = false
            APISettleOrderPosition(App.loginAccount!!.customerNo, listOf(positions().single().execNumber)).invoke { _, _, _ -> done = true }
            frames { done }
            // The expected total: "0", a space, then the yen string.
            val zero = "0 " + activity.getString(R.string.yen)
            frames { (vm().bottomSheetUiState as? TrChartBottomSheetUiState.AllSettlement)?.rows?.isEmpty() == true }
            // In the flat list of texts, the text right after each label must be the zero total.
            // If a label is absent, indexOf gives -1 and index 0 is read.
            frames { texts(activity).let { t -> listOf(R.string.total_pl, R.string.total_swap).all { t.getOrNull(t.indexOf(activity.getString(it)) + 1) == zero } } }
            assertEquals(emptyList<Throwable>(), crashes)
            click(activity, "閉じる")
            frames { activity.getString(R.string.all_settlement_confirmation) !in texts(activity) }
        } finally { thread.uncaughtExceptionHandler = handler }
    }

    @Test fun theOrderDetailCancelsTheOrder() {
        val (activity, _, _) = openOrderDetail()
        // The cancel button, then its confirmation; the sheet closes and the server should have no
        // active orders.
        click(activity, activity.getString(R.string.order_cancel))
        click(activity, activity.getString(R.string.order_confirmation_cancel))
        frames { fragment(activity).viewModel.uiState.value.bottomSheetUiState == null }
        assertEquals(emptyList<Any>(), activeOrders())
    }

    @Test fun theCancelButtonOfANewOrderLineCancelsIt() {
        val activity = OrderTestSupport.startLoggedIn()
        // 0.5 below the bid, rounded to three decimals. For example, bid 150.1234 gives 149.6234,
        // then 149623.4 times 1000 rounds to 149623, which is 149.623.
        val rate = Math.round((Market.bid(1) - 0.5) * 1000) / 1000.0
        OrderTestSupport.placeLimit(1, BuySellCode.BUY, 10000, rate)
        // Opened only once the view model holds the order, so its line is drawn at the rate.
        val chart = openChart(activity) { fragment(activity).viewModel.uiState.value.orderHistoryRows.isNotEmpty() }
        tapLine(chart, rate)
        tapButton(chart, rate)
        click(activity, activity.getString(R.string.order_confirmation_cancel))
        frames { fragment(activity).viewModel.uiState.value.bottomSheetUiState == null }
        assertEquals(emptyList<Any>(), activeOrders())
    }

    /** The customer's orders that are still active, as the server has them. */
    private fun activeOrders(): List<APIGetOrderHistory.Row> {
        var rows: List<APIGetOrderHistory.Row>? = null
        // No pair code is given, so the server's active orders are asked for as it defaults them.
        APIGetOrderHistory(correctCancelFlag = CorrectCancelFlagCode.ACTIVE).invoke { _, r, _ -> rows = r!!.rows.filterIsInstance<APIGetOrderHistory.Row>() }
        frames { rows != null }
        return rows!!
    }

    /** Logged in with a USD/JPY position and its limit settlement order; a second tap on the order's line opens its detail. */
    private fun openOrderDetail(): Triple<MainActivity, ChartView, Double> {
        val activity = OrderTestSupport.startLoggedIn()
        OrderTestSupport.openPosition(1, BuySellCode.BUY, 10000)
        // A limit settlement of the position, as the settlement order screen sends it.
        val rate = Math.round((Market.bid(1) + 0.5) * 1000) / 1000.0
        var done = false
        APISettleOrder(1, listOf(APISettleOrderParam(positions().single().execNumber, 10000)), rate, ExecutionConditionCode.LIMIT,
            expiration = ExpirationCode.GTC).invoke { _, _, e -> check(e == null) { e!! }; done = true }
        frames { done }
        val vm = { fragment(activity).viewModel.uiState.value }
        val chart = openChart(activity) { vm().positionListRows.isNotEmpty() && vm().orderHistoryRows.isNotEmpty() }
        tapLine(chart, rate); tapLine(chart, rate)
        // The detail must show the order's rate formatted to three decimals, matching the rounding
        // above.
        frames { texts(activity).let { activity.getString(R.string.order_detail) in it && it.any { "%.3f".format(rate) in it } } }
        return Triple(activity, chart, rate)
    }

    /** The chart once it holds the bars and ready() holds; the screen hands the rows to the chart's lines a frame later. */
    private fun openChart(activity: MainActivity, ready: () -> Boolean): ChartView {
        val chart = openTrChart(activity)
        frames { chart.core.ohlcCount > 50 && chart.width > 0 && ready() }
        // Twenty 16 ms steps, about 320 ms of looper clock, for the rows to reach the chart's
        // lines.
        idleFrames()
        return chart
    }

    /** Logged in with a USD/JPY position; its line's settle button opens the streaming settlement sheet. */
    private fun openStreamingSettlement(): Pair<MainActivity, APIGetPositionList.Row> {
        val activity = OrderTestSupport.startLoggedIn()
        OrderTestSupport.openPosition(1, BuySellCode.BUY, 10000)
        val chart = openChart(activity) { fragment(activity).viewModel.uiState.value.positionListRows.isNotEmpty() }
        val row = fragment(activity).viewModel.uiState.value.positionListRows.single()
        tapLine(chart, row.openRate)
        tapButton(chart, row.openRate)
        frames { activity.getString(R.string.settlement_streaming_confirmation) in texts(activity) }
        return activity to row
    }

    private fun tapLine(chart: ChartView, rate: Double) {
        Market.tickMillis = 0 // prices hold still from here on: a new price moves the chart's scale under the finger
        // One third across the chart, at the rate's y under the chart's current scale.
        tap(chart) { chart.width / 3f to chart.yCoord.logicalToView(rate) }
    }

    /** Taps the settle or cancel button that the selected line at the rate draws at its right end. */
    private fun tapButton(chart: ChartView, rate: Double) {
        // 15 px plus 20 dp left of the x of the time range's end, at the line's y.
        tap(chart) { chart.xCoord.logicalToView(chart.timeRange.max) - 15 - 20.dpToPx() to chart.yCoord.logicalToView(rate) }
    }

    /** The customer's positions as the server has them. */
    private fun positions(): List<APIGetPositionList.Row> {
        var rows: List<APIGetPositionList.Row>? = null
        // Each answer is filtered down to position rows; frames runs until the callback has stored
        // them.
        APIGetPositionList().invoke { _, r, _ -> rows = r!!.rows.filterIsInstance<APIGetPositionList.Row>() }
        frames { rows != null }
        return rows!!
    }
}
