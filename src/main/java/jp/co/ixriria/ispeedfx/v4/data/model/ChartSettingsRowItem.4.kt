package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

// Row items of the chart line settings, each with its label, color and period range.
sealed class ChartSettingsRowItem(
    open val checked: Boolean? = null,
    open val colorType: ChartColorType,
    open val period: Int? = null,
    open var sliderPosition: Float = 0.0f,
) {
    /**
     * A string resource id; the row's identity for equality comes from checked, colorType and
     * period only.
     */
    abstract val labelId: Int

    /**
     * Every row shown uses the bounds 3 to 300, and each default period lies inside them.
     */
    abstract val periodMinValue: Int
    abstract val periodMaxValue: Int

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
         * Declared in the body, so equals, hashCode, toString and copy ignore it, and copy()
         * resets it to 25.0f whatever the period. It starts equal to the default period of 25.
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
     * Passes no checked value, so checked stays null for both cloud lines, unlike the EMA rows,
     * which always have true or false.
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

        /**
         * Matches the default period of 26; copy() brings back this value too.
         */
        override var sliderPosition: Float = 26.0f
    }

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

}
