package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

// Chart settings row types for middle, short, RSI and stochastics periods, plus SMA period 1,
// each with its own label and slider range.
sealed class ChartSettingsRowItem(
        open val checked: Boolean? = null,
        open val colorType: ChartColorType? = null,
        open val period: Int? = null,
        open var sliderPosition: Float = 0f
) {
    abstract val labelId: Int
    /**
     * All rows start at 3; SmaPeriod1 goes up to 300, the others to 100.
     */
    abstract val periodMinValue: Int
    abstract val periodMaxValue: Int
    open val checkBoxEnabled: Boolean
        get() = true

    data class SmaPeriod1(
            override val checked: Boolean = true,
            override val colorType: ChartColorType = ChartColorType.getChartColorType(10),
            override val period: Int = 5
    ) : ChartSettingsRowItem(checked, colorType, period) {
        /**
         * Declared in the body, so it is left out of equals, hashCode and copy. copy() resets it
         * to 5f, and it starts at 5f even when another period is passed.
         */
        override var sliderPosition: Float = 5f
        override val labelId: Int = R.string.chart_line_settings_period_1
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300
        /**
         * This row's checkbox is disabled while checked defaults to true. The other rows keep the
         * enabled default.
         */
        override val checkBoxEnabled: Boolean = false
    }

    /**
     * Only period is passed up, so checked and colorType stay null here and in the rows below.
     */
    data class RciMiddle(
            override val period: Int = 10
    ) : ChartSettingsRowItem(period = period) {
        /**
         * Starts at 10f whatever period is passed, and takes no part in equals or copy.
         */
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

    data class Rsi(
            override val period: Int = 14
    ) : ChartSettingsRowItem(period = period) {
        override var sliderPosition: Float = 14f
        override val labelId: Int = R.string.chart_line_settings_rsi
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
    }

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
}
