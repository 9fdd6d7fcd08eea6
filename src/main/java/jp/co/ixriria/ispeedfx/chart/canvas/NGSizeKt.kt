package jp.co.ixriria.ispeedfx.chart.canvas

import android.view.View

/**
 * Layout size in pixels. Both values are zero before the view has been laid out.
 */
public val View.viewSize: NGSize get() =
    NGSize(width.toDouble(), height.toDouble())

/**
 * The same layout size in Float pixels.
 */
fun View.getViewSize(): NGSizeF = NGSizeF(width.toFloat(), height.toFloat())
