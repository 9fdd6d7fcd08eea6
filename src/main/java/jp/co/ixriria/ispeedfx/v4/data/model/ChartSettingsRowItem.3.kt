package jp.co.ixriria.ispeedfx.v4.data.model

import androidx.annotation.StringRes
import jp.co.welvevik.ispeed_fx.R

/**
 * Each subclass overrides only the fields it uses and passes them up, so the base keeps the same
 * values. Fields a row doesn't use stay null, and sliderPosition stays 0f.
 */
sealed class ChartSettingsRowItem(
    open val checked: Boolean? = null,
    open val colorType: ChartColorType? = null,
    open val period: Int? = null,
    open var sliderPosition: Float = 0f,
) {

    companion object {
        // Builds the rows shown on the settings screen for the given chart settings item.
        fun getItemList(item: ChartSettingsItem): List<ChartSettingsRowItem> {
            // This when is an expression over a sealed type, so it must cover every
            // ChartSettingsItem subtype and won't compile until a new one gets a branch. Items
            // with no per-line settings give an empty list, and list order is the order the rows
            // appear.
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
     * Divider has no label, so it is left out of the text-width measurement used to size the row
     * labels.
     */
    data object Divider : ChartSettingsRowItem() {
        override val needCalculateMaxTextWidth: Boolean = false
    }

    data class DmiDi(override val period: Int = 14) : ChartSettingsRowItem(period = period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_di
        /**
         * The allowed period is 3 to 100, and the default of 14 falls inside it.
         */
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        /**
         * This starts at 14f whatever period is passed in, so a row made with period = 20 still
         * starts its slider at 14f unless it is set.
         */
        override var sliderPosition: Float = 14f
    }

    data class DmiAdx(override val period: Int = 14) : ChartSettingsRowItem(period = period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_adx
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override var sliderPosition: Float = 14f
    }

    data class DotClosePrice(override val colorType: ChartColorType = ChartColorType.getChartColorType(2)) : ChartSettingsRowItem(colorType = colorType) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_close_price
    }

    /**
     * The arguments go to the base constructor by position, so they must stay in its order:
     * checked, colorType, period.
     */
    data class EmaPeriod1(
        override val checked: Boolean = true,
        override val colorType: ChartColorType = ChartColorType.getChartColorType(10),
        override val period: Int = 5
    ) : ChartSettingsRowItem(checked, colorType, period) {
        @StringRes
        override val labelId: Int = R.string.chart_line_settings_period_1
        override val periodMinValue: Int = 3
        /**
         * The allowed period is 3 to 300, and the default of 5 falls inside it.
         */
        override val periodMaxValue: Int = 300
        override var sliderPosition: Float = 5f
        /**
         * With the checkbox disabled, this row keeps its checked value, which defaults to true.
         */
        override val checkBoxEnabled: Boolean = false
    }

}
