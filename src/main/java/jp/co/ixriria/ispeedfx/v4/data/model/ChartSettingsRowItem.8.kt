package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

// Row items of the chart line settings list: the SMA periods, the stochastics
// percent D and K periods, and the title row.
sealed class ChartSettingsRowItem(
  open val checked: Boolean? = null,
  open val colorType: ChartColorType? = null,
  open val period: Int? = null,
) {
  /**
   * These zero defaults remain for Title's period range and slider, because Title overrides only
   * labelId.
   */
  open val labelId: Int = 0

  open val periodMinValue: Int = 0

  open val periodMaxValue: Int = 0

  open var sliderPosition: Float = 0.0f

  open val needCalculateMaxTextWidth: Boolean
    get() = true

  data class Title(
    override val labelId: Int,
  ) : ChartSettingsRowItem(
    period = null,
  ) {
    /**
     * Only the title row is left out of the widest-text measurement. Every other row keeps the
     * base getter's true.
     */
    override val needCalculateMaxTextWidth: Boolean = false
  }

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

    /**
     * Every SMA row shares the same slider bounds, 3 to 300.
     */
    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 300

    /**
     * Starts at the default period rather than the constructor's period, and sits outside the
     * primary constructor, so copy() and equals() ignore it. A copy with period 50 still begins at
     * 25f until it is set.
     */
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

  data class StochasticsPercentD(
    override val period: Int = 3,
  ) : ChartSettingsRowItem(
    period = period,
  ) {
    override val labelId: Int = R.string.chart_line_settings_percent_d

    /**
     * Stochastics rows use a narrower range, 3 to 100, and pass no checked flag or color, so both
     * stay null.
     */
    override val periodMinValue: Int = 3

    override val periodMaxValue: Int = 100

    override var sliderPosition: Float = 3f
  }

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
