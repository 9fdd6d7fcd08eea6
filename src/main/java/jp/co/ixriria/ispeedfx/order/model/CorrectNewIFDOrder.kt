/*
 * Builds an APIAmendOrderIFD from fields inherited from BaseCorrectNewIFDOrder. It needs a
 * non-null currency pair, new rate, new expiration, settlement expiration and group number, plus a
 * null result from validate; otherwise it returns null. The settlement side sends only its rate or
 * only its trail, chosen by settlementExecutionCondition, and sends null for the other.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrderIFD
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode

class CorrectNewIFDOrder : BaseCorrectNewIFDOrder() {
    override fun createExecutionOrderAPI(): API? {
        currencyPairCode?.let { currencyPairCode ->
            this.newRate?.let { newRate ->
                newExpiration?.let { newExpiration ->
                    settlementExpiration?.let { settlementExpiration ->
                        orderGroupNumber?.let { orderGroupNumber ->
                            validate()?.let {
                                return null
                            }
                            // Example: a TRAIL settlement with settlementTrail 0.3 sends
                            // settlementRate as null and the trail as 0.3.
                            return APIAmendOrderIFD(currencyPairCode, orderGroupNumber, newRate,
                                                    newExpiration, if(settlementExecutionCondition != ExecutionConditionCode.TRAIL) settlementRate else null,
                                                    if(settlementExecutionCondition == ExecutionConditionCode.TRAIL) settlementTrail else null,
                                                    settlementExpiration)
                        }
                    }
                }
            }
        }
        return null
    }
}
