package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * Kinds of rows on the chart settings screen. TITLE and DIVIDER are layout rows. Every other entry
 * is one editable setting, grouped under the tab and section named in the comment above it.
 */
enum class ChartSettingsRowType {

    TITLE,
    DIVIDER,

    // 表示設定 > 注文ライン
    ORDER_LINE_NEW_SELL,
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
