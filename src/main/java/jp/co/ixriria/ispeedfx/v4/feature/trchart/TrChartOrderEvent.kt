/*
 * Defines the closed set of user-input and tracking events for the chart order screen, each one a
 * case of a single sealed class. Events with no data are data objects, so one shared instance
 * stands for each. Events that carry input are data classes, so two events with the same values
 * compare equal. Because the hierarchy is sealed, a when over it with no else branch must name
 * every case, so adding a case forces each such when to change.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType

sealed class TrChartOrderEvent {

    data object OnTrailTextFocusLost : TrChartOrderEvent()

    /**
     * Text events carry the field's raw String unparsed. Parsed values travel in separate events
     * such as OnTrailChange, which holds a Double.
     */
    data class OnTrailTextChange(val trailText: String) : TrChartOrderEvent()

    /**
     * shouldCoerceIn defaults to false, so OnTrailChange(1.5) equals OnTrailChange(1.5, false).
     */
    data class OnTrailChange(
        val trail: Double,
        val shouldCoerceIn: Boolean = false
    ) : TrChartOrderEvent()

    /**
     * Track and the next type hold the same two fields but are distinct classes, so instances of
     * each never compare equal even with identical values.
     */
    data class Track(val pageName: String, val channel: String) : TrChartOrderEvent()

    data class TrackTickerSymbolChartTrendOscillator(val pageName: String, val channel: String) :
        TrChartOrderEvent()

    data class OnTrailButtonClick(val trailButtonType: TrailButtonType) : TrChartOrderEvent()

    data class OnSettlementStopButtonClick(val rateButtonType: RateButtonType) : TrChartOrderEvent()

    data class OnSettlementLimitButtonClick(val rateButtonType: RateButtonType) : TrChartOrderEvent()

    data object OnSettlementStopTextFocusLost : TrChartOrderEvent()

    data object OnSettlementLimitTextFocusLost : TrChartOrderEvent()

    data object OnNewRateTextFocusLost : TrChartOrderEvent()

    data object OnQuantityTextFocusLost : TrChartOrderEvent()

    data class OnNewRateTextChange(val rateText: String) : TrChartOrderEvent()

    data class OnSettlementStopTextChange(val rateText: String) : TrChartOrderEvent()

    data class OnSettlementLimitTextChange(val rateText: String) : TrChartOrderEvent()

    /**
     * Each of the four OCO text events carries its text in a field named trailText.
     */
    data class OnSettlementOco1TextChange(val trailText: String) : TrChartOrderEvent()

    data class OnSettlementOco2TextChange(val trailText: String) : TrChartOrderEvent()

    data class OnNewOco1TextChange(val trailText: String) : TrChartOrderEvent()

    data class OnNewOco2TextChange(val trailText: String) : TrChartOrderEvent()

    data class OnNewRateButtonClick(val rateButtonType: RateButtonType) : TrChartOrderEvent()

    data class OnNewRateChange(val rate: Double) : TrChartOrderEvent()

    data class OnSettlementStopRateChange(val rate: Double) : TrChartOrderEvent()

    data class OnSettlementLimitRateChange(val rate: Double) : TrChartOrderEvent()

    data class OnQuantityTextChange(val quantityText: String) : TrChartOrderEvent()

    data object OnQuantityMinusClick : TrChartOrderEvent()

    data object OnQuantityPlusClick : TrChartOrderEvent()

    /**
     * Quantity is an Int, while the rate events carry Doubles.
     */
    data class OnQuantityChange(val quantity: Int) : TrChartOrderEvent()

    data class OnOrderUnitKbnClick(val orderUnitKbnCode: OrderUnitKbnCode) : TrChartOrderEvent()

    data class OnNewExpirationCodeClick(val expirationCode: ExpirationCode) : TrChartOrderEvent()

    data class OnStopLossCheckedChange(val checked: Boolean) : TrChartOrderEvent()

    data class OnLimitCheckedChange(val checked: Boolean) : TrChartOrderEvent()

    data object OnHorizontalLineClick : TrChartOrderEvent()

    data object OnNewClick : TrChartOrderEvent()

    data object OnDismiss : TrChartOrderEvent()

    data class OnSettlementStopLossExecutionConditionChange(val executionCondition: ExecutionConditionCode) :
        TrChartOrderEvent()

    data class OnSettlementExpirationChange(val expiration: ExpirationCode) : TrChartOrderEvent()

    data class OnBuySellClick(val buySellCode: BuySellCode) : TrChartOrderEvent()

    /**
     * Both tracking parameters are nullable, so a sell click can be raised without confirm or
     * complete tracking data. OnBuyClick has the same shape.
     */
    data class OnSellClick(
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) :
        TrChartOrderEvent()

    data class OnBuyClick(
        val confirmSiteCatalystParameter: SiteCatalystParameter?,
        val completeSiteCatalystParameter: SiteCatalystParameter?
    ) :
        TrChartOrderEvent()

    data class OnOrder(val orderWithMessage: TrChartOrderWithMessage) : TrChartOrderEvent()

    data class OnSkipConfirmationCheckedChange(val checked: Boolean) : TrChartOrderEvent()

    /**
     * Carries only the confirm-stage tracking parameter, unlike OnSellClick and OnBuyClick, which
     * also hold a complete-stage one.
     */
    data class OnNavigateConfirmation(
        val orderWithMessage: TrChartOrderWithMessage,
        val isCorrect: Boolean,
        val confirmSiteCatalystParameter: SiteCatalystParameter?
    ) : TrChartOrderEvent()
}
