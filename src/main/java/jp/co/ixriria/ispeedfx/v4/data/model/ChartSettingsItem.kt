/*
 * Models every row of the chart settings screen as one sealed item type. Each item pairs a typed
 * settings payload with the two callbacks the row invokes, plus fixed presentation flags for its
 * kind. The top-level list builders create items grouped as overall, price line, chart type, trend
 * and oscillator, seeding each payload from ChartSettingsInfo through the data's replace call and
 * fixing the checked state. After creation, items are changed only by building new ones: the
 * replace extension swaps one edited row value into the matching payload field, and the two
 * default extensions rebuild payloads, each returning a new instance via data-class copy.
 * getChartSettingsType maps any item back to its ChartSettingsType constant.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.welvevik.ispeed_fx.R

/**
 * Each subclass is a data class whose primary constructor holds data, the two callbacks and, for
 * most kinds, checked. equals, hashCode and copy therefore cover only those, while labelId and the
 * flags are body properties that copy recomputes for the new instance. Because the callbacks are
 * part of equality and lambdas compare by reference, two items with identical data are equal only
 * if they were built with the same callback instances.
 */
sealed class ChartSettingsItem(
    open val data: ChartSettingsItemData,
    open val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    open val onClickSettings: (ChartSettingsItem) -> Unit
) {

    /**
     * Every subclass shown overrides this with a string resource, so none of them returns the
     * default 0.
     */
    open val labelId = 0
    /**
     * Seventeen subclasses take checked as a constructor argument. The six others (Legend, Ohlc,
     * OnePlusTick, Rate, OrderPositionSingleLine, PositionLineAverage) derive it from data.checked
     * at construction, so for them the checked state follows whatever payload is passed to copy.
     */
    open val checked = false
    /**
     * Only OrderPositionSingleLine and PositionLineAverage set this; for every other kind it stays
     * null, so readers must handle null.
     */
    open val titleLabelId: Int? = null

    /**
     * True only for the five chart type kinds: Candlestick, Line, Bar, Dot and AverageCandlestick.
     */
    open val isChartType = false
    /**
     * True only for the twelve trend and oscillator kinds; chart type, overall and price line
     * kinds keep false.
     */
    open val isInitializeButtonVisible = false
    /**
     * Set to false only by Legend, Ohlc, OnePlusTick and Rate; the two price line kinds keep true
     * even though they also take checked from data.
     */
    open val hasSettingParams = true

    /**
     * Chart type kinds such as this one take checked from the caller. getChartTypeItemList sets it
     * by comparing ChartSettingsInfo.chartType, so at most one of the five is checked in a freshly
     * built list.
     */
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

    /**
     * Indicator kinds such as this one take checked from the caller and show the initialize
     * button. Their payload fields are filled one row at a time by replace and reset by the two
     * default extensions.
     */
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

    /**
     * Legend has no checked parameter: checked is read from data.checked whenever an instance is
     * constructed, including instances produced by copy.
     */
    data class Legend(
        override val data: ChartSettingsItemData.Legend,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_legend
        /**
         * Computed from data after the constructor runs, so copy(data = newData) yields an item
         * whose checked matches newData rather than the old item.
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
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    data class OnePlusTick(
        override val data: ChartSettingsItemData.OnePlusTick,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_one_plus_tick
        override val checked: Boolean = data.checked
        override val hasSettingParams: Boolean = false
    }

    /**
     * Price line kind whose payload holds six rows, one per order and position line variant, each
     * replaced individually by replace.
     */
    data class OrderPositionSingleLine(
        override val data: ChartSettingsItemData.OrderPositionSingleLine,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit,
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_order_line_and_position_line_single
        /**
         * Separate title resource alongside labelId; only this kind and PositionLineAverage
         * provide one.
         */
        override val titleLabelId = R.string.chart_settings_order_line_and_position_line_single_remove_lb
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
        override val checked: Boolean = data.checked
    }

    data class Rate(
        override val data: ChartSettingsItemData.Rate,
        override val onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
        override val onClickSettings: (ChartSettingsItem) -> Unit
    ) : ChartSettingsItem(data, onCheckedChange, onClickSettings) {
        override val labelId = R.string.chart_settings_rate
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
     * Exhaustive when over the sealed hierarchy with no else branch, so adding a subclass without
     * a mapping here fails to compile instead of falling through. Example: a Sma item returns
     * ChartSettingsType.SMA regardless of its data or checked state.
     */
    fun getChartSettingsType(): ChartSettingsType {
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

/**
 * Builds the four overall items in the order OnePlusTick, Legend, Rate, Ohlc. Each payload starts
 * from its no-argument constructor and is then replaced from chartSettingsInfo; the as cast throws
 * ClassCastException if replace returns a different ChartSettingsItemData subtype. No checked
 * value is passed, since these kinds read checked from the resulting payload.
 */
fun getOverallScreenItemList(
    chartSettingsInfo: ChartSettingsInfo,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit
): List<ChartSettingsItem> {
    // A new list is built on every call, so each call yields fresh item instances, and all four
    // items share the same onCheckedChange and onClickSettings.
    return listOf(
        ChartSettingsItem.OnePlusTick(
            data = ChartSettingsItemData.OnePlusTick().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.OnePlusTick,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
        ChartSettingsItem.Legend(
            data = ChartSettingsItemData.Legend().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Legend,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
        ChartSettingsItem.Rate(
            data = ChartSettingsItemData.Rate().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Rate,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
        ChartSettingsItem.Ohlc(
            data = ChartSettingsItemData.Ohlc().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Ohlc,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
    )
}

/**
 * Builds the two price line items, OrderPositionSingleLine then PositionLineAverage, seeding
 * payloads the same way as the overall list; their checked state likewise comes from the payload.
 */
fun getOverallPriceLineItemList(
    chartSettingsInfo: ChartSettingsInfo,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit
): List<ChartSettingsItem> {
    return listOf(
        ChartSettingsItem.OrderPositionSingleLine(
            data = ChartSettingsItemData.OrderPositionSingleLine().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.OrderPositionSingleLine,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
        ChartSettingsItem.PositionLineAverage(
            data = ChartSettingsItemData.PositionLineAverage().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.PositionLineAverage,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings
        ),
    )
}

/**
 * Builds the five chart type items. checked is true only for the item whose ChartType equals
 * chartSettingsInfo.chartType. For example, with chartType == ChartType.BAR the third item is
 * checked and the other four are not, and a chartType outside these five leaves all unchecked.
 */
fun getChartTypeItemList(
    chartSettingsInfo: ChartSettingsInfo,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit
): List<ChartSettingsItem> {
    // Every item gets its checked from the same equality test, so changing chartType in
    // chartSettingsInfo and rebuilding moves the check between items.
    return listOf(
        ChartSettingsItem.Candlestick(
            data = ChartSettingsItemData.Candlestick().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Candlestick,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.chartType == ChartType.CANDLESTICK
        ),
        ChartSettingsItem.Line(
            data = ChartSettingsItemData.Line().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Line,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.chartType == ChartType.LINE
        ),
        ChartSettingsItem.Bar(
            data = ChartSettingsItemData.Bar().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Bar,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.chartType == ChartType.BAR
        ),
        ChartSettingsItem.Dot(
            data = ChartSettingsItemData.Dot().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Dot,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.chartType == ChartType.DOT
        ),
        ChartSettingsItem.AverageCandlestick(
            data = ChartSettingsItemData.AverageCandlestick().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.AverageCandlestick,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.chartType == ChartType.AVERAGE_CANDLESTICK
        ),
    )
}

/**
 * Builds the six trend items, each checked according to isTrendChecked for its own
 * ChartSettingsType. Unlike the chart type list, any number of them can be checked at once.
 */
fun getTrendItemList(
    chartSettingsInfo: ChartSettingsInfo,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit
): List<ChartSettingsItem> {
    // Order is SMA, EMA, PeakBottom, Bollinger Bands, Ichimoku Cloud, Parabolic.
    return listOf(
        ChartSettingsItem.Sma(
            data = ChartSettingsItemData.Sma().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Sma,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.SMA)
        ),
        ChartSettingsItem.Ema(
            data = ChartSettingsItemData.Ema().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Ema,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.EMA)
        ),
        ChartSettingsItem.PeakBottom(
            data = ChartSettingsItemData.PeakBottom().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.PeakBottom,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.PEAK_BOTTOM)
        ),
        ChartSettingsItem.BollingerBands(
            data = ChartSettingsItemData.BollingerBands().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.BollingerBands,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.BOLLINGER_BANDS)
        ),
        ChartSettingsItem.IchimokuCloud(
            data = ChartSettingsItemData.IchimokuCloud().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.IchimokuCloud,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.ICHIMOKU_CLOUD)
        ),
        ChartSettingsItem.Parabolic(
            data = ChartSettingsItemData.Parabolic().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Parabolic,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isTrendChecked(ChartSettingsType.PARABOLIC)
        ),
    )
}

/**
 * Builds the six oscillator items, each checked according to isOscillatorChecked for its
 * ChartSettingsType; payloads are seeded from chartSettingsInfo as in the other builders.
 */
fun getOscillatorItemList(
    chartSettingsInfo: ChartSettingsInfo,
    onCheckedChange: (Boolean, ChartSettingsItem) -> Unit,
    onClickSettings: (ChartSettingsItem) -> Unit
): List<ChartSettingsItem> {
    // Order is MACD, RSI, Stochastics, Slow Stochastics, DMI, RCI.
    return listOf(
        ChartSettingsItem.Macd(
            data = ChartSettingsItemData.Macd().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Macd,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.MACD)
        ),
        ChartSettingsItem.Rsi(
            data = ChartSettingsItemData.Rsi().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Rsi,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.RSI)
        ),
        ChartSettingsItem.Stochastics(
            data = ChartSettingsItemData.Stochastics().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Stochastics,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.STOCHASTICS)
        ),
        ChartSettingsItem.SlowStochastics(
            data = ChartSettingsItemData.SlowStochastics().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.SlowStochastics,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.SLOW_STOCHASTICS)
        ),
        ChartSettingsItem.Dmi(
            data = ChartSettingsItemData.Dmi().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Dmi,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.DMI)
        ),
        ChartSettingsItem.Rci(
            data = ChartSettingsItemData.Rci().replace(
                chartSettingsInfo
            ) as ChartSettingsItemData.Rci,
            onCheckedChange = onCheckedChange,
            onClickSettings = onClickSettings,
            checked = chartSettingsInfo.isOscillatorChecked(ChartSettingsType.RCI)
        ),
    )
}

/**
 * Returns a copy of this item with one payload field set to the edited row item, chosen by
 * matching the row's subtype against the fields this item kind holds. Any unmatched row, and every
 * row for the four overall kinds, returns this same instance unchanged. Example: a Sma item given
 * SmaPeriod3 yields a new Sma whose data.period3 is that row while period1, 2, 4, 5, checked and
 * both callbacks stay as they were; the same Sma given EmaPeriod3 comes back as is.
 */
fun ChartSettingsItem.replace(
    item: ChartSettingsRowItem
): ChartSettingsItem {
    // The subject is bound to settingsItem so each branch gets a smart-cast value whose copy and
    // data fields are typed for that subclass.
    return when (val settingsItem = this) {
        // チャート共通
        is ChartSettingsItem.OnePlusTick -> settingsItem
        is ChartSettingsItem.Legend -> settingsItem
        is ChartSettingsItem.Rate -> settingsItem
        is ChartSettingsItem.Ohlc -> settingsItem

        // 注文・ポジション
        is ChartSettingsItem.OrderPositionSingleLine -> {
            // Six row subtypes map to six distinct payload fields; the nested else keeps unrelated
            // rows from altering the order or position lines.
            when (item) {
                is ChartSettingsRowItem.OrderLineNewSell -> {
                    settingsItem.copy(data = settingsItem.data.copy(newSell = item))
                }
                is ChartSettingsRowItem.OrderLineNewBuy -> {
                    settingsItem.copy(data = settingsItem.data.copy(newBuy = item))
                }
                is ChartSettingsRowItem.OrderLineSettlementSell -> {
                    settingsItem.copy(data = settingsItem.data.copy(settlementSell = item))
                }
                is ChartSettingsRowItem.OrderLineSettlementBuy -> {
                    settingsItem.copy(data = settingsItem.data.copy(settlementBuy = item))
                }
                is ChartSettingsRowItem.PositionSingleSell -> {
                    settingsItem.copy(data = settingsItem.data.copy(positionSingleSell = item))
                }
                is ChartSettingsRowItem.PositionSingleBuy -> {
                    settingsItem.copy(data = settingsItem.data.copy(positionSingleBuy = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.PositionLineAverage -> {
            // Sell and buy average rows target separate fields, so replacing one leaves the other
            // side intact.
            when (item) {
                is ChartSettingsRowItem.PositionAverageSell -> {
                    settingsItem.copy(data = settingsItem.data.copy(sell = item))
                }
                is ChartSettingsRowItem.PositionAverageBuy -> {
                    settingsItem.copy(data = settingsItem.data.copy(buy = item))
                }
                else -> { settingsItem }
            }
        }

        // チャートタイプ
        is ChartSettingsItem.Candlestick -> {
            // Bullish and bearish rows fill separate fields; Bar and AverageCandlestick follow the
            // same pattern with their own row subtypes.
            when (item) {
                is ChartSettingsRowItem.CandlestickBullish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bullish = item))
                }
                is ChartSettingsRowItem.CandlestickBearish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bearish = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Line -> {
            when (item) {
                is ChartSettingsRowItem.LineClosePrice -> {
                    // The row is passed positionally, so it lands in the first constructor
                    // parameter of that payload class. The other positional copies below (Dot,
                    // PeakBottom, Bollinger period, Ichimoku conversion line, Parabolic factor,
                    // MACD short, RSI, Stochastics %K, Slow Stochastics %K, DMI DI, RCI short)
                    // depend on the same ordering. If those parameters were reordered, these calls
                    // would target a different field or stop compiling.
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Bar -> {
            when (item) {
                is ChartSettingsRowItem.BarBullish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bullish = item))
                }
                is ChartSettingsRowItem.BarBearish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bearish = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Dot -> {
            when (item) {
                is ChartSettingsRowItem.DotClosePrice -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.AverageCandlestick -> {
            when (item) {
                is ChartSettingsRowItem.AverageCandlestickBullish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bullish = item))
                }
                is ChartSettingsRowItem.AverageCandlestickBearish -> {
                    settingsItem.copy(data = settingsItem.data.copy(bearish = item))
                }
                else -> { settingsItem }
            }
        }

        // トレンド
        is ChartSettingsItem.Sma -> {
            // Each of SmaPeriod1 to SmaPeriod5 lands in the field with the same number.
            when (item) {
                is ChartSettingsRowItem.SmaPeriod1 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period1 = item))
                }
                is ChartSettingsRowItem.SmaPeriod2 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period2 = item))
                }
                is ChartSettingsRowItem.SmaPeriod3 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period3 = item))
                }
                is ChartSettingsRowItem.SmaPeriod4 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period4 = item))
                }
                is ChartSettingsRowItem.SmaPeriod5 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period5 = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Ema -> {
            when (item) {
                is ChartSettingsRowItem.EmaPeriod1 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period1 = item))
                }
                is ChartSettingsRowItem.EmaPeriod2 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period2 = item))
                }
                is ChartSettingsRowItem.EmaPeriod3 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period3 = item))
                }
                is ChartSettingsRowItem.EmaPeriod4 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period4 = item))
                }
                is ChartSettingsRowItem.EmaPeriod5 -> {
                    settingsItem.copy(data = settingsItem.data.copy(period5 = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.PeakBottom -> {
            when (item) {
                is ChartSettingsRowItem.PeakBottom -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.BollingerBands -> {
            // Five row subtypes are accepted: the period row goes to the first constructor
            // parameter, and the sigma and ma rows go to named fields.
            when (item) {
                is ChartSettingsRowItem.BollingerBandsPeriod -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.BollingerBands1Sigma -> {
                    settingsItem.copy(data = settingsItem.data.copy(oneSigma = item))
                }
                is ChartSettingsRowItem.BollingerBands2Sigma -> {
                    settingsItem.copy(data = settingsItem.data.copy(twoSigma = item))
                }
                is ChartSettingsRowItem.BollingerBands3Sigma -> {
                    settingsItem.copy(data = settingsItem.data.copy(threeSigma = item))
                }
                is ChartSettingsRowItem.BollingerBandsMa -> {
                    settingsItem.copy(data = settingsItem.data.copy(ma = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.IchimokuCloud -> {
            when (item) {
                is ChartSettingsRowItem.IchimokuCloudConversionLine -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.IchimokuCloudBaseLine -> {
                    settingsItem.copy(data = settingsItem.data.copy(baseLine = item))
                }
                is ChartSettingsRowItem.IchimokuCloudSpan -> {
                    settingsItem.copy(data = settingsItem.data.copy(span = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Parabolic -> {
            // The acceleration factor row goes positionally to the first field; the maximum and
            // initial value rows go to named fields.
            when (item) {
                is ChartSettingsRowItem.ParabolicAccelerationFactor -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.ParabolicMaxValue -> {
                    settingsItem.copy(data = settingsItem.data.copy(parabolicMaxValue = item))
                }
                is ChartSettingsRowItem.ParabolicInitialValue -> {
                    settingsItem.copy(data = settingsItem.data.copy(parabolicInitialValue = item))
                }
                else -> { settingsItem }
            }
        }

        // オシレータ
        is ChartSettingsItem.Macd -> {
            when (item) {
                is ChartSettingsRowItem.MacdShort -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.MacdLong -> {
                    settingsItem.copy(data = settingsItem.data.copy(macdLong = item))
                }
                is ChartSettingsRowItem.MacdSignal -> {
                    settingsItem.copy(data = settingsItem.data.copy(macdSignal = item))
                }
                else -> { settingsItem }
            }

        }

        is ChartSettingsItem.Rsi -> {
            when (item) {
                is ChartSettingsRowItem.Rsi -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Stochastics -> {
            when (item) {
                is ChartSettingsRowItem.StochasticsPercentK -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.StochasticsPercentD -> {
                    settingsItem.copy(data = settingsItem.data.copy(stochasticsPercentD = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.SlowStochastics -> {
            // Three rows are accepted: %K positionally, %D and slow %D by name.
            when (item) {
                is ChartSettingsRowItem.SlowStochasticsPercentK -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.SlowStochasticsPercentD -> {
                    settingsItem.copy(data = settingsItem.data.copy(ssPercentD = item))
                }
                is ChartSettingsRowItem.SlowStochasticsSlowPercentD -> {
                    settingsItem.copy(data = settingsItem.data.copy(ssSlowPercentD = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Dmi -> {
            when (item) {
                is ChartSettingsRowItem.DmiDi -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.DmiAdx -> {
                    settingsItem.copy(data = settingsItem.data.copy(dmiAdx = item))
                }
                else -> { settingsItem }
            }
        }

        is ChartSettingsItem.Rci -> {
            when (item) {
                is ChartSettingsRowItem.RciShort -> {
                    settingsItem.copy(data = settingsItem.data.copy(item))
                }
                is ChartSettingsRowItem.RciMiddle -> {
                    settingsItem.copy(data = settingsItem.data.copy(rciMiddle = item))
                }
                is ChartSettingsRowItem.RciLong -> {
                    settingsItem.copy(data = settingsItem.data.copy(rciLong = item))
                }
                else -> { settingsItem }
            }
        }
    }
}

/**
 * Returns a copy of this item whose payload is a freshly constructed default, discarding every
 * edited row value. The callbacks are left untouched, and so is checked wherever it is a
 * constructor property. For the six kinds that derive checked from data, the new payload decides
 * checked: their payloads are built with true as the first constructor argument, while all other
 * kinds use the no-argument constructor.
 */
fun ChartSettingsItem.replaceDefaultWithoutChecked(): ChartSettingsItem {
    // Exhaustive over the sealed hierarchy, so a new subclass must get its own default branch
    // here.
    return when (val settingsItem = this) {
        // チャート共通
        is ChartSettingsItem.OnePlusTick -> {
            // true goes to the first constructor parameter of the payload, and this item's checked
            // is recomputed from the new data when copy constructs it.
            settingsItem.copy(data = ChartSettingsItemData.OnePlusTick(true))
        }
        is ChartSettingsItem.Legend -> {
            settingsItem.copy(data = ChartSettingsItemData.Legend(true))
        }
        is ChartSettingsItem.Rate -> {
            settingsItem.copy(data = ChartSettingsItemData.Rate(true))
        }
        is ChartSettingsItem.Ohlc -> {
            settingsItem.copy(data = ChartSettingsItemData.Ohlc(true))
        }

        // 注文・ポジション
        is ChartSettingsItem.OrderPositionSingleLine -> {
            // Every row previously placed here by replace is dropped along with the rest of the
            // old payload; checked then becomes whatever data.checked the new payload reports.
            settingsItem.copy(data = ChartSettingsItemData.OrderPositionSingleLine(true))
        }

        is ChartSettingsItem.PositionLineAverage -> {
            settingsItem.copy(data = ChartSettingsItemData.PositionLineAverage(true))
        }

        // チャートタイプ
        is ChartSettingsItem.Candlestick -> {
            // Chart type and indicator payloads use the no-argument constructor; checked is a
            // constructor property of these items, so copy keeps the caller's value.
            settingsItem.copy(data = ChartSettingsItemData.Candlestick())
        }

        is ChartSettingsItem.Line -> {
            settingsItem.copy(data = ChartSettingsItemData.Line())
        }

        is ChartSettingsItem.Bar -> {
            settingsItem.copy(data = ChartSettingsItemData.Bar())
        }

        is ChartSettingsItem.Dot -> {
            settingsItem.copy(data = ChartSettingsItemData.Dot())
        }

        is ChartSettingsItem.AverageCandlestick -> {
            settingsItem.copy(data = ChartSettingsItemData.AverageCandlestick())
        }

        // トレンド
        is ChartSettingsItem.Sma -> {
            // Unlike replaceDefaultWithoutCheckedAndColor, this swaps the whole payload, so every
            // field of every row, not only periods, takes the no-argument default.
            settingsItem.copy(data = ChartSettingsItemData.Sma())
        }

        is ChartSettingsItem.Ema -> {
            settingsItem.copy(data = ChartSettingsItemData.Ema())
        }

        is ChartSettingsItem.PeakBottom -> {
            settingsItem.copy(data = ChartSettingsItemData.PeakBottom())
        }

        is ChartSettingsItem.BollingerBands -> {
            settingsItem.copy(data = ChartSettingsItemData.BollingerBands())
        }

        is ChartSettingsItem.IchimokuCloud -> {
            settingsItem.copy(data = ChartSettingsItemData.IchimokuCloud())
        }

        is ChartSettingsItem.Parabolic -> {
            settingsItem.copy(data = ChartSettingsItemData.Parabolic())
        }

        // オシレータ
        is ChartSettingsItem.Macd -> {
            settingsItem.copy(data = ChartSettingsItemData.Macd())
        }

        is ChartSettingsItem.Rsi -> {
            settingsItem.copy(data = ChartSettingsItemData.Rsi())
        }

        is ChartSettingsItem.Stochastics -> {
            settingsItem.copy(data = ChartSettingsItemData.Stochastics())
        }

        is ChartSettingsItem.SlowStochastics -> {
            settingsItem.copy(data = ChartSettingsItemData.SlowStochastics())
        }

        is ChartSettingsItem.Dmi -> {
            settingsItem.copy(data = ChartSettingsItemData.Dmi())
        }

        is ChartSettingsItem.Rci -> {
            settingsItem.copy(data = ChartSettingsItemData.Rci())
        }
    }
}

/**
 * Resets only the numeric parameters of trend and oscillator payloads. Each affected row is copied
 * with its default period or acceleration factor and then given the matching sliderPosition, while
 * copy carries over every other field of the row. The eleven overall, price line and chart type
 * kinds come back as this same instance.
 */
fun ChartSettingsItem.replaceDefaultWithoutCheckedAndColor(): ChartSettingsItem {
    return when (val settingsItem = this) {
        is ChartSettingsItem.OnePlusTick, is ChartSettingsItem.Legend,
        is ChartSettingsItem.Rate, is ChartSettingsItem.Ohlc,
        is ChartSettingsItem.OrderPositionSingleLine, is ChartSettingsItem.PositionLineAverage,
        is ChartSettingsItem.Candlestick, is ChartSettingsItem.Line,
        is ChartSettingsItem.Bar, is ChartSettingsItem.Dot,
        is ChartSettingsItem.AverageCandlestick -> {
            // These kinds have no numeric parameters to reset, so the receiver itself is returned,
            // not a copy.
            settingsItem
        }

        // トレンド
        is ChartSettingsItem.Sma -> {
            // The first positional copy argument is data. apply runs on the new row returned by
            // copy, so sliderPosition is set on that copy and the original row is not mutated.
            // Period and sliderPosition always receive the same number; for example, period2
            // becomes 25 with sliderPosition 25f. Defaults here are 5, 25, 75, 100, 200.
            settingsItem.copy(
                settingsItem.data.copy(
                    period1 = settingsItem.data.period1.copy(period = 5).apply { sliderPosition = 5f },
                    period2 = settingsItem.data.period2.copy(period = 25).apply { sliderPosition = 25f },
                    period3 = settingsItem.data.period3.copy(period = 75).apply { sliderPosition = 75f },
                    period4 = settingsItem.data.period4.copy(period = 100).apply { sliderPosition = 100f },
                    period5 = settingsItem.data.period5.copy(period = 200).apply { sliderPosition = 200f }
                )
            )
        }

        is ChartSettingsItem.Ema -> {
            // Same five defaults as Sma: 5, 25, 75, 100 and 200, each mirrored in sliderPosition.
            settingsItem.copy(
                settingsItem.data.copy(
                    period1 = settingsItem.data.period1.copy(period = 5).apply { sliderPosition = 5f },
                    period2 = settingsItem.data.period2.copy(period = 25).apply { sliderPosition = 25f },
                    period3 = settingsItem.data.period3.copy(period = 75).apply { sliderPosition = 75f },
                    period4 = settingsItem.data.period4.copy(period = 100).apply { sliderPosition = 100f },
                    period5 = settingsItem.data.period5.copy(period = 200).apply { sliderPosition = 200f }
                )
            )
        }

        is ChartSettingsItem.PeakBottom -> {
            // Only the single peakBottom row is reset, to 10.
            settingsItem.copy(
                settingsItem.data.copy(
                    peakBottom = settingsItem.data.peakBottom.copy(period = 10).apply { sliderPosition = 10f }
                )
            )
        }

        is ChartSettingsItem.BollingerBands -> {
            // Only period1 is reset, to 25; the sigma and ma rows are left exactly as they were.
            settingsItem.copy(
                settingsItem.data.copy(
                    period1 = settingsItem.data.period1.copy(period = 25).apply { sliderPosition = 25f }
                )
            )
        }

        is ChartSettingsItem.IchimokuCloud -> {
            settingsItem.copy(
                settingsItem.data.copy(
                    conversionLine = settingsItem.data.conversionLine.copy(period = 9).apply { sliderPosition = 9f },
                    baseLine = settingsItem.data.baseLine.copy(period = 26).apply { sliderPosition = 26f },
                    span = settingsItem.data.span.copy(period = 26).apply { sliderPosition = 26f }
                )
            )
        }

        is ChartSettingsItem.Parabolic -> {
            // Parabolic rows hold a Double accelerationFactor while sliderPosition takes a Float,
            // so each default appears twice: 0.02 and 0.02f for af and the initial value, 0.2 and
            // 0.2f for the maximum.
            settingsItem.copy(
                settingsItem.data.copy(
                    af = settingsItem.data.af.copy(accelerationFactor = 0.02).apply { sliderPosition = 0.02f },
                    parabolicMaxValue = settingsItem.data.parabolicMaxValue.copy(accelerationFactor = 0.2).apply { sliderPosition = 0.2f },
                    parabolicInitialValue = settingsItem.data.parabolicInitialValue.copy(accelerationFactor = 0.02).apply { sliderPosition = 0.02f }
                )
            )
        }

        // オシレータ
        is ChartSettingsItem.Macd -> {
            // Short 5, long 20, signal 9.
            settingsItem.copy(
                settingsItem.data.copy(
                    macdShort = settingsItem.data.macdShort.copy(period = 5).apply { sliderPosition = 5f },
                    macdLong = settingsItem.data.macdLong.copy(period = 20).apply { sliderPosition = 20f },
                    macdSignal = settingsItem.data.macdSignal.copy(period = 9).apply { sliderPosition = 9f }
                )
            )
        }

        is ChartSettingsItem.Rsi -> {
            // The single rsi row is reset to 14.
            settingsItem.copy(
                settingsItem.data.copy(
                    rsi = settingsItem.data.rsi.copy(period = 14).apply { sliderPosition = 14f }
                )
            )
        }

        is ChartSettingsItem.Stochastics -> {
            // %K 14, %D 3.
            settingsItem.copy(
                settingsItem.data.copy(
                    stochasticsPercentK = settingsItem.data.stochasticsPercentK.copy(period = 14).apply { sliderPosition = 14f },
                    stochasticsPercentD = settingsItem.data.stochasticsPercentD.copy(period = 3).apply { sliderPosition = 3f }
                )
            )
        }

        is ChartSettingsItem.SlowStochastics -> {
            // %K 14, %D 3, slow %D 3.
            settingsItem.copy(
                settingsItem.data.copy(
                    ssPercentK = settingsItem.data.ssPercentK.copy(period = 14).apply { sliderPosition = 14f },
                    ssPercentD = settingsItem.data.ssPercentD.copy(period = 3).apply { sliderPosition = 3f },
                    ssSlowPercentD = settingsItem.data.ssSlowPercentD.copy(period = 3).apply { sliderPosition = 3f }
                )
            )
        }

        is ChartSettingsItem.Dmi -> {
            // DI and ADX are both reset to 14.
            settingsItem.copy(
                settingsItem.data.copy(
                    dmiDi = settingsItem.data.dmiDi.copy(period = 14).apply { sliderPosition = 14f },
                    dmiAdx = settingsItem.data.dmiAdx.copy(period = 14).apply { sliderPosition = 14f }
                )
            )
        }

        is ChartSettingsItem.Rci -> {
            // Short 5, middle 10, long 20.
            settingsItem.copy(
                settingsItem.data.copy(
                    rciShort = settingsItem.data.rciShort.copy(period = 5).apply { sliderPosition = 5f },
                    rciMiddle = settingsItem.data.rciMiddle.copy(period = 10).apply { sliderPosition = 10f },
                    rciLong = settingsItem.data.rciLong.copy(period = 20).apply { sliderPosition = 20f }
                )
            )
        }
    }
}
