package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

/**
 * One row per chart option. Each subclass narrows `data` to its own `ChartSettingsItemData`
 * subtype and hands it to the base constructor. In data-class equality the two callbacks count as
 * well as the data, so items rebuilt with new lambda instances are not equal even when their data
 * is the same.
 */
sealed class ChartSettingsItem(
    open val data: ChartSettingsItemData,
    open val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    open val onClickSettings: (ChartSettingsItem) -> Unit
) {

    /**
     * Every subclass overrides this, so the 0 default is never the label actually shown.
     */
    open val labelId = 0
    /**
     * Subclasses get this value in one of two ways. Most take it as a constructor parameter, so
     * `copy(checked = ...)` changes it without touching `data`. Legend, Ohlc, OnePlusTick,
     * OrderPositionSingleLine, PositionLineAverage and Rate instead read it from `data.checked`.
     */
    open val checked = false
    /**
     * Left null except in OrderPositionSingleLine and PositionLineAverage, which set a title
     * string separate from `labelId`.
     */
    open val titleLabelId: Int? = null

    /**
     * True only for AverageCandlestick, Bar, Candlestick, Dot and Line. Ohlc keeps false.
     */
    open val isChartType = false
    /**
     * True for the indicator items (Sma, Ema, Rci, BollingerBands, Parabolic, Macd, PeakBottom,
     * Dmi, Stochastics, SlowStochastics, Rsi, IchimokuCloud) and false for every other item.
     */
    open val isInitializeButtonVisible = false
    /**
     * Set to false only by Legend, Ohlc, OnePlusTick and Rate. OrderPositionSingleLine and
     * PositionLineAverage keep the true default.
     */
    open val hasSettingParams = true

    data class AverageCandlestick(
        override val data: ChartSettingsItemData.AverageCandlestick,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_average_candlestick
        override val isChartType = true
    }

    data class Bar(
        override val data: ChartSettingsItemData.Bar,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_bar
        override val isChartType = true
    }

    data class BollingerBands(
        override val data: ChartSettingsItemData.BollingerBands,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean,
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_bollinger_bands
        override val isInitializeButtonVisible = true
    }

    data class Candlestick(
        override val data: ChartSettingsItemData.Candlestick,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_candlestick
        override val isChartType = true
    }

    data class Dmi(
        override val data: ChartSettingsItemData.Dmi,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_dmi
        override val isInitializeButtonVisible = true
    }

    data class Dot(
        override val data: ChartSettingsItemData.Dot,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_dot
        override val isChartType: Boolean = true
    }

    data class Ema(
        override val data: ChartSettingsItemData.Ema,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_ema
        override val isInitializeButtonVisible = true
    }

    data class IchimokuCloud(
        override val data: ChartSettingsItemData.IchimokuCloud,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_ichimoku_cloud
        override val isInitializeButtonVisible = true
    }

    data class Legend(
        override val data: ChartSettingsItemData.Legend,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_legend
        /**
         * This is an initializer, so it is read once at construction. It is not a constructor
         * parameter, so it is left out of equals and copy; to change it, build the item with new
         * `data`.
         */
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    data class Line(
        override val data: ChartSettingsItemData.Line,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_line
        override val isChartType = true
    }

    data class Macd(
        override val data: ChartSettingsItemData.Macd,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_macd
        override val isInitializeButtonVisible = true
    }

    data class Ohlc(
        override val data: ChartSettingsItemData.Ohlc,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_ohlc
        /**
         * Same as Legend: it follows `data.checked` and changes only through a new `data`.
         */
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    data class OnePlusTick(
        override val data: ChartSettingsItemData.OnePlusTick,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_one_plus_tick
        /**
         * Same as Legend: it follows `data.checked` and changes only through a new `data`.
         */
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    data class OrderPositionSingleLine(
        override val data: ChartSettingsItemData.OrderPositionSingleLine,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_order_line_and_position_line_single
        /**
         * This is one of only two items with a separate title string. `labelId` stays the row
         * label.
         */
        override val titleLabelId = R.string.chart_settings_order_line_and_position_line_single_remove_lb
        /**
         * The checked state comes from `data.checked` here, like the other rows that take no
         * `checked` parameter.
         */
        override val checked: Boolean = data.checked
    }

    data class Parabolic(
        override val data: ChartSettingsItemData.Parabolic,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_parabolic
        override val isInitializeButtonVisible = true
    }

    data class PeakBottom(
        override val data: ChartSettingsItemData.PeakBottom,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_peak_bottom
        override val isInitializeButtonVisible = true
    }

    data class PositionLineAverage(
        override val data: ChartSettingsItemData.PositionLineAverage,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_position_line_average
        override val titleLabelId = R.string.chart_settings_position_line_average_remove_lb
        /**
         * The checked state comes from `data.checked`, and this item also keeps the default
         * `hasSettingParams = true`.
         */
        override val checked: Boolean = data.checked
    }

    data class Rate(
        override val data: ChartSettingsItemData.Rate,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_rate
        /**
         * Same as Legend: it follows `data.checked` and changes only through a new `data`.
         */
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    data class Rci(
        override val data: ChartSettingsItemData.Rci,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_rci
        override val isInitializeButtonVisible = true
    }

    data class Rsi(
        override val data: ChartSettingsItemData.Rsi,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_rsi
        override val isInitializeButtonVisible = true
    }

    data class SlowStochastics(
        override val data: ChartSettingsItemData.SlowStochastics,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_slow_stochastics
        override val isInitializeButtonVisible = true
    }

    data class Sma(
        override val data: ChartSettingsItemData.Sma,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_sma
        override val isInitializeButtonVisible = true
    }

    data class Stochastics(
        override val data: ChartSettingsItemData.Stochastics,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
        override val checked: Boolean
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_stochastics
        override val isInitializeButtonVisible = true
    }

    /**
     * Maps each subclass to its `ChartSettingsType` one-to-one. The order of the branches does not
     * matter because no subclass extends another.
     */
    fun getChartSettingsType(): ChartSettingsType {
        // This is exhaustive over the sealed class with no else branch, so adding a subclass will
        // not compile until it is mapped here.
        return when (this) {
            is Candlestick -> ChartSettingsType.CANDLESTICK
            is AverageCandlestick -> ChartSettingsType.AVERAGE_CANDLESTICK
            is Bar -> ChartSettingsType.BAR
            is Line -> ChartSettingsType.LINE
            is Ohlc -> ChartSettingsType.OHLC
            is Dot -> ChartSettingsType.DOT
            is Sma -> ChartSettingsType.SMA
            is Ema -> ChartSettingsType.EMA
            is Rci -> ChartSettingsType.RCI
            is BollingerBands -> ChartSettingsType.BOLLINGER_BANDS
            is Parabolic -> ChartSettingsType.PARABOLIC
            is Macd -> ChartSettingsType.MACD
            is PeakBottom -> ChartSettingsType.PEAK_BOTTOM
            is Dmi -> ChartSettingsType.DMI
            is Stochastics -> ChartSettingsType.STOCHASTICS
            is SlowStochastics -> ChartSettingsType.SLOW_STOCHASTICS
            is Rsi -> ChartSettingsType.RSI
            is IchimokuCloud -> ChartSettingsType.ICHIMOKU_CLOUD
            is OrderPositionSingleLine -> ChartSettingsType.ORDER_POSITION_SINGLE_LINE
            is PositionLineAverage -> ChartSettingsType.POSITION_LINE_AVERAGE
            is Legend -> ChartSettingsType.LEGEND
            is OnePlusTick -> ChartSettingsType.ONE_PLUS_TICK
            is Rate -> ChartSettingsType.RATE
        }
    }
}
