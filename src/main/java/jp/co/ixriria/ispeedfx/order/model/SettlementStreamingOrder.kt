/*
 * Models a streaming market order that closes existing positions, with position data driving most
 * of its values. Assigning positionsValue seeds the currency pair and quantity from the first
 * position. The side is that position's buy/sell type reversed. The confirmation screen has one
 * section of six rows filled from these fields. validate checks quantity and slippage, and
 * createExecutionOrderAPI turns rate, slippage and the positions into an APISettleOrderFOK
 * request.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.getOrderableAmount
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderParam
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.confirm_row.OrderConfirmInfoRow
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter

// 決済成行注文
class SettlementStreamingOrder : Order() {
    // 建玉
    var positions: List<SettlementPosition>? = null
    // 数量
    var quantity: Int? = null

    // 取引レート
    var rate: Double? = null
    // スリッページ
    var slippage: Double? = null

    override var positionsValue: List<SettlementPosition>?
        get() = positions
        set(value) {
            positions = value
            // Only the first position seeds the currency pair and default quantity, so the
            // quantity starts at that position's full orderable amount.
            position?.let { position ->
                currencyPairCode = position.currencyPairCode
                quantity = position.getOrderableAmount()
            }
        }

    override var quantityValue: Int?
        get() = quantity
        set(value) {
            quantity = value
        }

    override var rate1Value: Double?
        get() = rate
        set(value) {
            rate = value
        }

    override var slippageValue: Double?
        get() = slippage
        set(value) {
            slippage = value
        }

    // 先頭の建玉
    val position: APIGetPositionList.Row?
        get() = when(val position = positions){
                // With no position list, every value derived from the first position is null, so
                // buySellValue, maximumQuantity and the API request all fall back.
                null -> null
                else -> position.first()?.position
            }

    // 売買区分
    // 決済注文の場合ポジションから決定（設定は無視する）
    override var buySellValue: BuySellCode?
        get() = position?.buySellType?.reverse()
        set(value) {
            // Any value set here is discarded, because the side is always derived from the
            // position.
            return
        }

    // 最大決済数量(未約定ポジションの数量=建玉数量)
    // 決済数量もこの値
    override val maximumQuantity: Int?
            get() {
                // This is null when no position is set, in which case there is no upper limit to
                // report.
                return position?.let { position ->
                    position.getOrderableAmount()
                }
            }


    override fun numberOfConfirmSections(): Int {
        return 1
    }

    override fun numberOfConfirmRows(section: Int): Int {
        // Must match the six cases handled in setupConfirmRow (rows 0 to 5).
        return 6
    }

    override fun buySellMark(type: OrderItemType): BuySellCode? {
        // With no position the side is unknown, so no row gets a buy/sell mark.
        val buySellValue = buySellValue
            ?: return null
        return when (type) {
            OrderItemType.BUY_SELL -> buySellValue
            OrderItemType.QUANTITY -> buySellValue
            OrderItemType.SLIPPAGE -> buySellValue
            OrderItemType.RATE1 -> buySellValue
            else -> null
        }
    }

    /**
     * The when covers every SettlementType, so adding a type will not compile until it gets a
     * tracking parameter here.
     */
    override fun siteCatalyst(): SiteCatalystParameter {
        return when(settlementType){
            SettlementType.SINGLE_POSITION -> SiteCatalystParameter("order:close:streaming:input", "order")
            SettlementType.SELECT_SUMMARY -> SiteCatalystParameter("inquiry:position:close:streaming:input", "inquiry")
            SettlementType.SELECT_LIST -> SiteCatalystParameter("inquiry:position:list:close:streaming:input", "inquiry")
        }
    }

    override fun confirmSiteCatalyst(): SiteCatalystParameter? {
        return when(settlementType){
            SettlementType.SELECT_SUMMARY -> SiteCatalystParameter("inquiry:position:close:streaming:confirm", "inquiry")
            SettlementType.SELECT_LIST -> SiteCatalystParameter("inquiry:position:list:close:streaming:confirm", "inquiry")
            // A single-position settlement sends no tracking parameter for the confirmation step.
            SettlementType.SINGLE_POSITION -> null
        }
    }

    override fun setupConfirmRow(row: OrderConfirmInfoRow, indexPath: IndexPath) {
        when(indexPath.row) {
            0 -> setupOrderPowerConfirmRow(row)
            1 -> setupCurrencyPairConfirmRow(row)
            2 -> setupOrderKindConfirmRow(row)
            3 -> setupBuySellConfirmRow(row, buySellValue)
            4 -> setupQuantityConfirmRow(row, quantity)
            5 -> setupSlippageConfirmRow(row, slippage)
        }
    }

    override fun validate(): String? {
        // A null quantity and a zero quantity give the same message.
        quantity?.let {
            if (it == 0) {
                return getLocalized("OrderInvalidQuantity")
            }
        } ?: return getLocalized("OrderInvalidQuantity")

        // Only the presence of slippage is checked, not its range.
        slippageValue ?: return getLocalized("MSG_1509")

        return null
    }

    override fun createExecutionOrderAPI(): API? {
        val orderRate = rate ?: return null
        val quantity = quantity ?: return null
        val slippage = slippage ?: return null
        val position = position
            ?: return null

        val params = mutableListOf<APISettleOrderParam>()

        // パラメータ
        // == SINGLE_POSITION(単一建玉) 選択した建玉の建玉番号 + 入力数量
        if (settlementType == SettlementType.SINGLE_POSITION) {
            // Only the single-position path re-runs validate. If validation fails, params stays
            // empty and the method returns null.
            if (validate() == null) {
                val param = APISettleOrderParam(position.execNumber, quantity)
                params.add(param)
            }
        }
        // == それ以外(複数建玉)
        else {
            // 数量が0より大きい建玉のみ
            this.positions?.forEach { positionListItem ->
                val positionQuantity = positionListItem.quantity
                // In the multi-position path the entered quantity is ignored. Each position
                // settles its own quantity. For example, quantities 3, 0 and 5 produce two params,
                // for 3 and 5.
                if (positionQuantity > 0) {
                    APISettleOrderParam(positionListItem.position.execNumber, positionQuantity).also {
                        params.add(it)
                    }
                }
            }
        }

        // Returns null when no position qualifies, so no request is built.
        if (params.isEmpty()) {
            return null
        }

        // The currency pair comes from the first position and is applied to every param.
        return APISettleOrderFOK(position.currencyPairCode, params, orderRate, slippage)
    }

    override fun calculateOrderableQuantity(margin: Double): Long = let {
        // The margin argument is not used. The result is the first position's orderable amount, or
        // 0 when there is no position.
        val position = position ?: return 0L
        return position.getOrderableAmount().toLong()
    }
}
