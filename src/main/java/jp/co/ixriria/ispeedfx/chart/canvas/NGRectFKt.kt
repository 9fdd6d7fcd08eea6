/*
 * Builds a view's Float rectangle from its translated x, y and layout size.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.view.View

public val View.viewRectF: NGRectF get() =
    NGRectF(x, y, width.toFloat(), height.toFloat())
