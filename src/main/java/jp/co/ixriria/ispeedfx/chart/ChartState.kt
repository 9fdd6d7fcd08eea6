/*
 * Holds mutable chart view state: the time margin and panel time width given at construction, the
 * crosshair position and technical name, and a trend line list.
 */
package jp.co.ixriria.ispeedfx.chart

/**
 * チャートで求めた値を保持しておく
 */
class ChartState(timeRightMargin0: Double, timeWidth0: Double) {
    /** 時間の右マージン  */
    var timeRightMargin: Double
    /** パネル総時幅  */
    var timeWidth: Double

    var crossLineTime: Double? = null
    var crossLineValue: Double? = null
    var valueCrossLineTechnicalName: String? = null

    val trendLines: MutableList<TrendLineInfo>

    init {
        trendLines = mutableListOf<TrendLineInfo>() // トレンドラインリスト

        this.timeRightMargin = timeRightMargin0
        this.timeWidth = timeWidth0
    }
}
