package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

// Settings rows for chart lines; each subtype carries its label and, where adjustable,
// its value range and slider position.
sealed class ChartSettingsRowItem(
    colorType: ChartColorType? = null,
    period: Int? = null,
    accelerationFactor: Double? = null,
    sliderPosition: Float? = null
) {
    /**
     * Subclasses override these getters with their own constructor properties, so the base fields
     * are read only where a subclass does not override them.
     */
    private var _colorType: ChartColorType? = null
    open val colorType: ChartColorType?
        get() = _colorType

    private var _period: Int? = null
    open val period: Int?
        get() = _period

    private var _accelerationFactor: Double? = null
    open val accelerationFactor: Double?
        get() = _accelerationFactor

    private var _sliderPosition: Float = 0f
    open var sliderPosition: Float
        get() = _sliderPosition
        set(v) { _sliderPosition = v }

    abstract val labelId: Int
    /**
     * A 0..0 range marks a row with no adjustable value of that kind.
     */
    open val periodMinValue: Int = 0
    open val periodMaxValue: Int = 0

    open val afMinValue: Double = 0.0
    open val afMaxValue: Double = 0.0

    /**
     * Writes the private fields, never the open properties, because overriding subclass fields are
     * still unset while this block runs.
     */
    init {
        _colorType = colorType
        _period = period
        _accelerationFactor = accelerationFactor
        _sliderPosition = sliderPosition ?: 0f
    }

    /**
     * Buy rows default to color index 0 and sell rows to 7.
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
        override val labelId: Int = R.string.sell
    }

    data class ParabolicInitialValue(
        override val accelerationFactor: Double = 0.02,
    ) : ChartSettingsRowItem() {
        override val labelId: Int = R.string.chart_line_settings_initial_value
        override val afMinValue: Double = 0.01
        override val afMaxValue: Double = 0.1
        /**
         * Not a constructor parameter, so the data class equals, hashCode and copy() ignore it,
         * and copy() resets it to 0.02f even if the row was changed.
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

    data class ParabolicMaxValue(
        override val accelerationFactor: Double = 0.2,
    ) : ChartSettingsRowItem() {
        override val labelId: Int = R.string.chart_line_settings_max_value
        override val afMinValue: Double = 0.05
        override val afMaxValue: Double = 1.0
        override var sliderPosition: Float = 0.2f
    }

    data class PeakBottom(
        override val period: Int = 10,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 300
        /**
         * Period rows keep the slider in period units (10F means period 10). Parabolic rows keep
         * it in factor units (0.02f). Like all slider overrides, this starts at the class default,
         * not the constructor argument.
         */
        override var sliderPosition: Float = 10F
    }

    data class RciLong(
        override val period: Int = 20,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_long_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override var sliderPosition: Float = 20F
    }

    data class RciMedium(
        override val period: Int = 9,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_middle_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override val afMinValue: Double = 0.0
        override val afMaxValue: Double = 0.0
        override var sliderPosition: Float = 9F
    }

    data class RciShort(
        override val period: Int = 5,
    ) : ChartSettingsRowItem(period = period) {
        override val labelId: Int = R.string.chart_line_settings_short_period
        override val periodMinValue: Int = 3
        override val periodMaxValue: Int = 100
        override val afMinValue: Double = 0.0
        override val afMaxValue: Double = 0.0
        override var sliderPosition: Float = 5F
    }
}
