package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * チャート設定画面で使用するモデル
 */
sealed class ChartSettingsItemData {
    /**
     * 1行だけで完結するもの、または複数行でも特別にグループ化されるべきデータ（DMIなど）
     */

    // チャート種類
    data class Dot(val closePrice: ChartSettingsRowItem.DotClosePrice = ChartSettingsRowItem.DotClosePrice()) : ChartSettingsItemData()
    /**
     * This class is sealed, so adding a subtype makes every exhaustive when over
     * ChartSettingsItemData fail to compile until the new case is handled.
     */
    data class Line(val closePrice: ChartSettingsRowItem.LineClosePrice = ChartSettingsRowItem.LineClosePrice()) : ChartSettingsItemData()
    /**
     * Candlestick, Bar and AverageCandlestick have the same shape, but their rows are distinct
     * types, so a value cannot be moved between them without mapping.
     */
    data class Candlestick(
        val bullish: ChartSettingsRowItem.CandlestickBullish = ChartSettingsRowItem.CandlestickBullish(),
        val bearish: ChartSettingsRowItem.CandlestickBearish = ChartSettingsRowItem.CandlestickBearish()
    ) : ChartSettingsItemData()
    data class Bar(
        val bullish: ChartSettingsRowItem.BarBullish = ChartSettingsRowItem.BarBullish(),
        val bearish: ChartSettingsRowItem.BarBearish = ChartSettingsRowItem.BarBearish()
    ) : ChartSettingsItemData()
    data class AverageCandlestick(
        val bullish: ChartSettingsRowItem.AverageCandlestickBullish = ChartSettingsRowItem.AverageCandlestickBullish(),
        val bearish: ChartSettingsRowItem.AverageCandlestickBearish = ChartSettingsRowItem.AverageCandlestickBearish()
    ) : ChartSettingsItemData()
    // 表示系
    data class Legend(val checked: Boolean = false) : ChartSettingsItemData()
    /**
     * Display toggles hold only a Boolean and start unchecked. Two instances with the same flag
     * are equal, so Ohlc() == Ohlc() is true.
     */
    data class Ohlc(val checked: Boolean = false) : ChartSettingsItemData()
    data class Rate(val checked: Boolean = false) : ChartSettingsItemData()
    data class OnePlusTick(val checked: Boolean = false) : ChartSettingsItemData()

    // チャート指標
    data class Sma(
        val period1: ChartSettingsRowItem.SmaPeriod1 = ChartSettingsRowItem.SmaPeriod1(),
        val period2: ChartSettingsRowItem.SmaPeriod2 = ChartSettingsRowItem.SmaPeriod2(),
        val period3: ChartSettingsRowItem.SmaPeriod3 = ChartSettingsRowItem.SmaPeriod3(),
        val period4: ChartSettingsRowItem.SmaPeriod4 = ChartSettingsRowItem.SmaPeriod4(),
        val period5: ChartSettingsRowItem.SmaPeriod5 = ChartSettingsRowItem.SmaPeriod5(),
    ) : ChartSettingsItemData()

    /**
     * Every parameter has a default, so Ema() builds all five period rows at once. Overriding one
     * period keeps the defaults for the other four.
     */
    data class Ema(
        val period1: ChartSettingsRowItem.EmaPeriod1 = ChartSettingsRowItem.EmaPeriod1(),
        val period2: ChartSettingsRowItem.EmaPeriod2 = ChartSettingsRowItem.EmaPeriod2(),
        val period3: ChartSettingsRowItem.EmaPeriod3 = ChartSettingsRowItem.EmaPeriod3(),
        val period4: ChartSettingsRowItem.EmaPeriod4 = ChartSettingsRowItem.EmaPeriod4(),
        val period5: ChartSettingsRowItem.EmaPeriod5 = ChartSettingsRowItem.EmaPeriod5()
    ) : ChartSettingsItemData()

    /**
     * The period, the three sigma bands and the MA row live in one object, so changing any of them
     * means copy() of the whole item.
     */
    data class BollingerBands(
        val period1: ChartSettingsRowItem.BollingerBandsPeriod = ChartSettingsRowItem.BollingerBandsPeriod(),
        val oneSigma: ChartSettingsRowItem.BollingerBands1Sigma = ChartSettingsRowItem.BollingerBands1Sigma(),
        val twoSigma: ChartSettingsRowItem.BollingerBands2Sigma = ChartSettingsRowItem.BollingerBands2Sigma(),
        val threeSigma: ChartSettingsRowItem.BollingerBands3Sigma = ChartSettingsRowItem.BollingerBands3Sigma(),
        val ma: ChartSettingsRowItem.BollingerBandsMa = ChartSettingsRowItem.BollingerBandsMa()
    ) : ChartSettingsItemData()

    /**
     * A lone row still gets its own subtype, so a when over ChartSettingsItemData can tell RSI
     * apart from other one-row items such as PeakBottom.
     */
    data class Rsi(
        val rsi: ChartSettingsRowItem.Rsi = ChartSettingsRowItem.Rsi()
    ) : ChartSettingsItemData()

    data class Macd(
        val macdShort: ChartSettingsRowItem.MacdShort = ChartSettingsRowItem.MacdShort(),
        val macdLong: ChartSettingsRowItem.MacdLong = ChartSettingsRowItem.MacdLong(),
        val macdSignal: ChartSettingsRowItem.MacdSignal = ChartSettingsRowItem.MacdSignal()
    ) : ChartSettingsItemData()

    data class SlowStochastics(
        val ssPercentK: ChartSettingsRowItem.SlowStochasticsPercentK = ChartSettingsRowItem.SlowStochasticsPercentK(),
        val ssPercentD: ChartSettingsRowItem.SlowStochasticsPercentD = ChartSettingsRowItem.SlowStochasticsPercentD(),
        val ssSlowPercentD: ChartSettingsRowItem.SlowStochasticsSlowPercentD = ChartSettingsRowItem.SlowStochasticsSlowPercentD()
     ) : ChartSettingsItemData()

    data class Stochastics(
        val stochasticsPercentK: ChartSettingsRowItem.StochasticsPercentK = ChartSettingsRowItem.StochasticsPercentK(),
        val stochasticsPercentD: ChartSettingsRowItem.StochasticsPercentD = ChartSettingsRowItem.StochasticsPercentD(),
    ): ChartSettingsItemData()

    data class Parabolic(
        val af: ChartSettingsRowItem.ParabolicAccelerationFactor = ChartSettingsRowItem.ParabolicAccelerationFactor(),
        val parabolicMaxValue: ChartSettingsRowItem.ParabolicMaxValue = ChartSettingsRowItem.ParabolicMaxValue(),
        val parabolicInitialValue: ChartSettingsRowItem.ParabolicInitialValue = ChartSettingsRowItem.ParabolicInitialValue()
    ) : ChartSettingsItemData()

    /**
     * DI and ADX are kept in one item rather than split into one-row items, so they are always
     * replaced together.
     */
    data class Dmi(
        val dmiDi: ChartSettingsRowItem.DmiDi = ChartSettingsRowItem.DmiDi(),
        val dmiAdx: ChartSettingsRowItem.DmiAdx = ChartSettingsRowItem.DmiAdx()
    ) : ChartSettingsItemData()

    data class PeakBottom(
        val peakBottom: ChartSettingsRowItem.PeakBottom = ChartSettingsRowItem.PeakBottom()
    ) : ChartSettingsItemData()

    data class IchimokuCloud(
        val conversionLine: ChartSettingsRowItem.IchimokuCloudConversionLine = ChartSettingsRowItem.IchimokuCloudConversionLine(),
        val baseLine: ChartSettingsRowItem.IchimokuCloudBaseLine = ChartSettingsRowItem.IchimokuCloudBaseLine(),
        val span: ChartSettingsRowItem.IchimokuCloudSpan = ChartSettingsRowItem.IchimokuCloudSpan()
    ) : ChartSettingsItemData()

    /**
     * The short, middle and long rows are separate types, so swapping two of them in a constructor
     * call will not compile.
     */
    data class Rci(
        val rciShort: ChartSettingsRowItem.RciShort = ChartSettingsRowItem.RciShort(),
        val rciMiddle: ChartSettingsRowItem.RciMiddle = ChartSettingsRowItem.RciMiddle(),
        val rciLong: ChartSettingsRowItem.RciLong = ChartSettingsRowItem.RciLong()
    ) : ChartSettingsItemData()

    // 発注系
    data class OrderPositionSingleLine(
        val checked: Boolean = false,
        val newSell: ChartSettingsRowItem.OrderLineNewSell = ChartSettingsRowItem.OrderLineNewSell(),
        val newBuy: ChartSettingsRowItem.OrderLineNewBuy = ChartSettingsRowItem.OrderLineNewBuy(),
        val settlementSell: ChartSettingsRowItem.OrderLineSettlementSell = ChartSettingsRowItem.OrderLineSettlementSell(),
        val settlementBuy: ChartSettingsRowItem.OrderLineSettlementBuy = ChartSettingsRowItem.OrderLineSettlementBuy(),
        val positionSingleSell: ChartSettingsRowItem.PositionSingleSell = ChartSettingsRowItem.PositionSingleSell(),
        val positionSingleBuy: ChartSettingsRowItem.PositionSingleBuy = ChartSettingsRowItem.PositionSingleBuy()
    ) : ChartSettingsItemData()

    /**
     * A single checked flag covers both the sell and buy rows. copy(checked = ...) leaves the rows
     * untouched, and equality compares the flag together with both rows.
     */
    data class PositionLineAverage(
        val checked: Boolean = false,
        val sell: ChartSettingsRowItem.PositionAverageSell = ChartSettingsRowItem.PositionAverageSell(),
        val buy: ChartSettingsRowItem.PositionAverageBuy = ChartSettingsRowItem.PositionAverageBuy()
    ) : ChartSettingsItemData()
}
