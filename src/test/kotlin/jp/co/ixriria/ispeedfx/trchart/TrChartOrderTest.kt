package jp.co.ixriria.ispeedfx.trchart

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.LoginFragment
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartOrderScreenState
import jp.co.welvevik.ispeed_fx.R
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrChartOrderTest {
    @After fun close() {
        Boot.close()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        App.loginStatus = LoginStatus.VISITOR
    }

    @Test fun limitOrderFromTheCrossLineReachesTheServer() {
        val activity = login()
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val chart = chartView(activity)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as TrChartFragment
        frames { chart.core.ohlcCount > 50 && chart.width > 0 }

        openNewOrderPanel(chart, fragment)
        val rate = fragment.viewModel.uiState.value.orderUiState.tempOrder.orderLinesState.newRate.value

        // Above the market a sell is a limit order.
        click(activity, activity.getString(R.string.limit_order))
        click(activity, activity.getString(R.string.order))
        // The order goes to the server: the app's order list (the order inquiry's API) holds it.
        var rows: List<Any>? = null
        frames(40) {
            if (rows == null) jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory(currencyPairCode = 1, correctCancelFlag = CorrectCancelFlagCode.ACTIVE, cnt = Int.MAX_VALUE)
                .invoke { _, r, _ -> rows = r?.rows.orEmpty() }
            val found = rows?.any { it is APIGetOrderHistory.Row && it.orderRate == rate && it.buySell == BuySellCode.SELL } == true
            if (!found) rows = null
            found
        }
    }

    @Test fun loggedOutUserIsAskedToLogInInsteadOfOrdering() {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        ShadowDialog.getShownDialogs().mapNotNull { it.findViewById<View>(R.id.cancel) }.forEach { it.performClick() }
        frames { all(activity.supportFragmentManager).any { it is LoginFragment } } // the boot's login dialog
        all(activity.supportFragmentManager).filterIsInstance<LoginFragment>().forEach { (it as androidx.fragment.app.DialogFragment).dismiss() }
        activity.selectTab(NG.TAB_TAG_TR_CHART)
        val chart = chartView(activity)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container) as TrChartFragment
        frames { chart.core.ohlcCount > 50 && chart.width > 0 && all(activity.supportFragmentManager).none { it is LoginFragment } }
        openNewOrderPanel(chart, fragment)
        click(activity, activity.getString(R.string.limit_order))
        frames { all(activity.supportFragmentManager).any { it is LoginFragment } }
        assertNull(fragment.viewModel.uiState.value.bottomSheetUiState)
    }

    /** Long press puts the cross line up; its "+" opens the new-order panel at the line's rate. */
    private fun openNewOrderPanel(chart: ChartView, fragment: TrChartFragment) {
        val y = chart.height / 4f
        touch(chart, MotionEvent.ACTION_DOWN, chart.width / 2f, y)
        frames { chart.isCrossLineMode }
        touch(chart, MotionEvent.ACTION_UP, chart.width / 2f, y)
        val plusX = chart.xCoord.logicalToView(chart.timeRange.max) - 40f
        touch(chart, MotionEvent.ACTION_DOWN, plusX, chart.valueCrossLinePosition)
        touch(chart, MotionEvent.ACTION_UP, plusX, chart.valueCrossLinePosition)
        frames { fragment.viewModel.uiState.value.orderUiState.let { it.visible && it.screenState == TrChartOrderScreenState.NewLimitStop } }
    }

    private fun login(): MainActivity {
        val activity = Boot.start()
        Boot.waitUntil { App.isBootComplete }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.cancel).performClick()
        Boot.waitUntil { all(activity.supportFragmentManager).any { it is LoginFragment } }
        val lf = all(activity.supportFragmentManager).first { it is LoginFragment } as LoginFragment
        lf.loginid_edit!!.setText("live01"); lf.password_edit!!.setText("pass01")
        lf.login_button!!.performClick()
        Boot.waitUntil { App.loginStatus == LoginStatus.LIVE }
        return activity
    }

    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }

    private fun touch(chart: ChartView, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        chart.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        if (action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (chart.isCrossLineMode) 50 else 700))
        else frames { true }
    }

    private fun chartView(activity: MainActivity): ChartView {
        Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is TrChartFragment }
        var chart: ChartView? = null
        frames { chart = find(activity.window.decorView); chart != null }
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

    private fun click(activity: MainActivity, text: String) {
        var node: SemanticsNode? = null
        frames { node = nodes(activity).lastOrNull { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && n.config.getOrNull(SemanticsActions.OnClick) != null }; node != null }
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
