/*
 * Builds an APIAmendOrderIFDOCO from fields inherited from BaseCorrectNewIFOOrder. It needs a
 * non-null currency pair, new rate, new expiration, oco1Rate, OCO expiration and group number, and
 * validate must return null; otherwise it returns null. oco1Rate is sent as is. The oco2 side
 * sends either its rate or its trail, chosen by oco2ExecutionCondition, and null for the other.
 */
package jp.co.ixriria.ispeedfx.order.model

import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIAmendOrderIFDOCO
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode

class CorrectNewIFOOrder : BaseCorrectNewIFOOrder() {
    override fun createExecutionOrderAPI(): API? {
        currencyPairCode?.let { currencyPairCode ->
            this.newRate?.let { newRate ->
                newExpiration?.let { newExpiration ->
                    oco1Rate?.let { oco1Rate ->
                        ocoExpiration?.let { ocoExpiration ->
                            orderGroupNumber?.let { orderGroupNumber ->
                                validate()?.let {
                                    return null
                                }
                                return APIAmendOrderIFDOCO(currencyPairCode, orderGroupNumber, newRate, newExpiration, oco1Rate, if (oco2ExecutionCondition != ExecutionConditionCode.TRAIL) this.oco2Rate else null, if (oco2ExecutionCondition == ExecutionConditionCode.TRAIL) this.oco2Trail else null, ocoExpiration)
                            }
                        }
                    }
                }
            }
        }
        return null
    }
}
