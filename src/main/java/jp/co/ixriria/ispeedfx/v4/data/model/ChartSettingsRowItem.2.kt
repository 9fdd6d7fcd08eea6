package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

/**
 * None of the rows below passes a tag, so it stays null for them.
 */
sealed class ChartSettingsRowItem(
    val tag: Any? = null,
    open val colorType: ChartColorType? = null,
    open val period: Int? = null
) {
    abstract val labelId: Int

    /**
     * Rows without a period keep 0 for both bounds.
     */
    open val periodMinValue: Int
        get() = 0

    open val periodMaxValue: Int
        get() = 0

    /**
     * Declared outside every constructor, so the data classes below leave it out of equals and
     * hashCode, and copy resets it; rows differing only here compare equal.
     */
    open var sliderPosition: Float = 0f

    data class CandlestickBullish(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(2)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_bullish
    }

    data class CandlestickBearish(
        override val colorType: ChartColorType = ChartColorType.getChartColorType(6)
    ) : ChartSettingsRowItem(
        colorType = colorType
    ) {
        override val labelId: Int = R.string.chart_line_settings_bearish
    }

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
     * Nothing checks that a passed period lies within 3 to 300; only the default 25 is known to.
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

}
