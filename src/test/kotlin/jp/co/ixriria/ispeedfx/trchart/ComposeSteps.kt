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
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps of the trading chart tests: Compose frames, semantics nodes, the hosted ChartView. */

/** Compose's main dispatcher (one per JVM) must not be left waiting for a frame that the next test's looper drops. */
fun idleFrames() = repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

/** Runs the main looper, moving its clock on so that Compose frames come, until the condition holds. */
fun frames(seconds: Int = 30, condition: () -> Boolean) = Boot.waitUntil(seconds) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); condition()
}

fun fragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.container) as TrChartFragment

/** The ChartView that the chart tab hosts (looked up afresh: a layout switch builds a new one). */
fun chartView(activity: MainActivity): ChartView {
    Boot.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container) is TrChartFragment }
    var chart: ChartView? = null
    frames { chart = find(activity.window.decorView); chart != null }
    return chart!!
}

fun find(view: View): ChartView? = when (view) {
    is ChartView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
    else -> null
}

/** A finger on the chart: down waits for the long press (or a short moment in cross-line mode), up lets the tap through. */
fun touch(chart: ChartView, action: Int, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    chart.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    if (action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (chart.isCrossLineMode) 50 else 700))
    else frames { true }
}

/** A short tap at (x, y). */
fun tap(chart: ChartView, x: Float, y: Float) {
    val t = SystemClock.uptimeMillis()
    chart.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    chart.scrollView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    frames { true }
}

/** Semantics nodes of every Compose window (the activity and dialogs/sheets), merged as a user sees them. */
fun nodes(activity: MainActivity): List<SemanticsNode> =
    (listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView })
        .flatMap { roots(it) }.flatMap { all(it) }

private fun roots(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> listOf(view.semanticsOwner.rootSemanticsNode)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun texts(activity: MainActivity) = nodes(activity).flatMap { it.texts() }

/** Clicks the clickable node that shows the text (waiting for it to appear). */
fun click(activity: MainActivity, text: String) {
    var node: SemanticsNode? = null
    frames { node = nodes(activity).lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null }; node != null }
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}
