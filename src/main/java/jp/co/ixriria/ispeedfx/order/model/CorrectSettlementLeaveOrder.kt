/*
 * Amends a leave order that settles a held position. It computes the estimated profit/loss only
 * for the first rate, from the position rate, order rate, quantity and side. It returns null when
 * any of these is missing.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition

class CorrectSettlementLeaveOrder : CorrectNewLeaveOrder() {

    var positions: MutableList<SettlementPosition>? = null

    /**
     * Null when the list is null or empty.
     */
    val position: APIGetPositionList.Row?
        get() {
            return this.positions?.firstOrNull()?.position
        }

    override fun estimatedPL(type: OrderItemType): Double? {
        val positionRate: Double = this.positionRate ?: return null
        val rate: Double = this.rate ?: return null
        val quantity: Int = this.quantity ?: return null
        val buySell = this.buySellValue ?: return null
        return this.calculateEstimatedPL(
            buySell == BuySellCode.SELL,
            quantity,
            positionRate,
            rate
        )
    }

    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return type == OrderItemType.RATE1
    }
}
