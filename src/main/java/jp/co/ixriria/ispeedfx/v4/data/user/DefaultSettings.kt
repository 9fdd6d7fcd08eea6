/*
 * Fixed starting values for chart, indicator and order settings: Booleans give each overlay's or
 * panel's initial on/off state, Ints give periods and palette indexes, and Doubles give parabolic
 * parameters.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period

object DefaultSettings {
    /**
     * Average, bar and candlestick styles all use 6 for bearish and 2 for bullish, so changing one
     * pair alone makes these styles disagree.
     */
    const val DEFAULT_AVERAGE_BEARISH_COLOR_INDEX = 6
    const val DEFAULT_AVERAGE_BULLISH_COLOR_INDEX = 2
    const val DEFAULT_BAR_BEARISH_COLOR_INDEX = 6
    const val DEFAULT_BAR_BULLISH_COLOR_INDEX = 2
    const val DEFAULT_BOLLINGER_BANDS_CHECKED = false
    /**
     * The middle line and sigma 1 to 3 use colors 10, 4, 8, 2, the same order as the first four
     * SMA and EMA period colors.
     */
    const val DEFAULT_BOLLINGER_BANDS_MA_COLOR_INDEX = 10
    const val DEFAULT_BOLLINGER_BANDS_PERIOD = 25
    const val DEFAULT_BOLLINGER_BANDS_SIGMA1_COLOR_INDEX = 4
    const val DEFAULT_BOLLINGER_BANDS_SIGMA2_COLOR_INDEX = 8
    const val DEFAULT_BOLLINGER_BANDS_SIGMA3_COLOR_INDEX = 2
    const val DEFAULT_CANDLESTICK_BEARISH_COLOR_INDEX = 6
    const val DEFAULT_CANDLESTICK_BULLISH_COLOR_INDEX = 2
    const val DEFAULT_CURRENCY_PAIR_CODE = 1
    const val DEFAULT_DMI_ADX = 14
    const val DEFAULT_DMI_CHECKED = false
    const val DEFAULT_DMI_DI = 14
    const val DEFAULT_DOT_CLOSE_COLOR_INDEX = 2
    /**
     * The EMA and SMA blocks share periods 5, 25, 75, 100, 200 and colors 10, 4, 8, 2, 1, with
     * periods 1 to 3 on; only the indicator-level flag differs, EMA off and SMA on.
     */
    const val DEFAULT_EMA_CHECKED = false
    const val DEFAULT_EMA_PERIOD1_CHECKED = true
    const val DEFAULT_EMA_PERIOD1_COLOR_INDEX = 10
    const val DEFAULT_EMA_PERIOD1_PERIOD = 5
    const val DEFAULT_EMA_PERIOD2_CHECKED = true
    const val DEFAULT_EMA_PERIOD2_COLOR_INDEX = 4
    const val DEFAULT_EMA_PERIOD2_PERIOD = 25
    const val DEFAULT_EMA_PERIOD3_CHECKED = true
    const val DEFAULT_EMA_PERIOD3_COLOR_INDEX = 8
    const val DEFAULT_EMA_PERIOD3_PERIOD = 75
    const val DEFAULT_EMA_PERIOD4_CHECKED = false
    const val DEFAULT_EMA_PERIOD4_COLOR_INDEX = 2
    const val DEFAULT_EMA_PERIOD4_PERIOD = 100
    const val DEFAULT_EMA_PERIOD5_CHECKED = false
    const val DEFAULT_EMA_PERIOD5_COLOR_INDEX = 1
    const val DEFAULT_EMA_PERIOD5_PERIOD = 200
    const val DEFAULT_ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX = 4
    const val DEFAULT_ICHIMOKU_CLOUD_BASE_LINE_PERIOD = 26
    const val DEFAULT_ICHIMOKU_CLOUD_CHECKED = false
    const val DEFAULT_ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX = 10
    const val DEFAULT_ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD = 9
    const val DEFAULT_ICHIMOKU_CLOUD_SPAN_COLOR_INDEX = 2
    const val DEFAULT_ICHIMOKU_CLOUD_SPAN_PERIOD = 26
    const val DEFAULT_LEGEND_CHECKED = true
    const val DEFAULT_LINE_CLOSE_COLOR_INDEX = 11
    const val DEFAULT_MACD_CHECKED = false
    /**
     * The short period of 5 stays below the long period of 20, the order a fast and slow pair
     * needs.
     */
    const val DEFAULT_MACD_LONG = 20
    const val DEFAULT_MACD_SHORT = 5
    const val DEFAULT_MACD_SIGNAL = 9
    const val DEFAULT_OHLC_CHECKED = true
    const val DEFAULT_ONE_PLUS_TICK_CHECKED = false
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_CHECKED = true
    /**
     * All three kinds of line use 0 for buy and 7 for sell, as does the average position line
     * below.
     */
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX = 0
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX = 7
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_POSITION_BUY_COLOR_INDEX = 0
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX = 7
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX = 0
    const val DEFAULT_ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX = 7
    /**
     * The maximum of 0.2 is ten times the 0.02 start, so nine additions of 0.02 reach it (0.02 + 9
     * × 0.02 = 0.2).
     */
    const val DEFAULT_PARABOLIC_ACCELERATION_FACTOR = 0.02
    const val DEFAULT_PARABOLIC_CHECKED = false
    const val DEFAULT_PARABOLIC_INITIAL_VALUE = 0.02
    const val DEFAULT_PARABOLIC_MAX_VALUE = 0.2
    const val DEFAULT_PEAK_BOTTOM_CHECKED = false
    const val DEFAULT_PEAK_BOTTOM_PERIOD = 10
    const val DEFAULT_POSITION_LINE_AVERAGE_BUY_COLOR_INDEX = 0
    const val DEFAULT_POSITION_LINE_AVERAGE_CHECKED = false
    const val DEFAULT_POSITION_LINE_AVERAGE_SELL_COLOR_INDEX = 7
    /**
     * These are plain vals, not const, because rawValue is read from enum entries at runtime; they
     * are set when DefaultSettings is first accessed.
     */
    val DEFAULT_PERIOD_RAW_VALUE = Period.DAY.rawValue
    val DEFAULT_BID_ASK_RAW_VALUE = BidAsk.BID.rawValue
    const val DEFAULT_RATE_CHECKED = true
    const val DEFAULT_RCI_CHECKED = false
    /**
     * Periods keep the order short 5 < middle 10 < long 20.
     */
    const val DEFAULT_RCI_LONG = 20
    const val DEFAULT_RCI_MIDDLE = 10
    const val DEFAULT_RCI_SHORT = 5
    const val DEFAULT_RSI_CHECKED = false
    const val DEFAULT_RSI_PERIOD = 14
    const val DEFAULT_SKIP_ORDER_CONFIRMATION = false
    const val DEFAULT_SLOW_STOCHASTICS_CHECKED = false
    /**
     * Shares %K 14 and %D 3 with the plain stochastics below and adds a slow %D of 3.
     */
    const val DEFAULT_SLOW_STOCHASTICS_PERCENT_D = 3
    const val DEFAULT_SLOW_STOCHASTICS_PERCENT_K = 14
    const val DEFAULT_SLOW_STOCHASTICS_SLOW_PERCENT_D = 3
    const val DEFAULT_SMA_CHECKED = true
    const val DEFAULT_SMA_PERIOD1_CHECKED = true
    const val DEFAULT_SMA_PERIOD1_COLOR_INDEX = 10
    const val DEFAULT_SMA_PERIOD1_PERIOD = 5
    const val DEFAULT_SMA_PERIOD2_CHECKED = true
    const val DEFAULT_SMA_PERIOD2_COLOR_INDEX = 4
    const val DEFAULT_SMA_PERIOD2_PERIOD = 25
    const val DEFAULT_SMA_PERIOD3_CHECKED = true
    const val DEFAULT_SMA_PERIOD3_COLOR_INDEX = 8
    const val DEFAULT_SMA_PERIOD3_PERIOD = 75
    const val DEFAULT_SMA_PERIOD4_CHECKED = false
    const val DEFAULT_SMA_PERIOD4_COLOR_INDEX = 2
    const val DEFAULT_SMA_PERIOD4_PERIOD = 100
    const val DEFAULT_SMA_PERIOD5_CHECKED = false
    const val DEFAULT_SMA_PERIOD5_COLOR_INDEX = 1
    const val DEFAULT_SMA_PERIOD5_PERIOD = 200
    const val DEFAULT_STOCHASTICS_CHECKED = false
    const val DEFAULT_STOCHASTICS_PERCENT_D = 3
    const val DEFAULT_STOCHASTICS_PERCENT_K = 14
}
