/*
 * Holds the inputs of a streaming order (quantity, rate, slippage and side) and exposes them
 * through the base class's generic value properties, so shared order code reads and writes these
 * fields. validate checks the inputs before createExecutionOrderAPI builds the request, which
 * yields null if any input, including the inherited currency pair, is still unset.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIASStreamingOrder
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

class ASStreamingOrder : Order() {

    override var slippageValue: Double?
        get() = slippage
        set(value) {
            slippage = value
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    override var buySellValue: BuySellCode?
        get() = buySell
        set(value) {
            buySell = value
        }

    override var rate1Value: Double?
        get() = rate
        set(value) {
            rate = value
        }

    var quantity: Int? = null

    var rate: Double? = null

    var slippage: Double? = null

    var buySell: BuySellCode? = null

    /**
     * Returns the first localized error found, or null when the order may go ahead; a quantity of
     * 0 counts as missing, and neither rate nor side is checked here.
     */
    override fun validate(): String? {
        if (quantity == null || quantity == 0)
            return getLocalized("OrderInvalidQuantity")
        if (slippageValue == null || slippageValue!!.isNaN())
            return  getLocalized( "MSG_1509")
        return null
    }

    override fun createExecutionOrderAPI(): API? {
        return APIASStreamingOrder(currencyPairCode ?: return null,
                                    quantity ?: return null,
                                    buySell ?: return null,
                                    rate ?: return null,
                                    slippage ?: return null)
    }

    override fun siteCatalyst(): SiteCatalystParameter {
        return SiteCatalystParameter("order:open:as-streaming:input","order")
    }
}
