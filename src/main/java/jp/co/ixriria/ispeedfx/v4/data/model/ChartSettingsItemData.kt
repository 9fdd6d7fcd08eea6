/*
 * Models the rows of the chart-settings screen as a sealed hierarchy. Each subclass groups the
 * ChartSettingsRowItem values for one chart type, display toggle, indicator or order/position
 * line. toChartSettingsData turns an item into its ChartSettingsData counterpart, converting
 * periods to Int and parabolic factors to Double. replace goes the other way: it returns a copy
 * filled from a ChartSettingsInfo and moves each period row's sliderPosition to the restored
 * value. Every property has a default, so a bare constructor call gives default row items and
 * checked = false. Both functions are exhaustive when expressions, so a new subclass needs a
 * branch in each before the file compiles.
 */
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
     * Line, like Dot above it, holds a single close-price row. toChartSettingsData passes only
     * closePrice.colorType. replace restores it from chartSettingsInfo.line.closePriceColorType
     * (Dot from chartSettingsInfo.dot) by copying the row with the colour as its first constructor
     * argument, so no slider position is touched.
     */
    data class Line(val closePrice: ChartSettingsRowItem.LineClosePrice = ChartSettingsRowItem.LineClosePrice()) : ChartSettingsItemData()
    /**
     * Candlestick keeps separate bullish and bearish colour rows, and toChartSettingsData passes
     * them positionally with bullish first. Swapping these properties, or the constructor order of
     * ChartSettingsData.Candlestick, would swap the rising and falling colours without a compile
     * error. replace reads bullishCandlestickColorType and bearishCandlestickColorType from
     * chartSettingsInfo.candlestick.
     */
    data class Candlestick(
        val bullish: ChartSettingsRowItem.CandlestickBullish = ChartSettingsRowItem.CandlestickBullish(),
        val bearish: ChartSettingsRowItem.CandlestickBearish = ChartSettingsRowItem.CandlestickBearish()
    ) : ChartSettingsItemData()
    /**
     * Bar has the same bullish/bearish shape as Candlestick. replace fills it from
     * chartSettingsInfo.bar, whose fields use the same bullishCandlestickColorType and
     * bearishCandlestickColorType names. toChartSettingsData yields ChartSettingsData.Bar with the
     * two colour types in bullish, bearish order.
     */
    data class Bar(
        val bullish: ChartSettingsRowItem.BarBullish = ChartSettingsRowItem.BarBullish(),
        val bearish: ChartSettingsRowItem.BarBearish = ChartSettingsRowItem.BarBearish()
    ) : ChartSettingsItemData()
    /**
     * AverageCandlestick is mapped like Candlestick but restored from
     * chartSettingsInfo.averageCandlestick. Only colour types move in either direction, and
     * replace sets no slider position on its rows.
     */
    data class AverageCandlestick(
        val bullish: ChartSettingsRowItem.AverageCandlestickBullish = ChartSettingsRowItem.AverageCandlestickBullish(),
        val bearish: ChartSettingsRowItem.AverageCandlestickBearish = ChartSettingsRowItem.AverageCandlestickBearish()
    ) : ChartSettingsItemData()
    // 表示系
    data class Legend(val checked: Boolean = false) : ChartSettingsItemData()
    /**
     * Ohlc, like Legend above it, is a plain on/off toggle with no row items, and checked defaults
     * to false. toChartSettingsData wraps the flag in ChartSettingsData.Ohlc, and replace
     * overwrites it with chartSettingsInfo.ohlc.checked.
     */
    data class Ohlc(val checked: Boolean = false) : ChartSettingsItemData()
    /**
     * Rate is restored from chartSettingsInfo.rate.checked. Because it holds only a Boolean,
     * data-class equality makes two Rate items equal exactly when their checked flags match.
     */
    data class Rate(val checked: Boolean = false) : ChartSettingsItemData()
    /**
     * OnePlusTick maps to ChartSettingsData.OnePlusTick(checked) and is restored from
     * chartSettingsInfo.onePlusTick.checked. A new instance starts unchecked.
     */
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
     * Ema mirrors Sma above it: five period rows, each converted by toCheckableLineData. replace
     * copies checked, colorType and period by name from chartSettingsInfo.ema.periodN, then sets
     * sliderPosition on the new copy to the period as a Float. For example, a stored period of 25
     * gives period 25 and sliderPosition 25.0f. The apply block runs on the copy, not on the row
     * held by the receiver.
     */
    data class Ema(
        val period1: ChartSettingsRowItem.EmaPeriod1 = ChartSettingsRowItem.EmaPeriod1(),
        val period2: ChartSettingsRowItem.EmaPeriod2 = ChartSettingsRowItem.EmaPeriod2(),
        val period3: ChartSettingsRowItem.EmaPeriod3 = ChartSettingsRowItem.EmaPeriod3(),
        val period4: ChartSettingsRowItem.EmaPeriod4 = ChartSettingsRowItem.EmaPeriod4(),
        val period5: ChartSettingsRowItem.EmaPeriod5 = ChartSettingsRowItem.EmaPeriod5()
    ) : ChartSettingsItemData()

    /**
     * BollingerBands has one period row (period1) and four colour rows. toChartSettingsData passes
     * period1.period.toInt() first, then the 1σ, 2σ, 3σ and moving-average colours in that order.
     * In replace, only period1 gets a sliderPosition update, taken from
     * chartSettingsInfo.bollingerBands.period; the colour rows are copied with their colour type
     * alone.
     */
    data class BollingerBands(
        val period1: ChartSettingsRowItem.BollingerBandsPeriod = ChartSettingsRowItem.BollingerBandsPeriod(),
        val oneSigma: ChartSettingsRowItem.BollingerBands1Sigma = ChartSettingsRowItem.BollingerBands1Sigma(),
        val twoSigma: ChartSettingsRowItem.BollingerBands2Sigma = ChartSettingsRowItem.BollingerBands2Sigma(),
        val threeSigma: ChartSettingsRowItem.BollingerBands3Sigma = ChartSettingsRowItem.BollingerBands3Sigma(),
        val ma: ChartSettingsRowItem.BollingerBandsMa = ChartSettingsRowItem.BollingerBandsMa()
    ) : ChartSettingsItemData()

    /**
     * Rsi wraps a single period row, and toChartSettingsData sends rsi.period.toInt(). replace
     * sets both the period and sliderPosition from chartSettingsInfo.rsi.period, so a stored 14
     * becomes period 14 with the slider at 14.0f.
     */
    data class Rsi(
        val rsi: ChartSettingsRowItem.Rsi = ChartSettingsRowItem.Rsi()
    ) : ChartSettingsItemData()

    /**
     * Macd carries three period rows, passed positionally as short, long, signal. replace restores
     * each one from chartSettingsInfo.macd.short, long and signal and moves its slider to the same
     * value. After replace, every slider agrees with the period it controls.
     */
    data class Macd(
        val macdShort: ChartSettingsRowItem.MacdShort = ChartSettingsRowItem.MacdShort(),
        val macdLong: ChartSettingsRowItem.MacdLong = ChartSettingsRowItem.MacdLong(),
        val macdSignal: ChartSettingsRowItem.MacdSignal = ChartSettingsRowItem.MacdSignal()
    ) : ChartSettingsItemData()

    /**
     * SlowStochastics has three period rows (%K, %D, slow %D), converted with toInt() in that
     * order. replace copies each from chartSettingsInfo.slowStochastics and sets each
     * sliderPosition from the same value.
     */
    data class SlowStochastics(
        val ssPercentK: ChartSettingsRowItem.SlowStochasticsPercentK = ChartSettingsRowItem.SlowStochasticsPercentK(),
        val ssPercentD: ChartSettingsRowItem.SlowStochasticsPercentD = ChartSettingsRowItem.SlowStochasticsPercentD(),
        val ssSlowPercentD: ChartSettingsRowItem.SlowStochasticsSlowPercentD = ChartSettingsRowItem.SlowStochasticsSlowPercentD()
     ) : ChartSettingsItemData()

    /**
     * Stochastics has only %K and %D rows. Both are sent to ChartSettingsData.Stochastics as Int
     * periods, and both are restored, with slider positions, from
     * chartSettingsInfo.stochastics.percentK and percentD.
     */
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
     * Dmi groups the DI and ADX period rows into one item, and toChartSettingsData passes DI then
     * ADX as Int. replace restores them from chartSettingsInfo.dmi.di and adx, moving each slider
     * to its own value.
     */
    data class Dmi(
        val dmiDi: ChartSettingsRowItem.DmiDi = ChartSettingsRowItem.DmiDi(),
        val dmiAdx: ChartSettingsRowItem.DmiAdx = ChartSettingsRowItem.DmiAdx()
    ) : ChartSettingsItemData()

    /**
     * PeakBottom holds one period row and maps to ChartSettingsData.PeakBottom(period.toInt()).
     * replace restores both the period and the slider position from
     * chartSettingsInfo.peakBottom.period.
     */
    data class PeakBottom(
        val peakBottom: ChartSettingsRowItem.PeakBottom = ChartSettingsRowItem.PeakBottom()
    ) : ChartSettingsItemData()

    /**
     * IchimokuCloud converts each of its three rows with toLineData rather than
     * toCheckableLineData, and replace copies no checked flag for them. replace copies colorType
     * and period by name from chartSettingsInfo.ichimokuCloud and sets each slider from the
     * period.
     */
    data class IchimokuCloud(
        val conversionLine: ChartSettingsRowItem.IchimokuCloudConversionLine = ChartSettingsRowItem.IchimokuCloudConversionLine(),
        val baseLine: ChartSettingsRowItem.IchimokuCloudBaseLine = ChartSettingsRowItem.IchimokuCloudBaseLine(),
        val span: ChartSettingsRowItem.IchimokuCloudSpan = ChartSettingsRowItem.IchimokuCloudSpan()
    ) : ChartSettingsItemData()

    /**
     * Rci holds short, middle and long period rows, passed in that order. replace reads
     * chartSettingsInfo.rci.short, middle and long and sets every slider from the same value.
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
     * PositionLineAverage has one checked flag for the whole group plus sell and buy colour rows.
     * toChartSettingsData passes checked, sell, buy positionally, and replace copies all three
     * from chartSettingsInfo.positionLineAverage. OrderPositionSingleLine above follows the same
     * pattern with six colour rows, where positionSingleSell and positionSingleBuy come from
     * positionSellColorType and positionBuyColorType.
     */
    data class PositionLineAverage(
        val checked: Boolean = false,
        val sell: ChartSettingsRowItem.PositionAverageSell = ChartSettingsRowItem.PositionAverageSell(),
        val buy: ChartSettingsRowItem.PositionAverageBuy = ChartSettingsRowItem.PositionAverageBuy()
    ) : ChartSettingsItemData()
}

/**
 * The when here is an expression body over the sealed class, so it must list every subclass, and
 * its return type is the common type of all branches. Each branch builds the matching
 * ChartSettingsData variant from the row items' colorType, period (as Int) or accelerationFactor
 * (as Double), or from the Boolean checked. Arguments are passed positionally, so each
 * ChartSettingsData constructor's parameter order must match the order used here.
 */
internal fun ChartSettingsItemData.toChartSettingsData() = when(this) {
    is ChartSettingsItemData.AverageCandlestick ->
        ChartSettingsData.AverageCandlestick(bullish.colorType, bearish.colorType)

    is ChartSettingsItemData.BollingerBands ->
        ChartSettingsData.BollingerBands(period1.period.toInt(), oneSigma.colorType, twoSigma.colorType, threeSigma.colorType, ma.colorType)

    is ChartSettingsItemData.Candlestick ->
        ChartSettingsData.Candlestick(bullish.colorType, bearish.colorType)

    is ChartSettingsItemData.Dmi -> ChartSettingsData.Dmi(dmiDi.period.toInt(), dmiAdx.period.toInt())

    is ChartSettingsItemData.Dot ->
        ChartSettingsData.Dot(closePrice.colorType)

    is ChartSettingsItemData.Ema -> ChartSettingsData.Ema(period1.toCheckableLineData(), period2.toCheckableLineData(),
        period3.toCheckableLineData(), period4.toCheckableLineData(), period5.toCheckableLineData())

    is ChartSettingsItemData.Bar ->
        ChartSettingsData.Bar(bullish.colorType, bearish.colorType)

    is ChartSettingsItemData.IchimokuCloud ->
        ChartSettingsData.IchimokuCloud(conversionLine.toLineData(), baseLine.toLineData(), span.toLineData())

    is ChartSettingsItemData.Line ->
        ChartSettingsData.Line(closePrice.colorType)

    is ChartSettingsItemData.Macd -> ChartSettingsData.Macd(this.macdShort.period.toInt(), this.macdLong.period.toInt(), this.macdSignal.period.toInt())

    is ChartSettingsItemData.Ohlc -> ChartSettingsData.Ohlc(checked)

    is ChartSettingsItemData.OnePlusTick -> ChartSettingsData.OnePlusTick(checked)

    is ChartSettingsItemData.Legend -> ChartSettingsData.Legend(checked)

    is ChartSettingsItemData.Rate -> ChartSettingsData.Rate(checked)

    is ChartSettingsItemData.OrderPositionSingleLine -> ChartSettingsData.OrderPositionSingleLine(
        checked,
        this.newSell.colorType,
        this.newBuy.colorType,
        this.settlementSell.colorType,
        this.settlementBuy.colorType,
        this.positionSingleSell.colorType,
        this.positionSingleBuy.colorType
    )

    is ChartSettingsItemData.PositionLineAverage -> ChartSettingsData.PositionLineAverage(
        checked, this.sell.colorType, this.buy.colorType
    )

    is ChartSettingsItemData.Parabolic -> ChartSettingsData.Parabolic(this.af.accelerationFactor.toDouble(), this.parabolicMaxValue.accelerationFactor.toDouble(), this.parabolicInitialValue.accelerationFactor.toDouble())

    is ChartSettingsItemData.PeakBottom -> ChartSettingsData.PeakBottom(peakBottom.period.toInt())

    is ChartSettingsItemData.Rci -> ChartSettingsData.Rci(rciShort.period.toInt(), rciMiddle.period.toInt(), rciLong.period.toInt())

    is ChartSettingsItemData.Rsi -> ChartSettingsData.Rsi(rsi.period.toInt())

    is ChartSettingsItemData.SlowStochastics -> ChartSettingsData.SlowStochastics(ssPercentK.period.toInt(), ssPercentD.period.toInt(), ssSlowPercentD.period.toInt())

    is ChartSettingsItemData.Sma -> ChartSettingsData.Sma(period1.toCheckableLineData(), period2.toCheckableLineData(),
        period3.toCheckableLineData(), period4.toCheckableLineData(), period5.toCheckableLineData())

    is ChartSettingsItemData.Stochastics -> ChartSettingsData.Stochastics(stochasticsPercentK.period.toInt(), stochasticsPercentD.period.toInt())
}

/**
 * Returns a copy of this item with its values (and slider positions) taken from [chartSettingsInfo].
 */
internal fun ChartSettingsItemData.replace(chartSettingsInfo: ChartSettingsInfo) = when(this) {
    is ChartSettingsItemData.AverageCandlestick ->
        copy(
            bullish = bullish.copy(chartSettingsInfo.averageCandlestick.bullishCandlestickColorType),
            bearish = bearish.copy(chartSettingsInfo.averageCandlestick.bearishCandlestickColorType),
        )

    is ChartSettingsItemData.BollingerBands ->
        copy(
            period1 = period1.copy(chartSettingsInfo.bollingerBands.period).apply { sliderPosition = chartSettingsInfo.bollingerBands.period.toFloat() },
            oneSigma = oneSigma.copy(chartSettingsInfo.bollingerBands.sigma1ColorType),
            twoSigma = twoSigma.copy(chartSettingsInfo.bollingerBands.sigma2ColorType),
            threeSigma = threeSigma.copy(chartSettingsInfo.bollingerBands.sigma3ColorType),
            ma = ma.copy(chartSettingsInfo.bollingerBands.maColorType)
        )

    is ChartSettingsItemData.Candlestick ->
        copy(
            bullish = bullish.copy(chartSettingsInfo.candlestick.bullishCandlestickColorType),
            bearish = bearish.copy(chartSettingsInfo.candlestick.bearishCandlestickColorType),
        )

    is ChartSettingsItemData.Dmi ->
        copy(
            dmiDi = dmiDi.copy(chartSettingsInfo.dmi.di).apply { sliderPosition = chartSettingsInfo.dmi.di.toFloat() },
            dmiAdx = dmiAdx.copy(chartSettingsInfo.dmi.adx).apply { sliderPosition = chartSettingsInfo.dmi.adx.toFloat() }
        )

    is ChartSettingsItemData.Dot ->
        copy(
            closePrice = closePrice.copy(chartSettingsInfo.dot.closePriceColorType),
        )

    is ChartSettingsItemData.Ema ->
        copy(
            period1 = period1.copy(
                checked = chartSettingsInfo.ema.period1.checked,
                colorType = chartSettingsInfo.ema.period1.colorType,
                period = chartSettingsInfo.ema.period1.period
            ).apply { sliderPosition = chartSettingsInfo.ema.period1.period.toFloat() },

            period2 = period2.copy(
                checked = chartSettingsInfo.ema.period2.checked,
                colorType = chartSettingsInfo.ema.period2.colorType,
                period = chartSettingsInfo.ema.period2.period
            ).apply { sliderPosition = chartSettingsInfo.ema.period2.period.toFloat() },

            period3 = period3.copy(
                checked = chartSettingsInfo.ema.period3.checked,
                colorType = chartSettingsInfo.ema.period3.colorType,
                period = chartSettingsInfo.ema.period3.period
            ).apply { sliderPosition = chartSettingsInfo.ema.period3.period.toFloat() },

            period4 = period4.copy(
                checked = chartSettingsInfo.ema.period4.checked,
                colorType = chartSettingsInfo.ema.period4.colorType,
                period = chartSettingsInfo.ema.period4.period
            ).apply { sliderPosition = chartSettingsInfo.ema.period4.period.toFloat() },

            period5 = period5.copy(
                checked = chartSettingsInfo.ema.period5.checked,
                colorType = chartSettingsInfo.ema.period5.colorType,
                period = chartSettingsInfo.ema.period5.period
            ).apply { sliderPosition = chartSettingsInfo.ema.period5.period.toFloat() },
        )

    is ChartSettingsItemData.Bar ->
        copy(
            bullish = bullish.copy(chartSettingsInfo.bar.bullishCandlestickColorType),
            bearish = bearish.copy(chartSettingsInfo.bar.bearishCandlestickColorType),
        )

    is ChartSettingsItemData.IchimokuCloud ->
        copy(
            conversionLine = conversionLine.copy(
                colorType = chartSettingsInfo.ichimokuCloud.conversionLine.colorType,
                period = chartSettingsInfo.ichimokuCloud.conversionLine.period,
            ).apply { sliderPosition = chartSettingsInfo.ichimokuCloud.conversionLine.period.toFloat() },
            baseLine = baseLine.copy(
                colorType = chartSettingsInfo.ichimokuCloud.baseLine.colorType,
                period = chartSettingsInfo.ichimokuCloud.baseLine.period,
            ).apply { sliderPosition = chartSettingsInfo.ichimokuCloud.baseLine.period.toFloat() },
            span = span.copy(
                colorType = chartSettingsInfo.ichimokuCloud.span.colorType,
                period = chartSettingsInfo.ichimokuCloud.span.period,
            ).apply { sliderPosition = chartSettingsInfo.ichimokuCloud.span.period.toFloat() },
        )

    is ChartSettingsItemData.Line ->
        copy(
            closePrice = closePrice.copy(chartSettingsInfo.line.closePriceColorType),
        )

    is ChartSettingsItemData.Macd ->
        copy(
            macdShort = macdShort.copy(chartSettingsInfo.macd.short).apply { sliderPosition = chartSettingsInfo.macd.short.toFloat() },
            macdLong = macdLong.copy(chartSettingsInfo.macd.long).apply { sliderPosition = chartSettingsInfo.macd.long.toFloat() },
            macdSignal = macdSignal.copy(chartSettingsInfo.macd.signal).apply { sliderPosition = chartSettingsInfo.macd.signal.toFloat() },
        )

    is ChartSettingsItemData.Ohlc ->
        copy(
            checked = chartSettingsInfo.ohlc.checked
        )

    is ChartSettingsItemData.OnePlusTick ->
        copy(
            checked = chartSettingsInfo.onePlusTick.checked
        )

    is ChartSettingsItemData.Legend ->
        copy(
            checked = chartSettingsInfo.legend.checked
        )

    is ChartSettingsItemData.Rate ->
        copy(
            checked = chartSettingsInfo.rate.checked
        )

    is ChartSettingsItemData.OrderPositionSingleLine ->
        copy(
            checked = chartSettingsInfo.orderPositionSingleLine.checked,
            newSell = newSell.copy(chartSettingsInfo.orderPositionSingleLine.newSellColorType),
            newBuy = newBuy.copy(chartSettingsInfo.orderPositionSingleLine.newBuyColorType),
            settlementSell = settlementSell.copy(chartSettingsInfo.orderPositionSingleLine.settlementSellColorType),
            settlementBuy = settlementBuy.copy(chartSettingsInfo.orderPositionSingleLine.settlementBuyColorType),
            positionSingleSell = positionSingleSell.copy(chartSettingsInfo.orderPositionSingleLine.positionSellColorType),
            positionSingleBuy = positionSingleBuy.copy(chartSettingsInfo.orderPositionSingleLine.positionBuyColorType),
        )

    is ChartSettingsItemData.PositionLineAverage ->
        copy(
            checked = chartSettingsInfo.positionLineAverage.checked,
            sell = sell.copy(chartSettingsInfo.positionLineAverage.sellColorType),
            buy = buy.copy(chartSettingsInfo.positionLineAverage.buyColorType),
        )

    is ChartSettingsItemData.Parabolic ->
        copy(
            af = af.copy(chartSettingsInfo.parabolic.accelerationFactor).apply { sliderPosition = chartSettingsInfo.parabolic.accelerationFactor.toFloat() },
            parabolicMaxValue = parabolicMaxValue.copy(chartSettingsInfo.parabolic.maxValue).apply { sliderPosition = chartSettingsInfo.parabolic.maxValue.toFloat() },
            parabolicInitialValue = parabolicInitialValue.copy(chartSettingsInfo.parabolic.initialValue).apply { sliderPosition = chartSettingsInfo.parabolic.initialValue.toFloat() },
        )

    is ChartSettingsItemData.PeakBottom ->
        copy(
            peakBottom = peakBottom.copy(chartSettingsInfo.peakBottom.period).apply { sliderPosition = chartSettingsInfo.peakBottom.period.toFloat() }
        )

    is ChartSettingsItemData.Rci ->
        copy(
            rciShort = rciShort.copy(chartSettingsInfo.rci.short).apply { sliderPosition = chartSettingsInfo.rci.short.toFloat() },
            rciMiddle = rciMiddle.copy(chartSettingsInfo.rci.middle).apply { sliderPosition = chartSettingsInfo.rci.middle.toFloat() },
            rciLong = rciLong.copy(chartSettingsInfo.rci.long).apply { sliderPosition = chartSettingsInfo.rci.long.toFloat() },
        )

    is ChartSettingsItemData.Rsi ->
        copy(
            rsi = rsi.copy(chartSettingsInfo.rsi.period).apply { sliderPosition = chartSettingsInfo.rsi.period.toFloat() }
        )

    is ChartSettingsItemData.SlowStochastics ->
        copy(
            ssPercentK = ssPercentK.copy(chartSettingsInfo.slowStochastics.percentK).apply { sliderPosition = chartSettingsInfo.slowStochastics.percentK.toFloat() },
            ssPercentD = ssPercentD.copy(chartSettingsInfo.slowStochastics.percentD).apply { sliderPosition = chartSettingsInfo.slowStochastics.percentD.toFloat() },
            ssSlowPercentD = ssSlowPercentD.copy(chartSettingsInfo.slowStochastics.slowPercentD).apply { sliderPosition = chartSettingsInfo.slowStochastics.slowPercentD.toFloat() },
        )

    is ChartSettingsItemData.Sma ->
        copy(
            period1 = period1.copy(
                checked = chartSettingsInfo.sma.period1.checked,
                colorType = chartSettingsInfo.sma.period1.colorType,
                period = chartSettingsInfo.sma.period1.period
            ).apply { sliderPosition = chartSettingsInfo.sma.period1.period.toFloat() },

            period2 = period2.copy(
                checked = chartSettingsInfo.sma.period2.checked,
                colorType = chartSettingsInfo.sma.period2.colorType,
                period = chartSettingsInfo.sma.period2.period
            ).apply { sliderPosition = chartSettingsInfo.sma.period2.period.toFloat() },

            period3 = period3.copy(
                checked = chartSettingsInfo.sma.period3.checked,
                colorType = chartSettingsInfo.sma.period3.colorType,
                period = chartSettingsInfo.sma.period3.period
            ).apply { sliderPosition = chartSettingsInfo.sma.period3.period.toFloat() },

            period4 = period4.copy(
                checked = chartSettingsInfo.sma.period4.checked,
                colorType = chartSettingsInfo.sma.period4.colorType,
                period = chartSettingsInfo.sma.period4.period
            ).apply { sliderPosition = chartSettingsInfo.sma.period4.period.toFloat() },

            period5 = period5.copy(
                checked = chartSettingsInfo.sma.period5.checked,
                colorType = chartSettingsInfo.sma.period5.colorType,
                period = chartSettingsInfo.sma.period5.period
            ).apply { sliderPosition = chartSettingsInfo.sma.period5.period.toFloat() },
        )

    is ChartSettingsItemData.Stochastics ->
        copy(
            stochasticsPercentK = stochasticsPercentK.copy(chartSettingsInfo.stochastics.percentK).apply { sliderPosition = chartSettingsInfo.stochastics.percentK.toFloat() },
            stochasticsPercentD = stochasticsPercentD.copy(chartSettingsInfo.stochastics.percentD).apply { sliderPosition = chartSettingsInfo.stochastics.percentD.toFloat() },
        )

}
