/*
 * Callback for a price supplier: changed price rows with their time, or an error message.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetPrice

interface PriceSupplierListener {
    fun onReceivePrice(priceSupplier: PriceSupplier, rows: List<NGAPIGetPrice.Row>, time: Long)
    fun onError(priceSupplier: PriceSupplier, error: String)
}
