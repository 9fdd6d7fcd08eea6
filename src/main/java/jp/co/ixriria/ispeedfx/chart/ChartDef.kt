/*
 * Constants for time-grid spacing and count and for the minimum zoom width.
 */
package jp.co.ixriria.ispeedfx.chart

object ChartDef {
    /**
     * スクロールとズーム機能
     */
    // タイムグリットの一番右側マージン間隔
    const val TIME_RIGHT_MARGIN = 1.0
    // タイムグリットの最大数
    const val MAX_TIME_GRID_COUNT = 8
    // 最小拡大サイズ
    const val MIN_SIGHT_WIDTH = 35.0
}
