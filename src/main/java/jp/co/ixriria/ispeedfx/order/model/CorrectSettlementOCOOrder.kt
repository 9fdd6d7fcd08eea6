/*
 * Amends an OCO order that settles a held position. The titles are swapped for settlement wording,
 * and the order side is fixed to the reverse of the first position's side. The estimated
 * profit/loss is computed per leg from that leg's own side and rate, using the position rate and
 * quantity loaded by assignRows.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.order.OrderItemType
import jp.co.ixriria.ispeedfx.order.SettlementPosition

class CorrectSettlementOCOOrder : CorrectOCOOrder() {

    var positions: MutableList<SettlementPosition>? = null

    /**
     * Null when the list is null or empty.
     */
    val position: APIGetPositionList.Row?
        get() {
            return this.positions?.firstOrNull()?.position
        }

    override val title1: String
        get() = "OrderSettlementOCO1".getLocalized()

    override val title2: String
        get() = "OrderSettlementOCO2".getLocalized()

    /**
     * Derived from the position, so the setter ignores writes; e.g. a BUY position gives the
     * reverse side.
     */
    override var buySellValue: BuySellCode?
        get() = this.position?.buySellType?.reverse()
        set(value) {
        }

    /**
     * Returns null for types other than RATE1 and RATE2, or when a needed value is missing. RATE2
     * reads oco2Rate directly.
     */
    override fun estimatedPL(type: OrderItemType): Double? {
        val positionRate: Double = this.positionRate ?: return null
        val quantity: Int = this.quantity ?: return null
        val buySell = this.buySellMark(type) ?: return null
        val rate = when (type) {
            OrderItemType.RATE1 -> this.oco1Rate
            OrderItemType.RATE2 -> this.oco2Rate
            else -> return null
        }

        return this.calculateEstimatedPL(
            buySell == BuySellCode.SELL,
            quantity,
            positionRate,
            rate ?: return null
        )
    }

    override fun hasEstimatedRate(type: OrderItemType): Boolean {
        return type == OrderItemType.RATE1 || type == OrderItemType.RATE2
    }
}
