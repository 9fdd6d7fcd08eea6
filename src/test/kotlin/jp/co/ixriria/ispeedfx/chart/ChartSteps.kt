package jp.co.ixriria.ispeedfx.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.multichart.MultiChartItemView
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Steps of the chart tests: the window drawn at phone size, the tab bar, a finger on one segment of a segmented control. */

/**
 * The chart tests run on a phone-size screen (@Config(qualifiers = PHONE)), the size that Boot lays a window out at, so
 * that the app's own layout passes (and its global-layout listeners) and Boot's agree.
 */
const val PHONE = "w1080dp-h1920dp"

/** Draws the window that holds view once at phone size (as StartTest does): what the screen shows is built and painted. */
fun draw(view: View) {
    val root = Boot.layOut(view)
    root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
}

/** A tap on the tab bar's button of the tab tag. */
fun tapTab(activity: MainActivity, tag: Int) = Boot.tap(Boot.views<NGTabBarButton>(activity.tabBar).first { it.tag == tag })

/** The Chart tab tapped and drawn, once its USD/JPY cell (the first page's upper cell) has candles. */
fun chartTab(activity: MainActivity): MultiChartItemView {
    tapTab(activity, NG.TAB_TAG_CHART)
    var cell: MultiChartItemView? = null
    Boot.waitUntil(clock = true) {
        draw(activity.window.decorView)
        cell = cells(activity).firstOrNull { it.config?.currencyPairCode == 1 && it.miniChartView!!.data.isNotEmpty() }
        cell != null
    }
    return cell!!
}

/** The Chart tab's cells on screen (the pager keeps other pages' cells off it). */
fun cells(activity: MainActivity) = Boot.views<MultiChartItemView>(activity.window.decorView).filter { it.getGlobalVisibleRect(Rect()) }

/** The shown view of the id in the activity's window (a toolbar's button, say). */
fun shown(activity: MainActivity, id: Int): View = Boot.views<View>(Boot.layOut(activity.window.decorView)).first { it.id == id && it.isShown }

/** A finger's tap on segment index of the segmented control, through the window's root (Boot.tap touches only the middle). */
fun tapSegment(segmented: SegmentedControl, index: Int) {
    val root = Boot.layOut(segmented)
    val at = IntArray(2).also { segmented.getLocationInWindow(it) }
    val margin = 20 / segmented.resources.displayMetrics.density // its MARGIN; onTouchEvent takes x / the item width as the index
    val x = at[0] + (segmented.width - 2 * margin) * (index + 0.5f) / segmented.items.size
    val y = at[1] + segmented.height / 2f
    val t = SystemClock.uptimeMillis()
    root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idle()
}
