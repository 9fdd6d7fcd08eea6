package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.chart.ChartKeys

/**
 * Every chart setting item. [id] is what checkedTrendIds / checkedOscillatorIds store; the
 * SiteCatalyst id is the chart key of the same name.
 */
enum class ChartSettingsType(val id: String, private val kind: Kind) {
    ONE_PLUS_TICK("onePlusTick", Kind.OVERALL),
    LEGEND("legend", Kind.OVERALL),
    RATE("rate", Kind.OVERALL),
    OHLC("ohlc", Kind.OVERALL),
    ORDER_POSITION_SINGLE_LINE("orderPositionSingleLine", Kind.OVERALL),
    POSITION_LINE_AVERAGE("positionLineAverage", Kind.OVERALL),
    CANDLESTICK(ChartKeys.CANDLE, Kind.CHART_TYPE),
    LINE(ChartKeys.POLY, Kind.CHART_TYPE),
    BAR(ChartKeys.BAR, Kind.CHART_TYPE),
    DOT(ChartKeys.DOT, Kind.CHART_TYPE),
    AVERAGE_CANDLESTICK(ChartKeys.AVERAGE, Kind.CHART_TYPE),
    SMA(ChartKeys.SMA, Kind.TREND),
    EMA(ChartKeys.EMA, Kind.TREND),
    PEAK_BOTTOM(ChartKeys.PEAK_BOTTOM, Kind.TREND),
    BOLLINGER_BANDS(ChartKeys.BOLLINGER, Kind.TREND),
    ICHIMOKU_CLOUD(ChartKeys.ICHIMOKU, Kind.TREND),
    PARABOLIC(ChartKeys.PARABOLIC, Kind.TREND),
    MACD(ChartKeys.MACD, Kind.OSCILLATOR),
    RSI(ChartKeys.RSI, Kind.OSCILLATOR),
    STOCHASTICS(ChartKeys.STOCHASTICS, Kind.OSCILLATOR),
    SLOW_STOCHASTICS(ChartKeys.SLOW_STOCHASTICS, Kind.OSCILLATOR),
    DMI(ChartKeys.DMI, Kind.OSCILLATOR),
    RCI(ChartKeys.RCI, Kind.OSCILLATOR);

    private enum class Kind { OVERALL, CHART_TYPE, TREND, OSCILLATOR }

    fun isChartType() = kind == Kind.CHART_TYPE
    fun isTrend() = kind == Kind.TREND
    fun isOscillator() = kind == Kind.OSCILLATOR
    fun getSiteCatalystId(): String = id

    /** The chart type this item selects; null for items that are not a chart type. */
    fun toChartType(): ChartType? = ChartType.entries.find { it.siteCatalystId == id && isChartType() }

    companion object {
        val defaultCheckedTrendIds: List<String> = listOf(SMA.id)
        val defaultCheckedOscillatorIds: List<String> = emptyList()

        /** Unknown ids are skipped; the order of idList (the order of checking) is kept. */
        fun convertIdListToChartSettingsTypeList(idList: List<String>): List<ChartSettingsType> =
            idList.mapNotNull { id -> entries.find { it.id == id } }
    }
}
