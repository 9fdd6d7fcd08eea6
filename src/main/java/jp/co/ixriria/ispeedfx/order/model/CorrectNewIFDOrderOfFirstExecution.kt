/*
 * Builds an APIAmendOrderIFD with null new rate and null new expiration, so only the settlement
 * rate or trail and the settlement expiration are sent. Unlike CorrectNewIFDOrder, it skips
 * validate and needs only the currency pair, settlement expiration and group number. position
 * exposes the first settlement position's row, or null when positions is null or empty.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrderIFD
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.order.SettlementPosition

class CorrectNewIFDOrderOfFirstExecution : BaseCorrectNewIFDOrder() {
    var positions: MutableList<SettlementPosition>? = null

    val position: APIGetPositionList.Row? get() = positions?.firstOrNull()?.position

    override fun createExecutionOrderAPI(): API? {
        currencyPairCode?.let { currencyPairCode ->
            settlementExpiration?.let { settlementExpiration ->
                orderGroupNumber?.let { orderGroupNumber ->
                    return APIAmendOrderIFD(currencyPairCode, orderGroupNumber, null, null, if(settlementExecutionCondition != ExecutionConditionCode.TRAIL) settlementRate else null, if(settlementExecutionCondition == ExecutionConditionCode.TRAIL) settlementTrail else null, settlementExpiration)
                }
            }
        }
        return null
    }
}
