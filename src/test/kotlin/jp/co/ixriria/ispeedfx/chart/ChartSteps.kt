package jp.co.ixriria.ispeedfx.chart

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import jp.co.ixriria.ispeedfx.Boot
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.multichart.MultiChartItemView
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.tabbar.NGTabBarButton

/** Steps of the chart tests: the window drawn at phone size, the tab bar, the cells. */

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
