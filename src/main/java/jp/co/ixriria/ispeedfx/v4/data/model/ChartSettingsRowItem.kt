/*
 * Models each row of a chart settings screen as one subclass of a sealed type, and provides the
 * helpers that build, update and convert those rows. getItemList turns a ChartSettingsItem into
 * the ordered rows for that chart kind, adding Title and Divider rows only for the order and
 * position line group. A row holds up to four nullable values (checked, colorType, period,
 * accelerationFactor), plus slider bounds and a mutable sliderPosition that sits outside the
 * data-class constructor. Edits go through replaceSliderPosition, which clamps the slider value
 * and calls replace to build a new copy. Finished rows become CheckableLineData or LineData
 * through the two converters at the end.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import androidx.annotation.StringRes
import jp.co.welvevik.ispeed_fx.R

/**
 * Base of every row. The four constructor values default to null, and each subclass overrides only
 * the ones it uses, so a null here means the row has no such setting; replaceSliderPosition and
 * the converters below branch on exactly these nulls. Subclasses redeclare the values as non-null
 * overrides, so reads go to the subclass property; this is why the Parabolic rows report an
 * accelerationFactor even though they pass nothing up to this constructor.
 */
sealed class ChartSettingsRowItem(
    open val checked: Boolean? = null,
    open val colorType: ChartColorType? = null,
    open val period: Int? = null,
    open val accelerationFactor: Double? = null,
) {
    /**
     * String resource shown as the row label. 0 is only a fallback: every subclass except Divider
     * supplies its own id, and Title takes one through its constructor.
     */
    open val labelId: Int = 0

    /** 期間 SeekBar のプロパティ */
    open val periodMinValue: Int = 3
    /**
     * Inclusive bounds for the whole-number period. replaceSliderPosition clamps a rounded slider
     * value into them, so with these defaults 301 becomes 300 and 2 becomes 3. Subclasses with a
     * period restate or narrow them, and several cap the period at 100.
     */
    open val periodMaxValue: Int = 300

    /** 加速度 SeekBar のプロパティ */
    open val afMinValue: Double = 0.01
    /**
     * Inclusive bounds for the acceleration factor, used like the period bounds but on a Double;
     * ParabolicMaxValue widens them to 0.05 through 1.0.
     */
    open val afMaxValue: Double = 0.1
    /**
     * Step that replaceSliderPosition snaps a fractional slider value to: 0.0234 divided by 0.001
     * is 23.4, which rounds to 23 and gives back about 0.023. No subclass overrides it, so every
     * factor row uses this step.
     */
    open val afStepGranularity: Double = 0.001

    /** SeekBar の初期位置 */
    open var sliderPosition: Float = 1f

    /**
     * Only SmaPeriod1 and EmaPeriod1 turn this off. Both still default checked to true, so the
     * first period line of each group starts on and its checkbox reports disabled.
     */
    open val checkBoxEnabled: Boolean = true

    /**
     * Only Divider and Title report false here; every other row inherits true.
     */
    open val needCalculateMaxTextWidth = true

    /**
     * Singleton row with no label, values or slider. replace and replaceSliderPosition hand it
     * back unchanged, and toCheckableLineData or toLineData would throw on it because every value
     * is null.
     */
    data object Divider : ChartSettingsRowItem() {
        override val needCalculateMaxTextWidth = false
    }

    /**
     * Maps each row to its ChartSettingsRowType by subclass. This is a when expression over a
     * sealed class without an else, so the code stops compiling if a subclass is added and not
     * mapped here, which keeps the two types in step. The names differ in places; for example,
     * PeakBottom maps to PEAK_BOTTOM_PERIOD and Rsi to RSI_PERIOD.
     */
    val chartSettingsRowType: ChartSettingsRowType
        get() = when (this) {
            is Title -> ChartSettingsRowType.TITLE
            // Divider is a data object, so it is matched by equality with its single instance
            // rather than by an is check.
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
     * Color-only row: it passes just colorType to the base, so its period and accelerationFactor
     * stay null and replaceSliderPosition returns it as is. The default color comes from
     * ChartColorType.getChartColorType with an index. The same pattern repeats for the other
     * bullish, bearish, close price, order, position and Bollinger color rows.
     */
    data class BarBullish(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }
    /**
     * Same shape as BarBullish, with the bearish label and a different default color index.
     */
    data class BarBearish(override val colorType: ChartColorType = ChartColorType.getChartColorType(6)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }
    /**
     * Shares its label with BarBullish and CandlestickBullish, so these rows differ only in
     * subclass and ChartSettingsRowType, not in their text.
     */
    data class AverageCandlestickBullish(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }
    data class AverageCandlestickBearish(override val colorType: ChartColorType = ChartColorType.getChartColorType(6)) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }


    data class CandlestickBullish(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }

    /**
     * Uses the same bearish label and default color index as BarBearish and
     * AverageCandlestickBearish.
     */
    data class CandlestickBearish(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(6)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }

    /**
     * The three sigma rows and BollingerBandsMa carry only a color; the Bollinger period lives in
     * its own BollingerBandsPeriod row.
     */
    data class BollingerBands1Sigma(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(4)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_1sigma
    }

    data class BollingerBands2Sigma(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(8)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_2sigma
    }

    /**
     * The third sigma row reuses default color index 2, which the bullish rows also use.
     */
    data class BollingerBands3Sigma(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_3sigma
    }

    data class BollingerBandsMa(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(10)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_moving_average
    }

    /**
     * Period-only row with the default 3 to 300 range. Its colorType and checked stay null, so it
     * can feed neither toLineData nor toCheckableLineData.
     */
    data class BollingerBandsPeriod(
        override val period: Int = 25
    ) : ChartSettingsRowItem(
        period = period
    ) {
        override val labelId: Int = R.string.chart_line_settings_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300

        // Starts at a fixed position, independent of the period passed in
        override var sliderPosition: Float = 25f
    }


    companion object {
        // Builds the rows shown on the settings screen for the given chart settings item.
        fun getItemList(item: ChartSettingsItem): List<ChartSettingsRowItem> {
            // The list order is the display order. OnePlusTick, Legend, Rate and Ohlc have no rows
            // and yield an empty list. Only OrderPositionSingleLine gets Title headings, with a
            // Divider between the order line and position line groups. All other rows are taken
            // straight from item.data, so they come back with the values stored there rather than
            // with defaults. As a when expression without an else, this must cover every
            // ChartSettingsItem case.
            return when (item) {
                is ChartSettingsItem.OnePlusTick -> emptyList()
                is ChartSettingsItem.Legend -> emptyList()
                is ChartSettingsItem.Rate -> emptyList()
                is ChartSettingsItem.Ohlc -> emptyList()
                is ChartSettingsItem.OrderPositionSingleLine -> listOf(
                    Title(R.string.order_line_new),
                    item.data.newSell,
                    item.data.newBuy,
                    Title(R.string.order_line_settlement),
                    item.data.settlementSell,
                    item.data.settlementBuy,
                    Divider,
                    Title(R.string.position_line),
                    item.data.positionSingleSell,
                    item.data.positionSingleBuy
                )

                is ChartSettingsItem.PositionLineAverage -> listOf(item.data.sell, item.data.buy)
                is ChartSettingsItem.Candlestick -> listOf(item.data.bullish, item.data.bearish)
                is ChartSettingsItem.Line -> listOf(item.data.closePrice)
                is ChartSettingsItem.Bar -> listOf(item.data.bullish, item.data.bearish)
                is ChartSettingsItem.Dot -> listOf(item.data.closePrice)
                is ChartSettingsItem.AverageCandlestick -> listOf(item.data.bullish, item.data.bearish)
                is ChartSettingsItem.Sma -> listOf(
                    item.data.period1,
                    item.data.period2,
                    item.data.period3,
                    item.data.period4,
                    item.data.period5
                )

                is ChartSettingsItem.Ema -> listOf(
                    item.data.period1,
                    item.data.period2,
                    item.data.period3,
                    item.data.period4,
                    item.data.period5
                )

                is ChartSettingsItem.PeakBottom -> listOf(item.data.peakBottom)
                is ChartSettingsItem.BollingerBands -> listOf(
                    item.data.period1,
                    item.data.oneSigma,
                    item.data.twoSigma,
                    item.data.threeSigma,
                    item.data.ma
                )

                is ChartSettingsItem.IchimokuCloud -> listOf(
                    item.data.conversionLine,
                    item.data.baseLine,
                    item.data.span
                )

                is ChartSettingsItem.Parabolic -> listOf(
                    item.data.af,
                    item.data.parabolicMaxValue,
                    item.data.parabolicInitialValue
                )

                is ChartSettingsItem.Macd -> listOf(
                    item.data.macdShort,
                    item.data.macdLong,
                    item.data.macdSignal
                )

                is ChartSettingsItem.Rsi -> listOf(item.data.rsi)
                is ChartSettingsItem.Stochastics -> listOf(
                    item.data.stochasticsPercentK,
                    item.data.stochasticsPercentD
                )

                is ChartSettingsItem.SlowStochastics -> listOf(
                    item.data.ssPercentK,
                    item.data.ssPercentD,
                    item.data.ssSlowPercentD
                )

                is ChartSettingsItem.Dmi -> listOf(item.data.dmiDi, item.data.dmiAdx)
                is ChartSettingsItem.Rci -> listOf(
                    item.data.rciShort,
                    item.data.rciMiddle,
                    item.data.rciLong
                )
            }
        }
    }


    /**
     * DmiDi and DmiAdx share a 3 to 100 range, and their slider starts at 14, matching the default
     * period.
     */
    data class DmiDi(override val period: Int = 14) : ChartSettingsRowItem(period = period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_di
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override var sliderPosition: Float = 14f
    }

    /**
     * The ADX row has the same bounds and start as DmiDi and differs only in label and
     * ChartSettingsRowType.
     */
    data class DmiAdx(override val period: Int = 14) : ChartSettingsRowItem(period = period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_adx
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override var sliderPosition: Float = 14f
    }

    /**
     * Single close-price row for the Dot chart kind; it holds a color only.
     */
    data class DotClosePrice(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_close_price
    }

    /**
     * First EMA line. Checked, color and period are all set, which is what toCheckableLineData
     * requires. It starts checked and reports checkBoxEnabled false, but replace can still change
     * checked if a value is passed.
     */
    data class EmaPeriod1(
        override val checked: Boolean = true,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(10),
        override val period: Int = 5
    ) : ChartSettingsRowItem(checked, colorType, period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_period_1
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300
        override var sliderPosition: Float = 5f
        override val checkBoxEnabled: Boolean = false
    }

    /**
     * These overrides use getters instead of initialized values. Each read returns the same
     * constant, so the behaviour matches the SMA rows that use plain initializers.
     */
    data class EmaPeriod2(
        override val checked: Boolean = true,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(4),
        override val period: Int = 25,
    ) : ChartSettingsRowItem(checked, colorType, period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_period_2

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        /**
         * Stored var so it can be written after copy, which would otherwise reset it to 25.
         * Data-class equals and hashCode ignore it, because it is not a constructor property.
         */
        override var sliderPosition: Float = 25.0f
    }

    data class EmaPeriod3(
        override val checked: Boolean = true,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(8),
        override val period: Int = 75,
    ) : ChartSettingsRowItem(checked, colorType, period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_period_3

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        override var sliderPosition: Float = 75.0f
    }

    data class EmaPeriod4(
        override val checked: Boolean = false,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2),
        override val period: Int = 100,
    ) : ChartSettingsRowItem(checked, colorType, period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_period_4

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        override var sliderPosition: Float = 100.0f
    }

    data class EmaPeriod5(
        override val checked: Boolean = false,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(1),
        override val period: Int = 200,
    ) : ChartSettingsRowItem(checked, colorType, period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_period_5

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        override var sliderPosition: Float = 200.0f
    }

    /**
     * Ichimoku rows carry a color and a period but no checked value, so they fit toLineData and
     * not toCheckableLineData.
     */
    data class IchimokuCloudBaseLine(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(4),
        override val period: Int = 26,
    ) : ChartSettingsRowItem(colorType = colorType, period = period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_base_line

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        override var sliderPosition: Float = 26.0f
    }

    /**
     * The conversion line starts at period 9 with its slider at 9, inside the shared 3 to 300
     * range.
     */
    data class IchimokuCloudConversionLine(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(10),
        override val period: Int = 9,
    ) : ChartSettingsRowItem(colorType = colorType, period = period) {
        override val labelId: Int
            get() = R.string.chart_line_settings_conversion_line

        override val periodMinValue: Int
            get() = 3

        override val periodMaxValue: Int
            get() = 300

        override var sliderPosition: Float = 9.0f
    }


    /**
     * Single close-price row for the Line chart kind; it holds a color only.
     */
    data class LineClosePrice(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(11)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_close_price
    }

    /**
     * The MACD short period is capped at 100, while the long and signal periods allow up to 300.
     */
    data class MacdShort(
        override val period: Int = 5
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_short_period
        override val periodMinValue = 3
        override val periodMaxValue = 100
        override var sliderPosition: Float = 5f
    }

    data class MacdLong(
        override val period: Int = 20
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_long_period
        override val periodMinValue = 3
        override val periodMaxValue = 300
        override var sliderPosition: Float = 20f
    }

    data class MacdSignal(
        override val period: Int = 9
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_signal
        override val periodMinValue = 3
        override val periodMaxValue = 300
        override var sliderPosition: Float = 9f
    }

    /**
     * The span row has the same 26 default and 3 to 300 range as the base line, and its own label
     * and color.
     */
    data class IchimokuCloudSpan(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2),
        override val period: Int = 26
    ) : ChartSettingsRowItem(colorType = colorType, period = period) {
        override val labelId: Int = R.string.chart_line_settings_span
        override val periodMinValue = 3
        override val periodMaxValue = 300
        override var sliderPosition: Float = 26f
    }

    /**
     * Order line rows use the plain buy and sell labels, while position rows use the
     * chart_line_settings ones. All of them default to color index 0 for buy and 7 for sell.
     */
    data class OrderLineNewBuy(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(0)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.buy
    }

    data class OrderLineNewSell(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(7)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.sell
    }

     data class OrderLineSettlementBuy(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(0)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.buy
    }

    data class OrderLineSettlementSell(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(7)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.sell
    }

    /**
     * Average position rows use the same labels and color defaults as the single position rows and
     * differ only in subclass.
     */
    data class PositionAverageBuy(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(0),
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_buy
    }

    data class PositionAverageSell(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(7),
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_sell
    }

    data class PositionSingleBuy(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(0),
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_buy
    }

    data class PositionSingleSell(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(7),
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_sell
    }

    /**
     * Parabolic rows hold a Double in accelerationFactor instead of a period.
     * replaceSliderPosition takes its second branch for them, snapping to afStepGranularity and,
     * for this row, clamping to 0.01 through 0.1.
     */
    data class ParabolicInitialValue(
        override val accelerationFactor: Double = 0.02,
    ) : ChartSettingsRowItem() {
        override val labelId: Int = R.string.chart_line_settings_initial_value
        override val afMinValue: Double = 0.01
        override val afMaxValue: Double = 0.1
        /**
         * Starts at the default factor 0.02, held as a Float.
         */
        override var sliderPosition: Float = 0.02f
    }

    data class ParabolicAccelerationFactor(
        override val accelerationFactor: Double = 0.02,
    ) : ChartSettingsRowItem() {
        override val labelId: Int = R.string.chart_line_settings_acceleration_factor
        override val afMinValue: Double = 0.01
        override val afMaxValue: Double = 0.1
        override var sliderPosition: Float = 0.02f
    }

    /**
     * Wider range than the other parabolic rows: a slider value of 1.3 snaps to 1.3 and is then
     * clamped to 1.0, while 0.03 is raised to 0.05.
     */
    data class ParabolicMaxValue(
        override val accelerationFactor: Double = 0.2,
    ) : ChartSettingsRowItem() {
        override val labelId: Int = R.string.chart_line_settings_max_value
        override val afMinValue: Double = 0.05
        override val afMaxValue: Double = 1.0
        override var sliderPosition: Float = 0.2f
    }

    /**
     * Period-only row whose slider starts at the default 10, inside the 3 to 300 range.
     */
    data class PeakBottom(
        override val period: Int = 10,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300
        override var sliderPosition: Float = 10F
    }

    /**
     * The RCI rows allow periods from 3 to 100; long defaults to 20, middle to 10 and short to 5.
     */
    data class RciLong(
        override val period: Int = 20,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_long_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override var sliderPosition: Float = 20F
    }

    /**
     * First SMA line, mirroring EmaPeriod1: it starts checked with checkBoxEnabled false, at
     * period 5 in a 3 to 300 range.
     */
    data class SmaPeriod1(
            override val checked: Boolean = true,
            override val colorType: ChartColorType = ChartColorType.getChartColorType(10),
            override val period: Int = 5
    ) : ChartSettingsRowItem(checked, colorType, period) {
        override var sliderPosition: Float = 5f
        override val labelId: Int = R.string.chart_line_settings_period_1
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300
        override val checkBoxEnabled: Boolean = false
    }

    data class RciMiddle(
            override val period: Int = 10
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 10f
        override val labelId: Int = R.string.chart_line_settings_middle_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

    data class RciShort(
            override val period: Int = 5
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 5f
        override val labelId: Int = R.string.chart_line_settings_short_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

    /**
     * Single period row for RSI, with a range of 3 to 100 and a default of 14.
     */
    data class Rsi(
            override val period: Int = 14
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 14f
        override val labelId: Int = R.string.chart_line_settings_rsi
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

    /**
     * The slow stochastics rows share the 3 to 100 range; %K starts at 14 and both %D rows start
     * at the minimum 3.
     */
    data class SlowStochasticsPercentK(
            override val period: Int = 14
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 14f
        override val labelId: Int = R.string.chart_line_settings_percent_k
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

    data class SlowStochasticsPercentD(
            override val period: Int = 3
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 3f
        override val labelId: Int = R.string.chart_line_settings_percent_d
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

    data class SlowStochasticsSlowPercentD(
            override val period: Int = 3
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 3f
        override val labelId: Int = R.string.chart_line_settings_slow_percent_d
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

  /**
   * Heading row whose label comes from the constructor. All four values stay null, so replace and
   * replaceSliderPosition return it unchanged, and like Divider it reports false for
   * needCalculateMaxTextWidth. getItemList creates Titles only for the order and position line
   * group.
   */
  data class Title(
    override val labelId: Int,
  ) : ChartSettingsRowItem(
    period = null,
  ) {
    override val needCalculateMaxTextWidth: Boolean = false
  }

  /**
   * Passing named arguments to the base here is equivalent to the positional ones used by
   * SmaPeriod1 and the EMA rows.
   */
  data class SmaPeriod2(
    override val checked: Boolean = true,
    override val colorType: ChartColorType = ChartColorType.getChartColorType(4),
    override val period: Int = 25,
  ) : ChartSettingsRowItem(
    checked = checked,
    colorType = colorType,
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_period_2

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 300

    override var sliderPosition: Float = 25f
  }

  data class SmaPeriod3(
    override val checked: Boolean = true,
    override val colorType: ChartColorType = ChartColorType.getChartColorType(8),
    override val period: Int = 75,
  ) : ChartSettingsRowItem(
    checked = checked,
    colorType = colorType,
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_period_3

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 300

    override var sliderPosition: Float = 75f
  }

  data class SmaPeriod4(
    override val checked: Boolean = false,
    override val colorType: ChartColorType = ChartColorType.getChartColorType(2),
    override val period: Int = 100,
  ) : ChartSettingsRowItem(
    checked = checked,
    colorType = colorType,
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_period_4

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 300

    override var sliderPosition: Float = 100f
  }

  data class SmaPeriod5(
    override val checked: Boolean = false,
    override val colorType: ChartColorType = ChartColorType.getChartColorType(1),
    override val period: Int = 200,
  ) : ChartSettingsRowItem(
    checked = checked,
    colorType = colorType,
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_period_5

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 300

    override var sliderPosition: Float = 200f
  }

  /**
   * Stochastics %D row. Its default period and slider start at 3, which is also the minimum, so
   * the slider cannot go lower.
   */
  data class StochasticsPercentD(
    override val period: Int = 3,
  ) : ChartSettingsRowItem(
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_percent_d

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 100

    override var sliderPosition: Float = 3f
  }

  /**
   * Stochastics %K row, with a 3 to 100 range and 14 as both the default period and the slider
   * start.
   */
  data class StochasticsPercentK(
    override val period: Int = 14,
  ) : ChartSettingsRowItem(
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_percent_k

    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 100

    override var sliderPosition: Float = 14f
  }
}

/**
 * Returns a new row of the same subclass in which each non-null argument replaces the matching
 * value and each null argument keeps the current one. Values the row does not hold are ignored,
 * and Title and Divider come back as the same instance. Because sliderPosition sits in the class
 * body, data-class copy resets it to the class default, so the slider-row branches copy it back
 * from this; color-only rows keep the base 1f. Example: SmaPeriod1 with period 5 and
 * sliderPosition 12f, after replace(period = 12), has period 12 and slider 12f.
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
 * Turns a raw slider value into a new row. A row with a period rounds the value to the nearest Int
 * and clamps it to its period range. A row with only an accelerationFactor snaps the value to
 * afStepGranularity and clamps it to its factor range. A row with neither is returned as is.
 * shouldRound chooses whether the new row's sliderPosition shows the snapped value or keeps the
 * raw one. The result comes from replace, so the receiver itself is not modified.
 */
fun ChartSettingsRowItem.replaceSliderPosition(
    sliderPosition: Float,
    shouldRound: Boolean
) = let {
    // A period item is handled first; only items without a period fall through to the acceleration factor.
    period?.let { _period ->
        var newSliderPosition = Math.round(sliderPosition)
        // Math.round on a Float returns an Int: 2.4 becomes 2 and is then raised to periodMinValue
        // 3, while 150.6 becomes 151 and is lowered to 100 for a row such as Rsi.
        newSliderPosition = when {
            periodMaxValue < newSliderPosition -> periodMaxValue
            periodMinValue > newSliderPosition -> periodMinValue
            else -> newSliderPosition
        }

        // replace restores the old sliderPosition on the copy, and the next line then overwrites
        // it.
        val replacedItem = it.replace(period = newSliderPosition)
        // With shouldRound the slider jumps to the clamped whole number (3f in the example above);
        // without it the slider keeps the raw 2.4f even though the stored period is already 3.
        replacedItem.sliderPosition = if (shouldRound) newSliderPosition.toFloat() else sliderPosition
        replacedItem
    } ?: accelerationFactor?.let { _factor ->
        var newSliderPosition = (Math.round(sliderPosition / afStepGranularity) * afStepGranularity)
        // Math.round on a Double returns a Long, and multiplying by the step gives a Double again,
        // so the snapped value can differ slightly from the exact decimal. Clamping then compares
        // that Double against afMinValue and afMaxValue.
        newSliderPosition = when {
            afMaxValue < newSliderPosition -> afMaxValue
            afMinValue > newSliderPosition -> afMinValue
            else -> newSliderPosition
        }
        // Only the Parabolic branches of replace use accelerationFactor, and they are the only
        // rows that reach this branch.
        val replacedItem =  it.replace(accelerationFactor = newSliderPosition)
        // newSliderPosition is a Double here and is narrowed to Float for the slider.
        replacedItem.sliderPosition = if (shouldRound) newSliderPosition.toFloat() else sliderPosition
        replacedItem

    } ?: it
}

/**
 * Builds CheckableLineData from a row that has checked, colorType and period all set; among the
 * rows here, that means the SMA and EMA period lines. requireNotNull throws
 * IllegalArgumentException for any other row, such as Title or a color-only row.
 */
fun ChartSettingsRowItem.toCheckableLineData() = CheckableLineData(
    checked = requireNotNull(checked),
    colorType = requireNotNull(colorType),
    period = requireNotNull(period)
)

/**
 * Needs colorType and period, which the SMA, EMA and Ichimoku rows supply. checked is dropped, and
 * a row missing either value makes requireNotNull throw IllegalArgumentException.
 */
fun ChartSettingsRowItem.toLineData() = LineData(colorType = requireNotNull(colorType), period = requireNotNull(period))
