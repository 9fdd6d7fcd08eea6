/*
 * Callback contract through which a chart data supplier hands over received rows, with their time
 * and snapshot flag, or an error.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData

interface ChartDataSupplierListener {
    fun onReceiveChartData(chartDataSupplier: ChartDataSupplier, rows: List<NGAPIGetChartData.Row>, time: Long, isSnapshot: Boolean)
    fun onError(chartDataSupplier: ChartDataSupplier, error: String)
}
