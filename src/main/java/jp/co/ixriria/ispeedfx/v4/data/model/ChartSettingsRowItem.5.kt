package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

/**
 * Rows without a colour or period keep colorType or period null, and their period range stays 0 to
 * 0.
 */
abstract class ChartSettingsRowItem(
    open val colorType: ChartColorType? = null,
    open val period: Int? = null
) {
    abstract val labelId: Int
    open val periodMinValue: Int = 0
    open val periodMaxValue: Int = 0
    /**
     * sliderPosition is a var declared outside the constructor, so data-class equals, hashCode and
     * copy ignore it; copy() resets it to the subclass's initial value.
     */
    open var sliderPosition: Float = 0f

    data class LineClosePrice(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(11)
    ) : ChartSettingsRowItem(colorType = colorType) {
        override val labelId: Int = R.string.chart_line_settings_close_price
    }

    data class MacdShort(
        override val period: Int = 5
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_short_period
        override val periodMinValue = 3
        override val periodMaxValue = 100
        /**
         * The starting slider value matches only the default period: MacdShort(period = 40) still
         * starts at 5f, inside the 3 to 100 range.
         */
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

    data class IchimokuCloudSpan(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2),
        override val period: Int = 26
    ) : ChartSettingsRowItem(colorType = colorType, period = period) {
        override val labelId: Int = R.string.chart_line_settings_span
        override val periodMinValue = 3
        override val periodMaxValue = 300
        override var sliderPosition: Float = 26f
    }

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

     /**
      * Settlement rows reuse the buy and sell labels of the new-order rows and differ only by
      * class, so they never compare equal to them.
      */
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
}
