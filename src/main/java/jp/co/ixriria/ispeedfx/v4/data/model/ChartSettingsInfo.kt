package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * All chart settings as saved in the user data store. Trend and oscillator items are on when their
 * id is in checkedTrendIds / checkedOscillatorIds, kept in the order they were checked.
 */
data class ChartSettingsInfo(
    val chartType: ChartType = ChartType.default,
    val onePlusTick: ChartSettingsData.OnePlusTick = ChartSettingsData.OnePlusTick(),
    val legend: ChartSettingsData.Legend = ChartSettingsData.Legend(),
    val rate: ChartSettingsData.Rate = ChartSettingsData.Rate(),
    val ohlc: ChartSettingsData.Ohlc = ChartSettingsData.Ohlc(),
    val orderPositionSingleLine: ChartSettingsData.OrderPositionSingleLine = ChartSettingsData.OrderPositionSingleLine(),
    val positionLineAverage: ChartSettingsData.PositionLineAverage = ChartSettingsData.PositionLineAverage(),
    val candlestick: ChartSettingsData.Candlestick = ChartSettingsData.Candlestick(),
    val line: ChartSettingsData.Line = ChartSettingsData.Line(),
    val bar: ChartSettingsData.Bar = ChartSettingsData.Bar(),
    val dot: ChartSettingsData.Dot = ChartSettingsData.Dot(),
    val averageCandlestick: ChartSettingsData.AverageCandlestick = ChartSettingsData.AverageCandlestick(),
    val checkedTrendIds: List<String> = ChartSettingsType.defaultCheckedTrendIds,
    val sma: ChartSettingsData.Sma = ChartSettingsData.Sma(),
    val ema: ChartSettingsData.Ema = ChartSettingsData.Ema(),
    val peakBottom: ChartSettingsData.PeakBottom = ChartSettingsData.PeakBottom(),
    val bollingerBands: ChartSettingsData.BollingerBands = ChartSettingsData.BollingerBands(),
    val ichimokuCloud: ChartSettingsData.IchimokuCloud = ChartSettingsData.IchimokuCloud(),
    val parabolic: ChartSettingsData.Parabolic = ChartSettingsData.Parabolic(),
    val checkedOscillatorIds: List<String> = ChartSettingsType.defaultCheckedOscillatorIds,
    val macd: ChartSettingsData.Macd = ChartSettingsData.Macd(),
    val rsi: ChartSettingsData.Rsi = ChartSettingsData.Rsi(),
    val stochastics: ChartSettingsData.Stochastics = ChartSettingsData.Stochastics(),
    val slowStochastics: ChartSettingsData.SlowStochastics = ChartSettingsData.SlowStochastics(),
    val dmi: ChartSettingsData.Dmi = ChartSettingsData.Dmi(),
    val rci: ChartSettingsData.Rci = ChartSettingsData.Rci(),
) {
    fun isTrendChecked(type: ChartSettingsType) = checkedTrendIds.contains(type.id)

    fun isOscillatorChecked(type: ChartSettingsType) = checkedOscillatorIds.contains(type.id)

    /**
     * Applies one checkbox: a chart type is selected only when checked (one is always selected),
     * a trend or oscillator id is appended or removed, the other items set their own flag.
     */
    fun fetchOnCheckedChange(checked: Boolean, chartSettingsType: ChartSettingsType, isTick: Boolean): ChartSettingsInfo {
        val toggle = { ids: List<String> -> if (checked) ids.filter { it != chartSettingsType.id } + chartSettingsType.id else ids - chartSettingsType.id }
        return when {
            chartSettingsType.isChartType() -> if (checked) copy(chartType = chartSettingsType.toChartType() ?: chartType) else this
            chartSettingsType.isTrend() -> copy(checkedTrendIds = toggle(checkedTrendIds))
            chartSettingsType.isOscillator() -> copy(checkedOscillatorIds = toggle(checkedOscillatorIds))
            chartSettingsType == ChartSettingsType.ONE_PLUS_TICK -> copy(onePlusTick = onePlusTick.copy(checked = checked))
            chartSettingsType == ChartSettingsType.LEGEND -> copy(legend = legend.copy(checked = checked))
            chartSettingsType == ChartSettingsType.RATE -> copy(rate = rate.copy(checked = checked))
            chartSettingsType == ChartSettingsType.OHLC -> copy(ohlc = ohlc.copy(checked = checked))
            chartSettingsType == ChartSettingsType.ORDER_POSITION_SINGLE_LINE -> copy(orderPositionSingleLine = orderPositionSingleLine.copy(checked = checked))
            else -> copy(positionLineAverage = positionLineAverage.copy(checked = checked))
        }
    }

    /** Stores the item's values in the field of its kind; chartType and the checked id lists stay as they are. */
    fun replace(item: ChartSettingsItem): ChartSettingsInfo = when (val data = item.data.toChartSettingsData()) {
        is ChartSettingsData.OnePlusTick -> copy(onePlusTick = data)
        is ChartSettingsData.Legend -> copy(legend = data)
        is ChartSettingsData.Rate -> copy(rate = data)
        is ChartSettingsData.Ohlc -> copy(ohlc = data)
        is ChartSettingsData.OrderPositionSingleLine -> copy(orderPositionSingleLine = data)
        is ChartSettingsData.PositionLineAverage -> copy(positionLineAverage = data)
        is ChartSettingsData.Candlestick -> copy(candlestick = data)
        is ChartSettingsData.Line -> copy(line = data)
        is ChartSettingsData.Bar -> copy(bar = data)
        is ChartSettingsData.Dot -> copy(dot = data)
        is ChartSettingsData.AverageCandlestick -> copy(averageCandlestick = data)
        is ChartSettingsData.Sma -> copy(sma = data)
        is ChartSettingsData.Ema -> copy(ema = data)
        is ChartSettingsData.PeakBottom -> copy(peakBottom = data)
        is ChartSettingsData.BollingerBands -> copy(bollingerBands = data)
        is ChartSettingsData.IchimokuCloud -> copy(ichimokuCloud = data)
        is ChartSettingsData.Parabolic -> copy(parabolic = data)
        is ChartSettingsData.Macd -> copy(macd = data)
        is ChartSettingsData.Rsi -> copy(rsi = data)
        is ChartSettingsData.Stochastics -> copy(stochastics = data)
        is ChartSettingsData.SlowStochastics -> copy(slowStochastics = data)
        is ChartSettingsData.Dmi -> copy(dmi = data)
        is ChartSettingsData.Rci -> copy(rci = data)
    }

    /**
     * The initialize button: stores the item's defaults exactly as item.replaceDefaultWithoutChecked()
     * shows them on the screen; chartType and the checked id lists stay as they are.
     */
    fun replaceWithoutChecked(item: ChartSettingsItem) = replace(item.replaceDefaultWithoutChecked())

    /** Only the periods / values go back to their defaults; checked flags and colours are kept. */
    fun replaceWithoutCheckedAndColor(item: ChartSettingsItem) = replace(item.replaceDefaultWithoutCheckedAndColor())
}
