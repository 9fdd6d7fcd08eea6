/*
 * Drives the trading chart's order flow from end to end: log in, put the chart in the tab bar,
 * long-press for the cross line, tap its "+" for the new-order panel, then click Compose buttons
 * by their text. Success is judged at the server: frames keeps calling serverHasOrder until the
 * order list holds an order at the panel's rate and side. The logged-out test expects the login
 * dialog and no bottom sheet instead. close() puts the shared login status back to VISITOR after
 * the support teardown.
 */
package jp.co.ixriria.ispeedfx.trchart

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.order.OrderTestSupport
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderScreenState
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrChartOrderTest {
    @After fun close() {
        OrderTestSupport.close()
        idleFrames()
        App.loginStatus = LoginStatus.VISITOR
    }

    @Test fun limitOrderFromTheCrossLineReachesTheServer() {
        val activity = OrderTestSupport.startLoggedIn()
        val chart = openTrChart(activity)
        val fragment = fragment(activity)
        // Touches are placed from chart.height and the end of the time range, so the chart must
        // have more than 50 bars and a measured width first.
        frames { chart.core.ohlcCount > 50 && chart.width > 0 }

        openNewOrderPanel(chart, fragment)
        // Read from the panel before ordering, because serverHasOrder matches the server's row
        // against this exact value.
        val rate = fragment.viewModel.uiState.value.orderUiState.tempOrder.orderLinesState.newRate.value

        // Above the market a sell is a limit order.
        click(activity, activity.getString(R.string.limit_order))
        click(activity, activity.getString(R.string.order))
        // The order goes to the server: the app's order list (the order inquiry's API) holds it.
        frames(40) { serverHasOrder(rate, BuySellCode.SELL) }
    }

    @Test fun aBuyFromTheNewOrderFormReachesTheServer() {
        val activity = OrderTestSupport.startLoggedIn()
        val chart = openTrChart(activity)
        val fragment = fragment(activity)
        frames { chart.core.ohlcCount > 50 && chart.width > 0 }
        openNewOrderPanel(chart, fragment)
        click(activity, activity.getString(R.string.new_order))
        click(activity, activity.getString(R.string.buy))
        // Read once the form shows the buy side; serverHasOrder matches this value exactly.
        val rate = fragment.viewModel.uiState.value.orderUiState.tempOrder.orderLinesState.newRate.value
        // Four drags of 290 px each move the form up by 1160 px in total.
        repeat(4) { scrollPanel(activity) }   // the confirm button is at the form's foot
        click(activity, activity.getString(R.string.order_confirmation))
        click(activity, activity.getString(R.string.order))
        frames(40) { serverHasOrder(rate, BuySellCode.BUY) }
    }

    @Test fun loggedOutUserIsAskedToLogInInsteadOfOrdering() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        // Taps the cancel view of every shown dialog that has one, so that no boot dialog covers
        // the screens that follow.
        ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.cancel) }.forEach { Boot.tap(it) }
        frames { Boot.fragments(activity).any { it is LoginFragment } } // the boot's login dialog
        // Dismissed so the chart can be opened as a logged-out user; the wait below also checks
        // that no login fragment is left.
        Boot.fragments(activity).filterIsInstance<LoginFragment>().forEach { (it as androidx.fragment.app.DialogFragment).dismiss() }
        val chart = openTrChart(activity)
        val fragment = fragment(activity)
        frames { chart.core.ohlcCount > 50 && chart.width > 0 && Boot.fragments(activity).none { it is LoginFragment } }
        openNewOrderPanel(chart, fragment)
        click(activity, activity.getString(R.string.limit_order))
        // With no login, the order-type button brings the login dialog back, and no bottom sheet
        // opens.
        frames { Boot.fragments(activity).any { it is LoginFragment } }
        assertNull(fragment.viewModel.uiState.value.bottomSheetUiState)
    }

    /**
     * The last order-list answer between polls; null means a new request is due.
     */
    private var rows: List<Any>? = null

    /** Whether the order list (the order inquiry's API) holds the order; asked again while it doesn't. */
    private fun serverHasOrder(rate: Double?, side: BuySellCode): Boolean {
        // While rows is null, each call sends a request for active orders with pair code 1 and no
        // count limit. The callback stores the answer, or an empty list when there is none, for a
        // later call to check.
        if (rows == null) APIGetOrderHistory(currencyPairCode = 1, correctCancelFlag = CorrectCancelFlagCode.ACTIVE, cnt = Int.MAX_VALUE)
            .invoke { _, r, _ -> rows = r?.rows.orEmpty() }
        // Matches the rate with ==, so a null rate matches only a row whose orderRate is also
        // null.
        val found = rows?.any { it is APIGetOrderHistory.Row && it.orderRate == rate && it.buySell == side } == true
        // Dropped so that the next call fetches the list again.
        if (!found) rows = null
        return found
    }

    /** A finger drags the order panel at the window's foot up by 290 px. */
    private fun scrollPanel(activity: MainActivity) {
        val root = Boot.layOut(activity.window.decorView)
        // Starts 120 px above the window's foot. Ten moves of 29 px reach 290 px, and the up event
        // is sent at that point.
        val x = root.width / 2f; val y = root.height - 120f; val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) {
            idleFrames()
            root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 29f * i, 0))
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 290f, 0))
        idleFrames()
    }

    /** Long press puts the cross line up; its "+" opens the new-order panel at the line's rate. */
    private fun openNewOrderPanel(chart: ChartView, fragment: TrChartFragment) {
        // A quarter of the way down, so the cross line's rate lies in the chart's upper part,
        // above the market (see the limit test).
        val y = chart.height / 4f
        touch(chart, MotionEvent.ACTION_DOWN, chart.width / 2f, y)
        // The long press sets cross-line mode, so the next down waits only 50 ms instead of 700.
        frames { chart.isCrossLineMode }
        touch(chart, MotionEvent.ACTION_UP, chart.width / 2f, y)
        // The "+" is taken to be 40 px left of the x of the time range's end, at the cross line's
        // height.
        val plusX = chart.xCoord.logicalToView(chart.timeRange.max) - 40f
        touch(chart, MotionEvent.ACTION_DOWN, plusX, chart.valueCrossLinePosition)
        touch(chart, MotionEvent.ACTION_UP, plusX, chart.valueCrossLinePosition)
        // Ready once the order panel is visible in its new limit/stop state.
        frames { fragment.viewModel.uiState.value.orderUiState.let { it.visible && it.screenState == TrChartOrderScreenState.NewLimitStop } }
    }
}
