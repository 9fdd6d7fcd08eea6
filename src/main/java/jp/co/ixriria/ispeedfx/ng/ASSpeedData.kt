/*
 * Sorts a list of rows into one header row and one buy and one sell body row, then reads position
 * figures from them. If the list holds several rows of the same kind, the last one wins. A missing
 * header gives NaN for order power. A missing body row gives zero for its quantity, average rate
 * and P/L.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.fxapi.APIGetASSpeedData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode

class ASSpeedData(rows: List<BaseRow>) {
    private var headerRow: APIGetASSpeedData.HeaderRow? = null
    private var sellRow: APIGetASSpeedData.BodyRow? = null
    private var buyRow: APIGetASSpeedData.BodyRow? = null

    val orderPower: Double get() = headerRow?.orderPower ?: Double.NaN

    val buyPositionQuantity: Int get() = buyRow?.quantity ?: 0
    val sellPositionQuantity: Int get() = sellRow?.quantity ?: 0

    val buyAverageRate: Double get() = buyRow?.averageRate ?: 0.0
    val sellAverageRate: Double get() = sellRow?.averageRate ?: 0.0

    val buyPL: Double get() = buyRow?.bookPL ?: 0.0
    val sellPL: Double get() = sellRow?.bookPL ?: 0.0

    init {
        for (row in rows) {
            if (row is APIGetASSpeedData.HeaderRow) {
                this.headerRow = row
            } else if (row is APIGetASSpeedData.BodyRow) {
                // Any buySell value other than BUY or SELL leaves both body rows unchanged.
                when (row.buySell) {
                    BuySellCode.BUY -> this.buyRow = row
                    BuySellCode.SELL -> this.sellRow = row
                }
            }
        }
    }
}
