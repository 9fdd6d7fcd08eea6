/*
 * Lists every row kind of the chart settings screen and maps each one onto a field of
 * ChartSettingsInfo through four extension functions. Reads go through getPeriod for integer
 * settings and getAccelerationFactor for the three parabolic doubles. Writes go through
 * replacePeriod and replaceAccelerationFactor, which build a new ChartSettingsInfo with nested
 * data-class copy calls and leave the receiver untouched. Each getter and its replacer cover
 * exactly the same rows, so reading a row after replacing it returns the new value. Every when
 * lists all constants with no else branch, so adding a constant stops compilation until all four
 * functions handle it.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

enum class ChartSettingsRowType {

    /**
     * TITLE and DIVIDER carry no value: both getters return null for them and both replacers
     * return the receiver.
     */
    TITLE,
    DIVIDER,

    // 表示設定 > 注文ライン
    ORDER_LINE_NEW_SELL,
    /**
     * None of the order-line, position-line or chart-type rows maps to a field in the functions
     * below, so they read as null and replacing them changes nothing.
     */
    ORDER_LINE_NEW_BUY,
    ORDER_LINE_SETTLEMENT_SELL,
    ORDER_LINE_SETTLEMENT_BUY,

    // 表示設定 > ポジションライン
    POSITION_SINGLE_SELL,
    POSITION_SINGLE_BUY,
    POSITION_AVERAGE_SELL,
    POSITION_AVERAGE_BUY,

    // チャートタイプ > ローソク足
    CANDLESTICK_BULLISH,
    CANDLESTICK_BEARISH,

    // チャートタイプ > ライン
    LINE_CLOSE_PRICE,

    // チャートタイプ > バー
    BAR_BULLISH,
    BAR_BEARISH,

    // チャートタイプ > ドット
    DOT_CLOSE_PRICE,

    // チャートタイプ > 平均足
    AVERAGE_CANDLESTICK_BULLISH,
    AVERAGE_CANDLESTICK_BEARISH,

    // トレンド > 移動平均線(SMA)
    SMA_PERIOD1,
    /**
     * Each numbered SMA and EMA row maps to its own periodN object, so the five lines keep
     * separate periods.
     */
    SMA_PERIOD2,
    SMA_PERIOD3,
    SMA_PERIOD4,
    SMA_PERIOD5,

    // トレンド > 指数平滑移動平均線(EMA)
    EMA_PERIOD1,
    EMA_PERIOD2,
    EMA_PERIOD3,
    EMA_PERIOD4,
    EMA_PERIOD5,

    // トレンド > ピーク/ボトム(ZigZag)
    PEAK_BOTTOM_PERIOD,

    // トレンド > BBバンド(ボリンジャーバンド)
    BOLLINGER_BANDS_PERIOD,
    /**
     * These sigma rows and BOLLINGER_BANDS_MA have neither an integer nor a double value in the
     * functions below; only BOLLINGER_BANDS_PERIOD maps to a field.
     */
    BOLLINGER_BANDS_1SIGMA,
    BOLLINGER_BANDS_2SIGMA,
    BOLLINGER_BANDS_3SIGMA,
    BOLLINGER_BANDS_MA,

    // トレンド > 一目均衡表
    ICHIMOKU_CLOUD_CONVERSION_LINE,
    ICHIMOKU_CLOUD_BASE_LINE,
    ICHIMOKU_CLOUD_SPAN,

    // トレンド > Parabolic
    PARABOLIC_ACCELERATION_FACTOR,
    /**
     * Together with PARABOLIC_ACCELERATION_FACTOR, these are the only rows read and written as
     * Double, through getAccelerationFactor and replaceAccelerationFactor.
     */
    PARABOLIC_MAX_VALUE,
    PARABOLIC_INITIAL_VALUE,

    // オシレータ > MACD
    MACD_SHORT,
    MACD_LONG,
    MACD_SIGNAL,

    // オシレータ > RSI
    RSI_PERIOD,

    // オシレータ > ストキャスティクス
    STOCHASTICS_PERCENT_K,
    STOCHASTICS_PERCENT_D,

    // オシレータ > Slowストキャスティクス
    SLOW_STOCHASTICS_PERCENT_K,
    SLOW_STOCHASTICS_PERCENT_D,
    SLOW_STOCHASTICS_SLOW_PERCENT_D,

    // オシレータ > DMI
    DMI_DI,
    DMI_ADX,

    // オシレータ > RCI
    RCI_SHORT,
    RCI_MIDDLE,
    RCI_LONG,

}

/**
 * Returns the integer setting behind a row, or null when the row has none: the layout rows, order
 * and position lines, chart-type rows, the Bollinger sigma and MA rows, and the parabolic rows.
 * Example: SMA_PERIOD3 reads sma.period3.period, while MACD_SIGNAL reads macd.signal directly. A
 * non-null result marks exactly the rows that replacePeriod changes.
 */
fun ChartSettingsInfo.getPeriod(type: ChartSettingsRowType): Int? {
    return when (type) {
        ChartSettingsRowType.TITLE -> null
        ChartSettingsRowType.DIVIDER -> null
        ChartSettingsRowType.ORDER_LINE_NEW_SELL -> null
        ChartSettingsRowType.ORDER_LINE_NEW_BUY -> null
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_SELL -> null
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_BUY -> null
        ChartSettingsRowType.POSITION_SINGLE_SELL -> null
        ChartSettingsRowType.POSITION_SINGLE_BUY -> null
        ChartSettingsRowType.POSITION_AVERAGE_SELL -> null
        ChartSettingsRowType.POSITION_AVERAGE_BUY -> null
        ChartSettingsRowType.CANDLESTICK_BULLISH -> null
        ChartSettingsRowType.CANDLESTICK_BEARISH -> null
        ChartSettingsRowType.LINE_CLOSE_PRICE -> null
        ChartSettingsRowType.BAR_BULLISH -> null
        ChartSettingsRowType.BAR_BEARISH -> null
        ChartSettingsRowType.DOT_CLOSE_PRICE -> null
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BULLISH -> null
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BEARISH -> null
        // The five SMA and five EMA rows read the period field of their matching nested period
        // object.
        ChartSettingsRowType.SMA_PERIOD1 -> sma.period1.period
        ChartSettingsRowType.SMA_PERIOD2 -> sma.period2.period
        ChartSettingsRowType.SMA_PERIOD3 -> sma.period3.period
        ChartSettingsRowType.SMA_PERIOD4 -> sma.period4.period
        ChartSettingsRowType.SMA_PERIOD5 -> sma.period5.period
        ChartSettingsRowType.EMA_PERIOD1 -> ema.period1.period
        ChartSettingsRowType.EMA_PERIOD2 -> ema.period2.period
        ChartSettingsRowType.EMA_PERIOD3 -> ema.period3.period
        ChartSettingsRowType.EMA_PERIOD4 -> ema.period4.period
        ChartSettingsRowType.EMA_PERIOD5 -> ema.period5.period
        // Peak/bottom and Bollinger Bands each hold a single period field.
        ChartSettingsRowType.PEAK_BOTTOM_PERIOD -> peakBottom.period
        ChartSettingsRowType.BOLLINGER_BANDS_PERIOD -> bollingerBands.period
        ChartSettingsRowType.BOLLINGER_BANDS_1SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_2SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_3SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_MA -> null
        // The Ichimoku rows read a nested period, while the MACD, stochastics, DMI and RCI rows
        // read their fields directly.
        ChartSettingsRowType.ICHIMOKU_CLOUD_CONVERSION_LINE -> ichimokuCloud.conversionLine.period
        ChartSettingsRowType.ICHIMOKU_CLOUD_BASE_LINE -> ichimokuCloud.baseLine.period
        ChartSettingsRowType.ICHIMOKU_CLOUD_SPAN -> ichimokuCloud.span.period
        ChartSettingsRowType.MACD_SHORT -> macd.short
        ChartSettingsRowType.MACD_LONG -> macd.long
        ChartSettingsRowType.MACD_SIGNAL -> macd.signal
        ChartSettingsRowType.RSI_PERIOD -> rsi.period
        ChartSettingsRowType.STOCHASTICS_PERCENT_K -> stochastics.percentK
        ChartSettingsRowType.STOCHASTICS_PERCENT_D -> stochastics.percentD
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_K -> slowStochastics.percentK
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_D -> slowStochastics.percentD
        ChartSettingsRowType.SLOW_STOCHASTICS_SLOW_PERCENT_D -> slowStochastics.slowPercentD
        // Parabolic values are doubles and are read through getAccelerationFactor instead.
        ChartSettingsRowType.PARABOLIC_ACCELERATION_FACTOR -> null
        ChartSettingsRowType.PARABOLIC_MAX_VALUE -> null
        ChartSettingsRowType.PARABOLIC_INITIAL_VALUE -> null
        ChartSettingsRowType.DMI_DI -> dmi.di
        ChartSettingsRowType.DMI_ADX -> dmi.adx
        ChartSettingsRowType.RCI_SHORT -> rci.short
        ChartSettingsRowType.RCI_MIDDLE -> rci.middle
        ChartSettingsRowType.RCI_LONG -> rci.long
    }
}

/**
 * Returns the parabolic double for the three parabolic rows and null for every other row;
 * getPeriod returns null for these same three. Example: PARABOLIC_MAX_VALUE yields
 * parabolic.maxValue.
 */
fun ChartSettingsInfo.getAccelerationFactor(type: ChartSettingsRowType): Double? {
    return when (type) {
        ChartSettingsRowType.TITLE -> null
        ChartSettingsRowType.DIVIDER -> null
        ChartSettingsRowType.ORDER_LINE_NEW_SELL -> null
        ChartSettingsRowType.ORDER_LINE_NEW_BUY -> null
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_SELL -> null
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_BUY -> null
        ChartSettingsRowType.POSITION_SINGLE_SELL -> null
        ChartSettingsRowType.POSITION_SINGLE_BUY -> null
        ChartSettingsRowType.POSITION_AVERAGE_SELL -> null
        ChartSettingsRowType.POSITION_AVERAGE_BUY -> null
        ChartSettingsRowType.CANDLESTICK_BULLISH -> null
        ChartSettingsRowType.CANDLESTICK_BEARISH -> null
        ChartSettingsRowType.LINE_CLOSE_PRICE -> null
        ChartSettingsRowType.BAR_BULLISH -> null
        ChartSettingsRowType.BAR_BEARISH -> null
        ChartSettingsRowType.DOT_CLOSE_PRICE -> null
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BULLISH -> null
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BEARISH -> null
        ChartSettingsRowType.SMA_PERIOD1 -> null
        ChartSettingsRowType.SMA_PERIOD2 -> null
        ChartSettingsRowType.SMA_PERIOD3 -> null
        ChartSettingsRowType.SMA_PERIOD4 -> null
        ChartSettingsRowType.SMA_PERIOD5 -> null
        ChartSettingsRowType.EMA_PERIOD1 -> null
        ChartSettingsRowType.EMA_PERIOD2 -> null
        ChartSettingsRowType.EMA_PERIOD3 -> null
        ChartSettingsRowType.EMA_PERIOD4 -> null
        ChartSettingsRowType.EMA_PERIOD5 -> null
        ChartSettingsRowType.PEAK_BOTTOM_PERIOD -> null
        ChartSettingsRowType.BOLLINGER_BANDS_PERIOD -> null
        ChartSettingsRowType.BOLLINGER_BANDS_1SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_2SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_3SIGMA -> null
        ChartSettingsRowType.BOLLINGER_BANDS_MA -> null
        ChartSettingsRowType.ICHIMOKU_CLOUD_CONVERSION_LINE -> null
        ChartSettingsRowType.ICHIMOKU_CLOUD_BASE_LINE -> null
        ChartSettingsRowType.ICHIMOKU_CLOUD_SPAN -> null
        ChartSettingsRowType.MACD_SHORT -> null
        ChartSettingsRowType.MACD_LONG -> null
        ChartSettingsRowType.MACD_SIGNAL -> null
        ChartSettingsRowType.RSI_PERIOD -> null
        ChartSettingsRowType.STOCHASTICS_PERCENT_K -> null
        ChartSettingsRowType.STOCHASTICS_PERCENT_D -> null
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_K -> null
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_D -> null
        ChartSettingsRowType.SLOW_STOCHASTICS_SLOW_PERCENT_D -> null
        // Each parabolic row reads its own field of parabolic, so the three values stay
        // independent.
        ChartSettingsRowType.PARABOLIC_ACCELERATION_FACTOR -> parabolic.accelerationFactor
        ChartSettingsRowType.PARABOLIC_MAX_VALUE -> parabolic.maxValue
        ChartSettingsRowType.PARABOLIC_INITIAL_VALUE -> parabolic.initialValue
        ChartSettingsRowType.DMI_DI -> null
        ChartSettingsRowType.DMI_ADX -> null
        ChartSettingsRowType.RCI_SHORT -> null
        ChartSettingsRowType.RCI_MIDDLE -> null
        ChartSettingsRowType.RCI_LONG -> null
    }
}

/**
 * Returns settings in which only the field that getPeriod(type) reads now holds period. For any
 * row where getPeriod returns null, it returns this. The value is stored as given, and this
 * function checks no range. Example: after replacePeriod(SMA_PERIOD2, 25), getPeriod(SMA_PERIOD2)
 * gives 25, while sma.period1 and every other field keep their values.
 */
fun ChartSettingsInfo.replacePeriod(type: ChartSettingsRowType, period: Int): ChartSettingsInfo {
    return when (type) {
        // For rows without a period the result is the receiver itself, so result === this holds
        // and nothing is allocated.
        ChartSettingsRowType.TITLE -> this
        ChartSettingsRowType.DIVIDER -> this
        ChartSettingsRowType.ORDER_LINE_NEW_SELL -> this
        ChartSettingsRowType.ORDER_LINE_NEW_BUY -> this
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_SELL -> this
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_BUY -> this
        ChartSettingsRowType.POSITION_SINGLE_SELL -> this
        ChartSettingsRowType.POSITION_SINGLE_BUY -> this
        ChartSettingsRowType.POSITION_AVERAGE_SELL -> this
        ChartSettingsRowType.POSITION_AVERAGE_BUY -> this
        ChartSettingsRowType.CANDLESTICK_BULLISH -> this
        ChartSettingsRowType.CANDLESTICK_BEARISH -> this
        ChartSettingsRowType.LINE_CLOSE_PRICE -> this
        ChartSettingsRowType.BAR_BULLISH -> this
        ChartSettingsRowType.BAR_BEARISH -> this
        ChartSettingsRowType.DOT_CLOSE_PRICE -> this
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BULLISH -> this
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BEARISH -> this
        // Copies three levels (the outer settings, sma and period1), so only period1.period
        // changes and the other fields of each level carry over.
        ChartSettingsRowType.SMA_PERIOD1 -> copy(
            sma = sma.copy(period1 = sma.period1.copy(period = period))
        )

        ChartSettingsRowType.SMA_PERIOD2 -> copy(
            sma = sma.copy(period2 = sma.period2.copy(period = period))
        )

        ChartSettingsRowType.SMA_PERIOD3 -> copy(
            sma = sma.copy(period3 = sma.period3.copy(period = period))
        )

        ChartSettingsRowType.SMA_PERIOD4 -> copy(
            sma = sma.copy(period4 = sma.period4.copy(period = period))
        )

        ChartSettingsRowType.SMA_PERIOD5 -> copy(
            sma = sma.copy(period5 = sma.period5.copy(period = period))
        )

        ChartSettingsRowType.EMA_PERIOD1 -> copy(
            ema = ema.copy(period1 = ema.period1.copy(period = period))
        )

        ChartSettingsRowType.EMA_PERIOD2 -> copy(
            ema = ema.copy(period2 = ema.period2.copy(period = period))
        )

        ChartSettingsRowType.EMA_PERIOD3 -> copy(
            ema = ema.copy(period3 = ema.period3.copy(period = period))
        )

        ChartSettingsRowType.EMA_PERIOD4 -> copy(
            ema = ema.copy(period4 = ema.period4.copy(period = period))
        )

        ChartSettingsRowType.EMA_PERIOD5 -> copy(
            ema = ema.copy(period5 = ema.period5.copy(period = period))
        )

        // Peak/bottom and Bollinger Bands store period directly on their settings object, so a
        // single nested copy is enough.
        ChartSettingsRowType.PEAK_BOTTOM_PERIOD -> copy(
            peakBottom = peakBottom.copy(period = period)
        )


        ChartSettingsRowType.BOLLINGER_BANDS_PERIOD -> copy(
            bollingerBands = bollingerBands.copy(period = period)
        )

        // The Bollinger sigma and MA rows have no integer field here and leave the settings as
        // they are.
        ChartSettingsRowType.BOLLINGER_BANDS_1SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_2SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_3SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_MA -> this
        // Each Ichimoku line wraps its period in a nested object, as the SMA and EMA entries do.
        ChartSettingsRowType.ICHIMOKU_CLOUD_CONVERSION_LINE -> copy(
            ichimokuCloud = ichimokuCloud.copy(
                conversionLine = ichimokuCloud.conversionLine.copy(period = period)
            )
        )

        ChartSettingsRowType.ICHIMOKU_CLOUD_BASE_LINE -> copy(
            ichimokuCloud = ichimokuCloud.copy(
                baseLine = ichimokuCloud.baseLine.copy(period = period)
            )
        )

        ChartSettingsRowType.ICHIMOKU_CLOUD_SPAN -> copy(
            ichimokuCloud = ichimokuCloud.copy(
                span = ichimokuCloud.span.copy(period = period)
            )
        )

        // MACD, stochastics, DMI and RCI store periods as direct fields, so the value goes
        // straight into the named field.
        ChartSettingsRowType.MACD_SHORT -> copy(
            macd = macd.copy(short = period)
        )

        ChartSettingsRowType.MACD_LONG -> copy(
            macd = macd.copy(long = period)
        )

        ChartSettingsRowType.MACD_SIGNAL -> copy(
            macd = macd.copy(signal = period)
        )

        ChartSettingsRowType.RSI_PERIOD -> copy(
            rsi = rsi.copy(period = period)
        )

        ChartSettingsRowType.STOCHASTICS_PERCENT_K -> copy(
            stochastics = stochastics.copy(percentK = period)
        )

        ChartSettingsRowType.STOCHASTICS_PERCENT_D -> copy(
            stochastics = stochastics.copy(percentD = period)
        )

        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_K -> copy(
            slowStochastics = slowStochastics.copy(percentK = period)
        )

        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_D -> copy(
            slowStochastics = slowStochastics.copy(percentD = period)
        )

        ChartSettingsRowType.SLOW_STOCHASTICS_SLOW_PERCENT_D -> copy(
            slowStochastics = slowStochastics.copy(slowPercentD = period)
        )

        // Parabolic rows change only through replaceAccelerationFactor; passing them here returns
        // the receiver.
        ChartSettingsRowType.PARABOLIC_ACCELERATION_FACTOR -> this
        ChartSettingsRowType.PARABOLIC_MAX_VALUE -> this
        ChartSettingsRowType.PARABOLIC_INITIAL_VALUE -> this
        ChartSettingsRowType.DMI_DI -> copy(
            dmi = dmi.copy(di = period)
        )

        ChartSettingsRowType.DMI_ADX -> copy(
            dmi = dmi.copy(adx = period)
        )

        ChartSettingsRowType.RCI_SHORT -> copy(
            rci = rci.copy(short = period)
        )

        ChartSettingsRowType.RCI_MIDDLE -> copy(
            rci = rci.copy(middle = period)
        )

        ChartSettingsRowType.RCI_LONG -> copy(
            rci = rci.copy(long = period)
        )
    }
}

/**
 * The Double counterpart of replacePeriod. For the three parabolic rows it returns a copy with one
 * parabolic field set, and for every other row it returns this. The accelerationFactor argument
 * becomes the new value of whichever field the row names, not only the acceleration factor.
 */
fun ChartSettingsInfo.replaceAccelerationFactor(type: ChartSettingsRowType, accelerationFactor: Double): ChartSettingsInfo {
    return when (type) {
        ChartSettingsRowType.TITLE -> this
        ChartSettingsRowType.DIVIDER -> this
        ChartSettingsRowType.ORDER_LINE_NEW_SELL -> this
        ChartSettingsRowType.ORDER_LINE_NEW_BUY -> this
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_SELL -> this
        ChartSettingsRowType.ORDER_LINE_SETTLEMENT_BUY -> this
        ChartSettingsRowType.POSITION_SINGLE_SELL -> this
        ChartSettingsRowType.POSITION_SINGLE_BUY -> this
        ChartSettingsRowType.POSITION_AVERAGE_SELL -> this
        ChartSettingsRowType.POSITION_AVERAGE_BUY -> this
        ChartSettingsRowType.CANDLESTICK_BULLISH -> this
        ChartSettingsRowType.CANDLESTICK_BEARISH -> this
        ChartSettingsRowType.LINE_CLOSE_PRICE -> this
        ChartSettingsRowType.BAR_BULLISH -> this
        ChartSettingsRowType.BAR_BEARISH -> this
        ChartSettingsRowType.DOT_CLOSE_PRICE -> this
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BULLISH -> this
        ChartSettingsRowType.AVERAGE_CANDLESTICK_BEARISH -> this
        ChartSettingsRowType.SMA_PERIOD1 -> this
        ChartSettingsRowType.SMA_PERIOD2 -> this
        ChartSettingsRowType.SMA_PERIOD3 -> this
        ChartSettingsRowType.SMA_PERIOD4 -> this
        ChartSettingsRowType.SMA_PERIOD5 -> this
        ChartSettingsRowType.EMA_PERIOD1 -> this
        ChartSettingsRowType.EMA_PERIOD2 -> this
        ChartSettingsRowType.EMA_PERIOD3 -> this
        ChartSettingsRowType.EMA_PERIOD4 -> this
        ChartSettingsRowType.EMA_PERIOD5 -> this
        ChartSettingsRowType.PEAK_BOTTOM_PERIOD -> this
        ChartSettingsRowType.BOLLINGER_BANDS_PERIOD -> this
        ChartSettingsRowType.BOLLINGER_BANDS_1SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_2SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_3SIGMA -> this
        ChartSettingsRowType.BOLLINGER_BANDS_MA -> this
        ChartSettingsRowType.ICHIMOKU_CLOUD_CONVERSION_LINE -> this
        ChartSettingsRowType.ICHIMOKU_CLOUD_BASE_LINE -> this
        ChartSettingsRowType.ICHIMOKU_CLOUD_SPAN -> this
        ChartSettingsRowType.MACD_SHORT -> this
        ChartSettingsRowType.MACD_LONG -> this
        ChartSettingsRowType.MACD_SIGNAL -> this
        ChartSettingsRowType.RSI_PERIOD -> this
        ChartSettingsRowType.STOCHASTICS_PERCENT_K -> this
        ChartSettingsRowType.STOCHASTICS_PERCENT_D -> this
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_K -> this
        ChartSettingsRowType.SLOW_STOCHASTICS_PERCENT_D -> this
        ChartSettingsRowType.SLOW_STOCHASTICS_SLOW_PERCENT_D -> this
        ChartSettingsRowType.PARABOLIC_ACCELERATION_FACTOR -> copy(
            parabolic = parabolic.copy(
                accelerationFactor = accelerationFactor
            )
        )

        // Here the argument goes into maxValue: replaceAccelerationFactor(PARABOLIC_MAX_VALUE,
        // 0.2) changes only parabolic.maxValue, setting it to 0.2.
        ChartSettingsRowType.PARABOLIC_MAX_VALUE -> copy(
            parabolic = parabolic.copy(
                maxValue = accelerationFactor
            )
        )

        // The same applies to initialValue; getAccelerationFactor(PARABOLIC_INITIAL_VALUE) then
        // returns the new value.
        ChartSettingsRowType.PARABOLIC_INITIAL_VALUE -> copy(
            parabolic = parabolic.copy(
                initialValue = accelerationFactor
            )
        )

        // DMI and RCI are integer rows handled by replacePeriod, so nothing changes here.
        ChartSettingsRowType.DMI_DI -> this
        ChartSettingsRowType.DMI_ADX -> this
        ChartSettingsRowType.RCI_SHORT -> this
        ChartSettingsRowType.RCI_MIDDLE -> this
        ChartSettingsRowType.RCI_LONG -> this
    }
}
