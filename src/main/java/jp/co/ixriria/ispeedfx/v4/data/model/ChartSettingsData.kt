/*
 * Holds one immutable settings record per chart display type, as subclasses of a sealed class, and
 * gives every field a default so a no-argument constructor yields the starting configuration. The
 * chartSettingsType property maps each subclass to its ChartSettingsType enum value, so callers
 * can branch on the enum instead of the class. Color fields hold ChartColorType values looked up
 * by integer index through ChartColorType.getChartColorType, and line-based groups take their
 * defaults from ChartSettingsRowItem conversions. As data classes, instances compare by value and
 * are changed with copy rather than mutation.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

sealed class ChartSettingsData {

    /**
     * The sealed hierarchy lets this when be exhaustive with no else branch, so a new subclass
     * without a branch here fails to compile; each of the subclasses maps to its own enum value.
     */
    val chartSettingsType: ChartSettingsType
        get() = when (this) {
            is AverageCandlestick -> ChartSettingsType.AVERAGE_CANDLESTICK
            is Bar -> ChartSettingsType.BAR
            is BollingerBands -> ChartSettingsType.BOLLINGER_BANDS
            is Candlestick -> ChartSettingsType.CANDLESTICK
            is Dmi -> ChartSettingsType.DMI
            is Dot -> ChartSettingsType.DOT
            is Ema -> ChartSettingsType.EMA
            is IchimokuCloud -> ChartSettingsType.ICHIMOKU_CLOUD
            is Legend -> ChartSettingsType.LEGEND
            is Line -> ChartSettingsType.LINE
            is Macd -> ChartSettingsType.MACD
            is Ohlc -> ChartSettingsType.OHLC
            is OnePlusTick -> ChartSettingsType.ONE_PLUS_TICK
            is OrderPositionSingleLine -> ChartSettingsType.ORDER_POSITION_SINGLE_LINE
            is Parabolic -> ChartSettingsType.PARABOLIC
            is PeakBottom -> ChartSettingsType.PEAK_BOTTOM
            is PositionLineAverage -> ChartSettingsType.POSITION_LINE_AVERAGE
            is Rate -> ChartSettingsType.RATE
            is Rci -> ChartSettingsType.RCI
            is Rsi -> ChartSettingsType.RSI
            is SlowStochastics -> ChartSettingsType.SLOW_STOCHASTICS
            is Sma -> ChartSettingsType.SMA
            is Stochastics -> ChartSettingsType.STOCHASTICS
        }

    /**
     * Bar, Candlestick and AverageCandlestick declare the same two color fields with the same
     * default indices, 2 and 6, but separately, so changing one default leaves the others
     * unchanged.
     */
    data class Bar(
        val bullishCandlestickColorType : ChartColorType = ChartColorType.getChartColorType(2),
        val bearishCandlestickColorType : ChartColorType= ChartColorType.getChartColorType(6)
    ) : ChartSettingsData()

    data class Candlestick(
        val bullishCandlestickColorType : ChartColorType = ChartColorType.getChartColorType(2),
        val bearishCandlestickColorType : ChartColorType = ChartColorType.getChartColorType(6)
    ) : ChartSettingsData()

    /**
     * Ohlc, OnePlusTick, Legend and Rate hold only a checked flag; all default it to true except
     * OnePlusTick, which defaults to false.
     */
    data class Ohlc(
        val checked: Boolean = true
    ) : ChartSettingsData()

    /**
     * Dot and Line each hold a single close-price color but default to different indices, 2 here
     * and 11 for Line.
     */
    data class Dot(val closePriceColorType : ChartColorType = ChartColorType.getChartColorType(2)): ChartSettingsData()

    data class Line(val closePriceColorType : ChartColorType = ChartColorType.getChartColorType(11)) : ChartSettingsData()

    data class AverageCandlestick(
        val bullishCandlestickColorType : ChartColorType = ChartColorType.getChartColorType(2),
        val bearishCandlestickColorType : ChartColorType = ChartColorType.getChartColorType(6)
    ) : ChartSettingsData()

    data class OnePlusTick(
        val checked: Boolean = false
    ) : ChartSettingsData()

    /**
     * Defaults give period 25, the three sigma colors indices 4, 8 and 2, and maColorType index
     * 10.
     */
    data class BollingerBands(
        val period: Int = 25,
        val sigma1ColorType: ChartColorType = ChartColorType.getChartColorType(4),
        val sigma2ColorType: ChartColorType = ChartColorType.getChartColorType(8),
        val sigma3ColorType: ChartColorType = ChartColorType.getChartColorType(2),
        val maColorType: ChartColorType = ChartColorType.getChartColorType(10)
    ) : ChartSettingsData()

    /**
     * Each default is built when the constructor runs, by creating a new row item and converting
     * it with toLineData, so these defaults follow whatever ChartSettingsRowItem supplies.
     */
    data class IchimokuCloud(
        val conversionLine: LineData = ChartSettingsRowItem.IchimokuCloudConversionLine().toLineData(),
        val baseLine: LineData = ChartSettingsRowItem.IchimokuCloudBaseLine().toLineData(),
        val span: LineData = ChartSettingsRowItem.IchimokuCloudSpan().toLineData()
    ) : ChartSettingsData()

    /**
     * All three sell/buy pairs default to index 7 for sell and 0 for buy, the same pairing
     * PositionLineAverage uses.
     */
    data class OrderPositionSingleLine(
        val checked: Boolean = true,
        val newSellColorType: ChartColorType = ChartColorType.getChartColorType(7),
        val newBuyColorType: ChartColorType = ChartColorType.getChartColorType(0),
        val settlementSellColorType: ChartColorType = ChartColorType.getChartColorType(7),
        val settlementBuyColorType: ChartColorType = ChartColorType.getChartColorType(0),
        val positionSellColorType: ChartColorType = ChartColorType.getChartColorType(7),
        val positionBuyColorType: ChartColorType = ChartColorType.getChartColorType(0)
    ) : ChartSettingsData()

    data class Legend(val checked: Boolean = true) : ChartSettingsData()

    /**
     * Sma and Ema each have five slots, and every slot's default comes from its matching row item,
     * for example period3 from SmaPeriod3 through toCheckableLineData.
     */
    data class Sma(
        val period1: CheckableLineData = ChartSettingsRowItem.SmaPeriod1().toCheckableLineData(),
        val period2: CheckableLineData = ChartSettingsRowItem.SmaPeriod2().toCheckableLineData(),
        val period3: CheckableLineData = ChartSettingsRowItem.SmaPeriod3().toCheckableLineData(),
        val period4: CheckableLineData = ChartSettingsRowItem.SmaPeriod4().toCheckableLineData(),
        val period5: CheckableLineData = ChartSettingsRowItem.SmaPeriod5().toCheckableLineData()
    ) : ChartSettingsData()

    data class Ema(
        val period1: CheckableLineData = ChartSettingsRowItem.EmaPeriod1().toCheckableLineData(),
        val period2: CheckableLineData = ChartSettingsRowItem.EmaPeriod2().toCheckableLineData(),
        val period3: CheckableLineData = ChartSettingsRowItem.EmaPeriod3().toCheckableLineData(),
        val period4: CheckableLineData = ChartSettingsRowItem.EmaPeriod4().toCheckableLineData(),
        val period5: CheckableLineData = ChartSettingsRowItem.EmaPeriod5().toCheckableLineData()
    ) : ChartSettingsData()

    /**
     * Unlike OrderPositionSingleLine, this display is unchecked by default while keeping the same
     * sell and buy colors.
     */
    data class PositionLineAverage(
        val checked: Boolean = false,
        val sellColorType: ChartColorType = ChartColorType.getChartColorType(7),
        val buyColorType: ChartColorType = ChartColorType.getChartColorType(0)
    ) : ChartSettingsData()

    /**
     * Defaults are accelerationFactor 0.02, maxValue 0.2 and initialValue 0.02, so with defaults
     * maxValue is ten times each of the other two.
     */
    data class Parabolic(
        val accelerationFactor: Double = 0.02,
        val maxValue: Double = 0.2,
        val initialValue: Double = 0.02
    ) : ChartSettingsData()

    data class Rate(val checked: Boolean = true) : ChartSettingsData()

    /**
     * Macd defaults short to 5, long to 20 and signal to 9; Rci below shares the 5 and 20 defaults
     * and puts middle at 10 between them.
     */
    data class Macd(
        val short: Int = 5,
        val long: Int = 20,
        val signal: Int = 9
    ) : ChartSettingsData()

    data class Rci(
        val short: Int = 5,
        val middle: Int = 10,
        val long: Int = 20
    ) : ChartSettingsData()

    data class PeakBottom(val period: Int = 10) : ChartSettingsData()

    /**
     * SlowStochastics repeats these defaults, percentK 14 and percentD 3, and adds slowPercentD,
     * also 3.
     */
    data class Stochastics(
        val percentK: Int = 14,
        val percentD: Int = 3
    ) : ChartSettingsData()

    data class SlowStochastics(
        val percentK: Int = 14,
        val percentD: Int = 3,
        val slowPercentD: Int = 3
    ) : ChartSettingsData()

    /**
     * Both fields default to 14, the same value Rsi uses for its single period, while PeakBottom
     * defaults its period to 10.
     */
    data class Dmi(
        val di: Int = 14,
        val adx: Int = 14
    ) : ChartSettingsData()

    data class Rsi(val period: Int = 14) : ChartSettingsData()
}
