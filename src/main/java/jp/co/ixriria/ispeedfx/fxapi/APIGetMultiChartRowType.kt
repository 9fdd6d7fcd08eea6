/*
 * Tags each parsed multi-chart line as header, tick, OHLC data or unset.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class APIGetMultiChartRowType {
    HEADER,
    TICK_ROW,
    DATA_ROW,
    UNKNOWN
}
