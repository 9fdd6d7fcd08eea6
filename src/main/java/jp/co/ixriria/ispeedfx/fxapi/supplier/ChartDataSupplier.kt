/*
 * Base for a source of chart rows that a caller starts with a chart request and stops later.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData

abstract class ChartDataSupplier {


    var listener: ChartDataSupplierListener? = null

    abstract val pseudoInvokeID: Int

    abstract fun start(api: NGAPIGetChartData, pseudoInvokeID: Int)
    abstract fun stop()
}
