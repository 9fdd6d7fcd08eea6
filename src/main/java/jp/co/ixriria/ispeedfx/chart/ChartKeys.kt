/*
 * Holds the string keys used in chart option settings. Keys that start with "@" name chart kinds
 * and technical indicators (candle, bar, SMA, Bollinger, MACD and so on). The unprefixed keys name
 * settings within those, such as terms, colors, sigma lines, parabolic parameters and oscillator
 * series. The two functions build per-element keys at run time by adding a prefix to an element
 * name, one for stroke and one for color.
 */
package jp.co.ixriria.ispeedfx.chart

/**
 * オプション設定キー
 */
object ChartKeys {
    /**
     * Values with the "@" prefix never clash with the unprefixed setting keys further down, even
     * where the words match.
     */
    val SUMMARY_LINE = "@summaryLine"
    val LIST_LINE = "@listLine"
    val ORDER_LINE = "@orderLine"

    val CANDLE = "@candle"
    val BAR = "@bar"
    val POLY = "@poly"
    val DOT = "@dot"
    // 移動平均線のテクニカル指標名
    val AVERAGE = "@average"

    // ティック用
    val BID_ASK_TICK = "@bidAskTick"
    val TICK = "@tick"

    // トレンド系
    val SMA = "@sma"
    val EMA = "@ema"
    val BOLLINGER = "@bollinger"

    val ICHIMOKU = "@ichimoku"

    // 山谷線
    val PEAK_BOTTOM = "@peakBottom"

    // 逆張り系
    val PARABOLIC = "@parabolic"
    val MACD = "@macd"
    val RSI = "@rsi"
    val STOCHASTICS = "@stochastics"
    val SLOW_STOCHASTICS = "@slowStochastics"

    // そのほか
    // +DI/-DI/ADX
    val DMI = "@dmi"

    // RCI
    val RCI = "@rci"

    val CANDLE_BULLISH_COLOR = "candleBullishColor"
    val CANDLE_BEARISH_COLOR = "candleBearishColor"
    val BAR_BULLISH_COLOR = "barBullishColor"
    val BAR_BEARISH_COLOR = "barleBearishColor"
    val POLY_CHART_COLOR = "polyChartColor"
    val DOT_CHART_COLOR = "dotChartColor"
    val AVERAGE_BULLISH_COLOR = "averageBullishColor"
    val AVERAGE_BEARISH_COLOR = "averageBearishColor"

    val TERM = "term"
    val TERM_SHORT = "termShort"
    val TERM_SHORT_COLOR = "termShortColor"
    val TERM_MIDDLE = "termMiddle"
    val TERM_MIDDLE_COLOR = "termMiddleColor"
    val TERM_LONG = "termLong"
    val TERM_LONG_COLOR = "termLongColor"
    val TERM_EXTRA_LONG = "termExtraLong"
    val TERM_EXTRA_LONG_COLOR = "termExtraLongColor"
    val TERM_EXTRA_EXTRA_LONG = "termExtraExtraLong"
    val TERM_EXTRA_EXTRA_LONG_COLOR = "termExtraExtraLongColor"

    val TERM1 = "term1"
    val TERM2 = "term2"
    val TERM3 = "term3"
    val TERM4 = "term4"
    val TERM5 = "term5"

    val MA_COLOR = "maColor"
    val SIGMA_1_COLOR = "sigma1Color"
    val SIGMA_2_COLOR = "sigma2Color"
    /**
     * The value starts with a capital letter, the same form as the ending of keys such as
     * "termShortColor".
     */
    val COLOR = "Color"

    val PARABOLIC_RISE = "Buy"
    val PARABOLIC_FALL = "Sell"
    val PARABOLIC_STEP = "parabolicStep"
    val PARABOLIC_MAX = "parabolicMax"
    val PARABOLIC_INIT = "parabolicInit"

    val DI = "di"
    val ADX = "adx"

    val CONVERSION = "conversion"
    val CRITERIA = "criteria"
    val LAGGING = "lagging"
    val SPAN = "span"
    val LAGGING_SPAN_COLOR_UPDATE = "laggingSpanColorUpdate"

    val PRECEEDING1 = "preceeding1"
    val PRECEEDING2 = "preceeding2"

    val MA = "ma"
    val SIGMA_P1 = "sigmaP1"
    val SIGMA_P2 = "sigmaP2"
    val SIGMA_P3 = "sigmaP3"
    val SIGMA_N1 = "sigmaN1"
    val SIGMA_N2 = "sigmaN2"
    val SIGMA_N3 = "sigmaN3"

    // ボリンジャーバンドのσ線
    val SIGMA_0 = "sigma0"
    val SIGMA_1 = "sigma1"
    val SIGMA_2 = "sigma2"
    val SIGMA_3 = "sigma3"

    val STROKE = "stroke"
    val VISIBLE = "visible"

    val TECHNICALS = "technicals"
    val TECHNICAL_CONFIGS = "technicalConfigs"

    val BARS = "bars"
    val TRENDS = "trends"
    val OSCILLATORS = "oscillators"

    val PARAM_MACD = "macd"
    val SIGNAL = "signal"
    val OSCI = "osci"
    val OSCI_POSITIVE = "osciPositive"
    val OSCI_NEGATIVE = "osciNegative"
    val PERCENT_K = "percentK"
    val PERCENT_D = "percentD"
    val SLOW_PERCENT_D = "slowPercentD"
    val DMI_DI = "dmiDI"
    val DMI_PLUS_DI = "dmiPlusDI"
    val DMI_MINUS_DI = "dmiMinusDI"
    val DMI_ADX = "dmiADX"



    // 指定した要素の線種キーを返す
    fun stroke(of: String): String {
        // Joins with an underscore, so stroke(MA) gives "stroke_ma".
        return STROKE + "_" + of
    }

    // 指定した要素の色キーを返す
    fun color(of: String): String {
        // Uses a literal "color_" prefix, not a constant, so color(MA) gives "color_ma", a
        // different form from camel-case keys like "maColor".
        return "color_" + of
    }

}
