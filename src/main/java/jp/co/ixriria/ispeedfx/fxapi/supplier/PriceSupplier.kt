/*
 * Base for a price source that is started and stopped, keeps the latest row per currency pair
 * code, and reports updates or errors to its listener.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.foundation.BidAskPrice
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice

abstract class PriceSupplier {
    var listener: PriceSupplierListener? = null

    abstract val isStarted: Boolean

    abstract fun start()
    abstract fun stop()

    abstract fun currentPrice(currencyPairCode: Int): BidAskPrice?
    abstract fun currentPriceRow(currencyPairCode: Int): NGAPIGetPrice.Row?

    abstract fun lastUpdatedTime(): Long

    abstract fun allRows(): Array<NGAPIGetPrice.Row>

}
