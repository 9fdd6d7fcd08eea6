/*
 * Holds mutable defaults for chart display: stroke styles for the border and grids, axis text
 * colors, and bar-count limits. Dp sizes are converted to pixels when an instance is created.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Color
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory

/**
 * Nothing here checks that the bar counts agree with each other. The defaults happen to keep min
 * 10 ≤ initial 50 ≤ max 100 ≤ 300.
 */
class TrChartConfig {
    /**
     * 罫線 - 枠組み
     */
    var borderStrokeStyle = StrokeStyle(
        ColorFactory.fromString("BDBBBB"), 2.dpToPxFloat()
    )

    /**
     * 罫線 - 時間軸
     */
    var xGridStrokeStyle = StrokeStyle(
        ColorFactory.fromString("9C9C9C"), 1.dpToPxFloat()
    )
    /**
     * 罫線 - Y軸
     */
    var yGridStrokeStyle = StrokeStyle(
        ColorFactory.fromString("9C9C9C"), 1.dpToPxFloat()
    )
    /**
     * 文字色 - 時間軸
     */
    var xGridTextColor: Int = Color.WHITE

    /**
     * 文字色 - Y軸
     */
    var yGridTextColor: Int = Color.WHITE

    /**
     * 初期表示本数
     */
    var numberOfInitialBars: Int = 50

    /**
     * 初期表示本数 - ティック
     */
    var numberOfInitialTickBars: Int = 60
    /**
     * 最大表示本数
     */
    var maximumDisplayBars: Int = 100

    /**
     * 最小表示本数
     */
    var minimumDisplayBars: Int = 10

    /**
     * 最大表示本数
     */
    var maximumViewBars: Int = 300


}
