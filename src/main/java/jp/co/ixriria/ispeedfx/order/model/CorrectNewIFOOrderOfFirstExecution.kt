/*
 * Builds an APIAmendOrderIFDOCO with null new rate and null new expiration, so only the OCO values
 * are sent. It skips validate and needs only the currency pair, oco1Rate, OCO expiration and group
 * number. The oco2 side sends its rate or trail depending on oco2ExecutionCondition. position
 * gives the first settlement position's row, or null when positions is null or empty.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrderIFDOCO
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition

class CorrectNewIFOOrderOfFirstExecution : BaseCorrectNewIFOOrder() {
    var positions: MutableList<SettlementPosition>? = null

    val position: APIGetPositionList.Row? get() = positions?.firstOrNull()?.position

    override fun createExecutionOrderAPI(): API? {
        currencyPairCode?.let { currencyPairCode ->
            this.oco1Rate?.let { oco1Rate ->
                ocoExpiration?.let { ocoExpiration ->
                    orderGroupNumber?.let { orderGroupNumber ->
                        return APIAmendOrderIFDOCO(currencyPairCode, orderGroupNumber, null, null, oco1Rate, if (oco2ExecutionCondition != ExecutionConditionCode.TRAIL) this.oco2Rate else null, if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) this.oco2Trail else null, ocoExpiration)
                    }
                }
            }
        }
        return null
    }
}
