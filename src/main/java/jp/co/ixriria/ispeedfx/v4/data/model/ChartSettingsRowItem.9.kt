package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * Returns a copy with only the given fields changed; a null argument keeps the current value.
 * Title and Divider rows come back unchanged. Arguments a row type does not hold are ignored, so a
 * period passed for a candlestick row changes nothing. Where `!!` is used, a null argument
 * together with a null current value throws NullPointerException. The slider position is set after
 * `copy`, so the new row keeps the slider where it was.
 */
fun ChartSettingsRowItem.replace(
    checked: Boolean? = null,
    colorType: ChartColorType? = null,
    period: Int? = null,
    accelerationFactor: Double? = null
) = when (this) {
    is ChartSettingsRowItem.Title, is ChartSettingsRowItem.Divider -> this
    is ChartSettingsRowItem.OrderLineNewSell -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.OrderLineNewBuy -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.OrderLineSettlementSell -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.OrderLineSettlementBuy -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.PositionSingleSell -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.PositionSingleBuy -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.PositionAverageSell -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.PositionAverageBuy -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.CandlestickBullish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.CandlestickBearish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.LineClosePrice -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.BarBullish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.BarBearish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.DotClosePrice -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.AverageCandlestickBullish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.AverageCandlestickBearish -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.SmaPeriod1 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SmaPeriod2 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SmaPeriod3 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SmaPeriod4 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SmaPeriod5 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.EmaPeriod1 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.EmaPeriod2 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.EmaPeriod3 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.EmaPeriod4 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.EmaPeriod5 -> copy(
        checked = checked ?: this.checked,
        colorType = colorType ?: this.colorType,
        period = period ?: this.period
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.PeakBottom -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.BollingerBandsPeriod -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.BollingerBands1Sigma -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.BollingerBands2Sigma -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.BollingerBands3Sigma -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.BollingerBandsMa -> copy(colorType = colorType ?: this.colorType)
    is ChartSettingsRowItem.IchimokuCloudConversionLine -> copy(
        colorType = colorType ?: this.colorType,
        period = period ?: this.period!!
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.IchimokuCloudBaseLine -> copy(
        colorType = colorType ?: this.colorType,
        period = period ?: this.period!!
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.IchimokuCloudSpan -> copy(
        colorType = colorType ?: this.colorType,
        period = period ?: this.period!!
    ).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.ParabolicAccelerationFactor ->
        copy(accelerationFactor = accelerationFactor ?: this.accelerationFactor!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.ParabolicMaxValue ->
        copy(accelerationFactor = accelerationFactor ?: this.accelerationFactor!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.ParabolicInitialValue ->
        copy(accelerationFactor = accelerationFactor ?: this.accelerationFactor!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.MacdShort -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.MacdLong -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.MacdSignal -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.Rsi -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.StochasticsPercentK -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.StochasticsPercentD -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SlowStochasticsPercentK -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SlowStochasticsPercentD -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.SlowStochasticsSlowPercentD -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.DmiDi -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.DmiAdx -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.RciShort -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.RciMiddle -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
    is ChartSettingsRowItem.RciLong -> copy(period = period ?: this.period!!).also { it.sliderPosition = this.sliderPosition }
}

/**
 * Converts a slider position into the row's stored value: a whole-number period or a stepped
 * acceleration factor. A row with neither comes back unchanged.
 */
fun ChartSettingsRowItem.replaceSliderPosition(
    sliderPosition: Float,
    shouldRound: Boolean
) = let {
    // A period item is handled first; only items without a period fall through to the acceleration factor.
    period?.let { _period ->
        var newSliderPosition = Math.round(sliderPosition)
        // Clamped after rounding, so an out-of-range slider still yields a valid period. For
        // example, 25.6 rounds to 26 and becomes 20 if the maximum is 20.
        newSliderPosition = when {
            periodMaxValue < newSliderPosition -> periodMaxValue
            periodMinValue > newSliderPosition -> periodMinValue
            else -> newSliderPosition
        }

        // `replace` carries over the old slider position, so it must be overwritten on the next
        // line. Reversing these steps would leave the slider at its old spot.
        val replacedItem = it.replace(period = newSliderPosition)
        // With rounding, the slider snaps to the stored period. Without it, the slider keeps its
        // raw position between steps while the period is already snapped.
        replacedItem.sliderPosition = if (shouldRound) newSliderPosition.toFloat() else sliderPosition
        replacedItem
    } ?: accelerationFactor?.let { _factor ->
        var newSliderPosition = (Math.round(sliderPosition / afStepGranularity) * afStepGranularity)
        // Clamped after snapping, so the result never lies outside the allowed factor range, even
        // if a snapped value overshoots a bound.
        newSliderPosition = when {
            afMaxValue < newSliderPosition -> afMaxValue
            afMinValue > newSliderPosition -> afMinValue
            else -> newSliderPosition
        }
        // As with periods, the slider position from `replace` is replaced on the next line.
        val replacedItem =  it.replace(accelerationFactor = newSliderPosition)
        replacedItem.sliderPosition = if (shouldRound) newSliderPosition.toFloat() else sliderPosition
        replacedItem

    } ?: it
}

/**
 * Throws IllegalArgumentException unless `checked`, `colorType` and `period` are all non-null on
 * this row.
 */
fun ChartSettingsRowItem.toCheckableLineData() = CheckableLineData(
    checked = requireNotNull(checked),
    colorType = requireNotNull(colorType),
    period = requireNotNull(period)
)

/**
 * Throws IllegalArgumentException if `colorType` or `period` is null; `checked` is not required.
 */
fun ChartSettingsRowItem.toLineData() = LineData(colorType = requireNotNull(colorType), period = requireNotNull(period))
