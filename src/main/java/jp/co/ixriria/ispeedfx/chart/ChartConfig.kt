/*
 * Holds per-chart display settings that callers may overwrite: border and grid StrokeStyles whose
 * widths are converted from dp to pixels, axis label colors, and bar-count limits for the initial,
 * zoomed and in-memory views.
 */
package jp.co.ixriria.ispeedfx.chart

import android.graphics.Color
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory

/**
 * Each instance computes its dp widths when it is constructed, so settings changed on one instance
 * do not affect another.
 */
class ChartConfig {
    /**
     * チャート領域の枠線のstyle
     */
    var borderStrokeStyle = StrokeStyle(ColorFactory.fromString("3D5181"), dpToPxFloat(2))

    /**
     * X軸のグリットスタイル
     */
    var xGridStrokeStyle = StrokeStyle(ColorFactory.fromString("30455B"), dpToPxFloat(1))

    /**
     * Y軸のグリットスタイル
     */
    var yGridStrokeStyle = StrokeStyle(ColorFactory.fromString("30455B"), dpToPxFloat(1))

    /**
     * xGridTextColor x軸のグリット文字の色 ticks
     */
    var xGridTextColor = Color.WHITE

    /**
     * yGridTextColor y軸のグリット文字の色 0 or 100 min max等
     */
    var yGridTextColor = Color.WHITE

    /**
     * 初期の表示バー本数
     */
    var numberOfInitialBars = 50

    /**
     * 初期の表示Tickバー本数
     */
    var numberOfInitialTickBars = 60

    /**
     * 表示可能の最大バー本数
     */
    var maximumDisplayBars = 100

    /**
     * 表示可能の最小バー本数
     */
    var minimumDisplayBars = 10

    /**
     * メモリ上バー本数
     */
    var maximumViewBars = 300
}
