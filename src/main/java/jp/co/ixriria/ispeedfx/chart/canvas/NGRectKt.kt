/*
 * Same view rectangle as viewRectF, but widened to Double values.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.view.View

public val View.viewRect: NGRect get() =
    NGRect(x.toDouble(), y.toDouble(), width.toDouble(), height.toDouble())
