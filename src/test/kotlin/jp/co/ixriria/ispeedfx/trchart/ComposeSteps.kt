package jp.co.ixriria.ispeedfx.trchart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.tapTab
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.preferences.CustomizeTabFragment
import jp.co.ixriria.ispeedfx.preferences.PreferencesActivity
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView
import jp.co.ixriria.ispeedfx.v4.feature.trchart.TrChartFragment
import jp.co.welvevik.ispeed_fx.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Steps of the trading chart tests: Compose frames, semantics nodes, the hosted ChartView, the chart's tab. */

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

/** A finger at (x, y) of view (its own coordinates), through the root of its window laid out at phone size. */
private fun finger(view: View, action: Int, x: Float, y: Float, down: Long = SystemClock.uptimeMillis()) {
    val root = Boot.layOut(view)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0))
}

/** A finger on the chart: down waits for the long press (or a short moment in cross-line mode), up lets the tap through. */
fun touch(chart: ChartView, action: Int, x: Float, y: Float) {
    finger(chart.scrollView, action, x, y)
    if (action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(if (chart.isCrossLineMode) 50 else 700))
    else frames { true }
}

/**
 * A short tap at the point (x to y) that at gives once the double-tap timeout after the last tap has passed (two quick taps
 * are a double tap, which the chart leaves alone); the chart drawn before the finger lands and lifts, as the screen's frames
 * draw it (a line rebuilt by a poll places its button when drawn).
 */
fun tap(chart: ChartView, at: () -> Pair<Float, Float>) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout().toLong()))
    val (x, y) = at()
    val t = SystemClock.uptimeMillis()
    draw(chart); finger(chart.scrollView, MotionEvent.ACTION_DOWN, x, y, t)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    draw(chart); finger(chart.scrollView, MotionEvent.ACTION_UP, x, y, t)
    frames { true }
}

/** The chart alone drawn: ChartSteps' draw of the whole window paints the Compose icons, whose vector cache Robolectric can't give a bitmap. */
fun draw(chart: ChartView) = chart.draw(Canvas(Bitmap.createBitmap(chart.width, chart.height, Bitmap.Config.ARGB_8888)))

/** The activity's window and its shown dialogs' (sheets) windows. */
private fun windows(activity: MainActivity): List<View> =
    listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

/**
 * Semantics nodes of every Compose window (the activity and dialogs/sheets), merged as a user sees them; each window is
 * measured and laid out first, as a drawn frame does (under Robolectric the settings panel stayed unplaced, without bounds to touch).
 */
fun nodes(activity: MainActivity): List<SemanticsNode> = windows(activity).flatMap { roots(it) }.flatMap { all(it) }

/**
 * A user's tap on the node: a finger down on the middle of its bounds through the root of the window (activity or dialog)
 * that shows it, held 50 ms on the looper's clock, lifted; then Compose's frames run.
 */
fun tap(activity: MainActivity, node: SemanticsNode) {
    val root = windows(activity).first { w -> roots(w).any { r -> all(r).any { it.id == node.id } } }
    Boot.layOut(root)
    val b = node.boundsInWindow
    val x = (b.left + b.right) / 2; val y = (b.top + b.bottom) / 2
    val t = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
    frames { true }
}

/** The node is laid out with a size in its window. */
private fun shown(node: SemanticsNode) = node.layoutInfo.isPlaced && !node.boundsInWindow.isEmpty

@OptIn(ExperimentalComposeUiApi::class)
private fun roots(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> listOf(view.also { it.measureAndLayoutForTest() }.semanticsOwner.rootSemanticsNode)
    is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
    else -> emptyList()
}

private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
    config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun texts(activity: MainActivity) = nodes(activity).flatMap { it.texts() }

/** Taps the clickable node that shows the text (waiting for it to appear on screen). */
fun click(activity: MainActivity, text: String) {
    var node: SemanticsNode? = null
    frames { node = nodes(activity).lastOrNull { text in it.texts() && it.config.getOrNull(SemanticsActions.OnClick) != null && shown(it) }; node != null }
    tap(activity, node!!)
}

/** The chart menu's settings button: the second icon button after the "freeze y axis" chip (icons without text). */
fun clickSettings(activity: MainActivity) {
    var node: SemanticsNode? = null
    frames {
        val chip = nodes(activity).lastOrNull { activity.getString(R.string.freeze_y_axis) in it.texts() }
        node = chip?.parent?.children?.let { row -> row.getOrNull(row.indexOfFirst { it.id == chip.id } + 2) }
        node != null && shown(node!!)
    }
    tap(activity, node!!)
}

/** The trading chart's tab tapped in the bar. */
fun trChartTab(activity: MainActivity): ChartView {
    tapTab(activity, NG.TAB_TAG_TR_CHART)
    return chartView(activity)
}

/**
 * As a user puts the trading chart in the tab bar: the Menu tab, Settings, "Customise tab bar", its button dragged onto the
 * bar's fifth slot, Save; then taps its tab.
 */
fun openTrChart(activity: MainActivity): ChartView {
    tapTab(activity, NG.TAB_TAG_MENU)
    Boot.waitUntil(5, clock = true) { activity.menu.visibility == View.VISIBLE }
    Boot.tap(activity.menu.preferences_button!!)
    val prefs = Robolectric.buildActivity(PreferencesActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup()
    Boot.tap(Boot.views<NGListRow>(prefs.get().window.decorView).first { "Customise tab bar" in Boot.texts(it) })
    val relay = Robolectric.buildActivity(RelayActivity::class.java, shadowOf(prefs.get()).nextStartedActivityForResult.intent).setup()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    val screen = Boot.fragments(relay.get()).filterIsInstance<CustomizeTabFragment>().single()
    val button = screen.tabButtons[NG.TAB_TAG_TR_CHART]!!
    val slot = screen.tabArea!!.getPointAtIndex(4)
    drag(button, (slot.x - button.left).toFloat(), (slot.y - button.top).toFloat())
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)) // the buttons move into place
    Boot.tap(screen.saveButton!!)
    relay.pause().stop().destroy()
    prefs.pause().stop().destroy()
    return trChartTab(activity)
}

/** A finger drags view by (dx, dy): down on its middle, moves in steps, lifts; through its window's root. */
fun drag(view: View, dx: Float, dy: Float) {
    val x = view.width / 2f; val y = view.height / 2f
    val t = SystemClock.uptimeMillis()
    finger(view, MotionEvent.ACTION_DOWN, x, y, t)
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val root = view.rootView
    for (i in 1..10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, at[0] + x + dx * i / 10, at[1] + y + dy * i / 10, 0))
    }
    root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + x + dx, at[1] + y + dy, 0))
    shadowOf(Looper.getMainLooper()).idle()
}
