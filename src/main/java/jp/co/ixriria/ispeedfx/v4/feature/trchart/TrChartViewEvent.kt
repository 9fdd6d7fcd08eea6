/*
 * Defines the closed set of events that a trade chart view can carry: display toggles,
 * replacements of order rates, trails and execution conditions, requests to open confirmation or
 * detail screens, checkbox changes and tracking calls. Every subclass is a data class with
 * read-only fields, so equality compares field values. Because the parent is sealed, a `when` over
 * it can be exhaustive without an else branch, and adding a subclass makes such exhaustive `when`
 * expressions stop compiling until the new case is handled.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage

sealed class TrChartViewEvent {
    data class BidAskRateChanged(val isShowBidAskRate: Boolean) : TrChartViewEvent()
    data class FourPriceChanged(val isShowFourPrice: Boolean) : TrChartViewEvent()
    data class YAxisFreezeChanged(val isPriceAxisAutoAdjust: Boolean) : TrChartViewEvent()
    /**
     * These four execution-condition events differ only in which order leg they name, so the class
     * chosen selects the leg and a handler needs one branch per class.
     */
    data class ReplaceNewRateExecutionCondition(val exe: ExecutionConditionCode) :
        TrChartViewEvent()

    data class ReplaceNewOco1RateExecutionCondition(val exe: ExecutionConditionCode) :
        TrChartViewEvent()

    data class ReplaceNewOco2RateExecutionCondition(val exe: ExecutionConditionCode) :
        TrChartViewEvent()

    data class ReplaceSettlementOco2RateExecutionCondition(val exe: ExecutionConditionCode) :
        TrChartViewEvent()

    data class ReplaceNewOco1RateValue(val rate: Double) : TrChartViewEvent()
    data class ReplaceNewOco2RateValue(val rate: Double) : TrChartViewEvent()
    /**
     * The trail arrives here as a String, while SettlementTrail carries a Double, so a producer
     * must supply the type each event expects.
     */
    data class ReplaceTrailValue(val trail: String) : TrChartViewEvent()
    data class ReplaceSettlementLimitRateValue(val rate: Double) : TrChartViewEvent()
    data class ReplaceSettlementStopLossRateValue(val rate: Double) : TrChartViewEvent()

    /**
     * This request carries only a confirm tracking parameter, unlike the settlement requests
     * below, which carry both confirm and complete parameters; either may be null.
     */
    data class OrderConfirmScreenRequest(
        val orderWithMessage: TrChartOrderWithMessage,
        val isCorrect: Boolean,
        val confirmSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartViewEvent()

    data class OrderDetailScreenRequest(
        val tempOrder: TempOrder,
    ) : TrChartViewEvent()

    data class PositionDetailScreenRequest(
        val positionRow: APIGetPositionList.Row,
    ) : TrChartViewEvent()

    data class PositionSummaryDetailScreenRequest(
        val summaryRow: APIGetPositionSummary.Row,
    ) : TrChartViewEvent()

    /**
     * A single Double field, rateOrTrail, holds the price value, with no separate limit field.
     */
    data class PositionSummarySettlementLeaveOrderConfirmScreenRequest(
        val currencyPairCode: Int,
        val buySell: BuySellCode,
        val exe: ExecutionConditionCode,
        val rateOrTrail: Double,
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartViewEvent()

    /**
     * Carries limitRate beside rateOrTrail, so this request holds two price values where the
     * leave-order request holds one.
     */
    data class PositionSummarySettlementOCOOrderConfirmScreenRequest(
        val currencyPairCode: Int,
        val buySell: BuySellCode,
        val exe: ExecutionConditionCode,
        val limitRate: Double,
        val rateOrTrail: Double,
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartViewEvent()

    data class AllSettlementOrderConfirmScreenRequest(
        val currencyPairCode: Int,
        val buySell: BuySellCode,
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartViewEvent()

    data class SettlementStreamingOrderConfirmScreenRequest(
        val order: SelectSettlementOrder,
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartViewEvent()

    data class UpdateNewOrderRate(val rate: Double) : TrChartViewEvent()
    data class OnStopLossCheckedChange(val checked: Boolean) : TrChartViewEvent()
    data class OnLimitCheckedChange(val checked: Boolean) : TrChartViewEvent()

    data class SettlementStopLossRate(val rate: Double) : TrChartViewEvent()
    data class SettlementLimitRate(val rate: Double) : TrChartViewEvent()

    /**
     * Omitting shouldCoerceIn yields false, so existing two-argument constructions need no change.
     */
    data class SettlementTrail(val trail: Double, val shouldCoerceIn: Boolean = false) :
        TrChartViewEvent()

    data class NewOrderScreenRequest(val rate: Double) : TrChartViewEvent()

    /**
     * This event shares its two String fields with TrackTickerSymbolChartTrendOscillator, yet
     * instances of the two classes are never equal, because data class equality also requires the
     * same class.
     */
    data class Track(val pageName: String, val channel: String) : TrChartViewEvent()

    data class TrackTickerSymbolChartTrendOscillator(val pageName: String, val channel: String) :
        TrChartViewEvent()
}
