/*
 * Builds the parameters for cancelling an order group: the group number is always set, and the
 * channel detail only when it is not null. The optional cancel type is not put into the parameter
 * map; it is only kept in cancelOrderType for other code to read.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

//=========================================================================
// 注文取消
//=========================================================================
class APICancelOrder(
        orderGroupNumber: String,
        channelDetail: TradeChannelDetailCode? = TradeChannelDetailCode.ANDROID,
        orderType: CancelOrderTypeCode? = null
) : API() {
    override fun name(): String { return "APICancelOrder" }
    var orderType: Array<OrderTypeCode>? = null
    var cancelOrderType: CancelOrderTypeCode? = null

    /**
     * Any response counts as success and adds no rows.
     */
    override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

    init {
        parameter["cgk"] = orderGroupNumber
        if(channelDetail != null) {
            parameter["cnld"] = channelDetail.codeString
        }
        if(orderType != null) {
            // The constructor argument named orderType is stored in cancelOrderType, not in the
            // orderType property declared above.
            cancelOrderType = orderType
        }
    }
}
