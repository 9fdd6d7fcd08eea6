package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

/**
 * Each row sets only the constructor values it edits; the rest stay null. Subclasses narrow them
 * to non-null by overriding.
 */
sealed class ChartSettingsRowItem(
    open val checked: Boolean? = null,
    open val colorType: ChartColorType? = null,
    open val period: Int? = null,
    open val accelerationFactor: Double? = null,
) {
    /**
     * 0 stands for "no label"; rows that show text override it with a string resource.
     */
    open val labelId: Int = 0

    /** 期間 SeekBar のプロパティ */
    open val periodMinValue: Int = 3
    /**
     * Inclusive period range for the SeekBar; subclasses may override it.
     */
    open val periodMaxValue: Int = 300

    /** 加速度 SeekBar のプロパティ */
    open val afMinValue: Double = 0.01
    open val afMaxValue: Double = 0.1
    /**
     * The default range spans (0.1 - 0.01) / 0.001 = 90 steps.
     */
    open val afStepGranularity: Double = 0.001

    /** SeekBar の初期位置 */
    open var sliderPosition: Float = 1f

    open val checkBoxEnabled: Boolean = true

    open val needCalculateMaxTextWidth = true

    /**
     * Carries no values, so every constructor property stays null. A data object makes all
     * references compare equal.
     */
    data object Divider : ChartSettingsRowItem() {
        override val needCalculateMaxTextWidth = false
    }

    /**
     * An exhaustive when over the sealed class. A new subclass will not compile until it gets a
     * branch here.
     */
    val chartSettingsRowType: ChartSettingsRowType
        get() = when (this) {
            is Title -> ChartSettingsRowType.TITLE
            // Divider is an object, so an equality check stands in for an is check.
            Divider -> ChartSettingsRowType.DIVIDER
            is OrderLineNewSell -> ChartSettingsRowType.ORDER_LINE_NEW_SELL
            is OrderLineNewBuy -> ChartSettingsRowType.ORDER_LINE_NEW_BUY
            is OrderLineSettlementSell -> ChartSettingsRowType.ORDER_LINE_SETTLEMENT_SELL
            is OrderLineSettlementBuy -> ChartSettingsRowType.ORDER_LINE_SETTLEMENT_BUY
            is PositionSingleSell -> ChartSettingsRowType.POSITION_SINGLE_SELL
            is PositionSingleBuy -> ChartSettingsRowType.POSITION_SINGLE_BUY
            is PositionAverageSell -> ChartSettingsRowType.POSITION_AVERAGE_SELL
            is PositionAverageBuy -> ChartSettingsRowType.POSITION_AVERAGE_BUY
            is CandlestickBullish -> ChartSettingsRowType.CANDLESTICK_BULLISH
            is CandlestickBearish -> ChartSettingsRowType.CANDLESTICK_BEARISH
            is LineClosePrice -> ChartSettingsRowType.LINE_CLOSE_PRICE
            is BarBullish -> ChartSettingsRowType.BAR_BULLISH
            is BarBearish -> ChartSettingsRowType.BAR_BEARISH
            is DotClosePrice -> ChartSettingsRowType.DOT_CLOSE_PRICE
            is AverageCandlestickBullish -> ChartSettingsRowType.AVERAGE_CANDLESTICK_BULLISH
            is AverageCandlestickBearish -> ChartSettingsRowType.AVERAGE_CANDLESTICK_BEARISH
            is SmaPeriod1 -> ChartSettingsRowType.SMA_PERIOD1
            is SmaPeriod2 -> ChartSettingsRowType.SMA_PERIOD2
            is SmaPeriod3 -> ChartSettingsRowType.SMA_PERIOD3
            is SmaPeriod4 -> ChartSettingsRowType.SMA_PERIOD4
            is SmaPeriod5 -> ChartSettingsRowType.SMA_PERIOD5
            is EmaPeriod1 -> ChartSettingsRowType.EMA_PERIOD1
            is EmaPeriod2 -> ChartSettingsRowType.EMA_PERIOD2
            is EmaPeriod3 -> ChartSettingsRowType.EMA_PERIOD3
            is EmaPeriod4 -> ChartSettingsRowType.EMA_PERIOD4
            is EmaPeriod5 -> ChartSettingsRowType.EMA_PERIOD5
            is PeakBottom -> ChartSettingsRowType.PEAK_BOTTOM_PERIOD
            is BollingerBandsPeriod -> ChartSettingsRowType.BOLLINGER_BANDS_PERIOD
            is BollingerBands1Sigma -> ChartSettingsRowType.BOLLINGER_BANDS_1SIGMA
            is BollingerBands2Sigma -> ChartSettingsRowType.BOLLINGER_BANDS_2SIGMA
            is BollingerBands3Sigma -> ChartSettingsRowType.BOLLINGER_BANDS_3SIGMA
            is BollingerBandsMa -> ChartSettingsRowType.BOLLINGER_BANDS_MA
            is IchimokuCloudConversionLine -> ChartSettingsRowType.ICHIMOKU_CLOUD_CONVERSION_LINE
            is IchimokuCloudBaseLine -> ChartSettingsRowType.ICHIMOKU_CLOUD_BASE_LINE
            is IchimokuCloudSpan -> ChartSettingsRowType.ICHIMOKU_CLOUD_SPAN
            is ParabolicAccelerationFactor -> ChartSettingsRowType.PARABOLIC_ACCELERATION_FACTOR
            is ParabolicMaxValue -> ChartSettingsRowType.PARABOLIC_MAX_VALUE
            is ParabolicInitialValue -> ChartSettingsRowType.PARABOLIC_INITIAL_VALUE
            is MacdShort -> ChartSettingsRowType.MACD_SHORT
            is MacdLong -> ChartSettingsRowType.MACD_LONG
            is MacdSignal -> ChartSettingsRowType.MACD_SIGNAL
            is Rsi -> ChartSettingsRowType.RSI_PERIOD
            is StochasticsPercentK -> ChartSettingsRowType.STOCHASTICS_PERCENT_K
            is StochasticsPercentD -> ChartSettingsRowType.STOCHASTICS_PERCENT_D
            is SlowStochasticsPercentK -> ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_K
            is SlowStochasticsPercentD -> ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_D
            is SlowStochasticsSlowPercentD -> ChartSettingsRowType.SLOW_STOCHASTICS_SLOW_PERCENT_D
            is DmiDi -> ChartSettingsRowType.DMI_DI
            is DmiAdx -> ChartSettingsRowType.DMI_ADX
            is RciShort -> ChartSettingsRowType.RCI_SHORT
            is RciMiddle -> ChartSettingsRowType.RCI_MIDDLE
            is RciLong -> ChartSettingsRowType.RCI_LONG
        }

    /**
     * equals and hashCode use only colorType. Bullish and bearish rows of one chart style share
     * the same label but differ by type and default color.
     */
    data class BarBullish(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }
    data class BarBearish(override val colorType: ChartColorType = ChartColorType.getChartColorType(6)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }
    data class AverageCandlestickBullish(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }
    data class AverageCandlestickBearish(override val colorType: ChartColorType = ChartColorType.getChartColorType(6)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }
}
