/*
 * Turns each DataStore Preferences snapshot into a complete ChartSettingsInfo and hands it to a
 * wrapped downstream FlowCollector. It acts as a map step written as a collector: the upstream
 * Preferences flow calls emit, emit reads every chart key, and a missing key takes the fixed
 * default written beside it. The only state is the wrapped collector, which is never reassigned,
 * so each emit call is independent of the ones before it. The class is private to this file, so it
 * can only be created and wired into a flow collection from here.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.Preferences
import jp.co.ixriria.ispeedfx.foundation.extension.fromJsonStringList
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsData
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import jp.co.ixriria.ispeedfx.v4.data.model.LineData
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * チャート設定Flowのコレクター
 */
private class ChartSettingsInfoCollector(
    private val collector: FlowCollector<ChartSettingsInfo>
) : FlowCollector<Preferences> {
    /**
     * Called once for each Preferences value the upstream flow emits, and suspends until the
     * downstream collector has handled the result. Nothing is cached between calls, so a change to
     * any single key rebuilds every field from scratch. Any exception thrown while building the
     * settings, for example by a decoder or a lookup, propagates out of emit to the flow that is
     * collecting. In that case nothing is forwarded for that snapshot.
     */
    override suspend fun emit(value: Preferences) {
        // The snapshot is only read here, never modified, so the same values are seen for every
        // field built below.
        val preferences = value // 排出データ（UserDataStoreからの読込データ）

        val info = ChartSettingsInfo(
            chartType = ChartType.fromCodeString(preferences[PreferencesKeys.CHART_TYPE]),
            onePlusTick = ChartSettingsData.OnePlusTick(
                checked = preferences[PreferencesKeys.ONE_PLUS_TICK_CHECKED] ?: false
            ),
            legend = ChartSettingsData.Legend(
                checked = preferences[PreferencesKeys.LEGEND_CHECKED] ?: true
            ),
            rate = ChartSettingsData.Rate(
                checked = preferences[PreferencesKeys.RATE_CHECKED] ?: true
            ),
            ohlc = ChartSettingsData.Ohlc(
                checked = preferences[PreferencesKeys.OHLC_CHECKED] ?: true
            ),
            orderPositionSingleLine = ChartSettingsData.OrderPositionSingleLine(
                checked = preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_CHECKED] ?: true,
                newSellColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX] ?: 7
                ),
                newBuyColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX] ?: 0
                ),
                settlementSellColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX] ?: 7
                ),
                settlementBuyColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX] ?: 0
                ),
                positionSellColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX] ?: 7
                ),
                positionBuyColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_POSITION_BUY_COLOR_INDEX] ?: 0
                )
            ),
            positionLineAverage = ChartSettingsData.PositionLineAverage(
                checked = preferences[PreferencesKeys.POSITION_LINE_AVERAGE_CHECKED] ?: false,
                sellColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.POSITION_LINE_AVERAGE_SELL_COLOR_INDEX] ?: 7
                ),
                buyColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.POSITION_LINE_AVERAGE_BUY_COLOR_INDEX] ?: 0
                )
            ),
            candlestick = ChartSettingsData.Candlestick(
                bullishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.CANDLESTICK_BULLISH_COLOR_INDEX] ?: 2
                ),
                bearishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.CANDLESTICK_BEARISH_COLOR_INDEX] ?: 6
                )
            ),
            line = ChartSettingsData.Line(
                closeColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.LINE_CLOSE_COLOR_INDEX] ?: 11
                )
            ),
            bar = ChartSettingsData.Bar(
                bullishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BAR_BULLISH_COLOR_INDEX] ?: 2
                ),
                bearishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BAR_BEARISH_COLOR_INDEX] ?: 6
                )
            ),
            dot = ChartSettingsData.Dot(
                closeColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.DOT_CLOSE_COLOR_INDEX] ?: 2
                )
            ),
            averageCandlestick = ChartSettingsData.AverageCandlestick(
                bullishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.AVERAGE_BULLISH_COLOR_INDEX] ?: 2
                ),
                bearishColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.AVERAGE_BEARISH_COLOR_INDEX] ?: 6
                )
            ),
            // Trend Indicator
            checkedTrendIds = preferences[PreferencesKeys.CHECKED_TREND_IDS]?.let { fromJsonStringList(it) } ?: ChartSettingsType.defaultCheckedTrendIds,
            sma = ChartSettingsData.Sma(
                period1 = CheckableLineData(
                    checked = preferences[PreferencesKeys.SMA_PERIOD1_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.SMA_PERIOD1_COLOR_INDEX] ?: 10
                    ),
                    period = preferences[PreferencesKeys.SMA_PERIOD1_PERIOD] ?: 5
                ),
                period2 = CheckableLineData(
                    checked = preferences[PreferencesKeys.SMA_PERIOD2_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.SMA_PERIOD2_COLOR_INDEX] ?: 4
                    ),
                    period = preferences[PreferencesKeys.SMA_PERIOD2_PERIOD] ?: 25
                ),
                period3 = CheckableLineData(
                    checked = preferences[PreferencesKeys.SMA_PERIOD3_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.SMA_PERIOD3_COLOR_INDEX] ?: 8
                    ),
                    period = preferences[PreferencesKeys.SMA_PERIOD3_PERIOD] ?: 75
                ),
                period4 = CheckableLineData(
                    checked = preferences[PreferencesKeys.SMA_PERIOD4_CHECKED] ?: false,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.SMA_PERIOD4_COLOR_INDEX] ?: 2
                    ),
                    period = preferences[PreferencesKeys.SMA_PERIOD4_PERIOD] ?: 100
                ),
                period5 = CheckableLineData(
                    checked = preferences[PreferencesKeys.SMA_PERIOD5_CHECKED] ?: false,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.SMA_PERIOD5_COLOR_INDEX] ?: 1
                    ),
                    period = preferences[PreferencesKeys.SMA_PERIOD5_PERIOD] ?: 200
                ),
            ),
            ema = ChartSettingsData.Ema(
                period1 = CheckableLineData(
                    checked = preferences[PreferencesKeys.EMA_PERIOD1_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.EMA_PERIOD1_COLOR_INDEX] ?: 10
                    ),
                    period = preferences[PreferencesKeys.EMA_PERIOD1_PERIOD] ?: 5
                ),
                period2 = CheckableLineData(
                    checked = preferences[PreferencesKeys.EMA_PERIOD2_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.EMA_PERIOD2_COLOR_INDEX] ?: 4
                    ),
                    period = preferences[PreferencesKeys.EMA_PERIOD2_PERIOD] ?: 25
                ),
                period3 = CheckableLineData(
                    checked = preferences[PreferencesKeys.EMA_PERIOD3_CHECKED] ?: true,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.EMA_PERIOD3_COLOR_INDEX] ?: 8
                    ),
                    period = preferences[PreferencesKeys.EMA_PERIOD3_PERIOD] ?: 75
                ),
                period4 = CheckableLineData(
                    checked = preferences[PreferencesKeys.EMA_PERIOD4_CHECKED] ?: false,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.EMA_PERIOD4_COLOR_INDEX] ?: 2
                    ),
                    period = preferences[PreferencesKeys.EMA_PERIOD4_PERIOD] ?: 100
                ),
                period5 = CheckableLineData(
                    checked = preferences[PreferencesKeys.EMA_PERIOD5_CHECKED] ?: false,
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.EMA_PERIOD5_COLOR_INDEX] ?: 1
                    ),
                    period = preferences[PreferencesKeys.EMA_PERIOD5_PERIOD] ?: 200
                ),
            ),
            peakBottom = ChartSettingsData.PeakBottom(
                period = preferences[PreferencesKeys.PEAK_BOTTOM_PERIOD] ?: 10
            ),
            bollingerBands = ChartSettingsData.BollingerBands(
                period = preferences[PreferencesKeys.BOLLINGER_BANDS_PERIOD] ?: 25,
                sigma1Color = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BOLLINGER_BANDS_SIGMA1_COLOR_INDEX] ?: 4
                ),
                sigma2Color = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BOLLINGER_BANDS_SIGMA2_COLOR_INDEX] ?: 8
                ),
                sigma3Color = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BOLLINGER_BANDS_SIGMA3_COLOR_INDEX] ?: 2
                ),
                maColor = ChartColorType.getChartColorType(
                    preferences[PreferencesKeys.BOLLINGER_BANDS_MA_COLOR_INDEX] ?: 10
                )
            ),
            ichimokuCloud = ChartSettingsData.IchimokuCloud(
                conversionLine = LineData(
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX]
                            ?: 10
                    ),
                    period = preferences[PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD]
                        ?: 9
                ),
                baseLine = LineData(
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX] ?: 4
                    ),
                    period = preferences[PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_PERIOD] ?: 26
                ),
                span = LineData(
                    color = ChartColorType.getChartColorType(
                        preferences[PreferencesKeys.ICHIMOKU_CLOUD_SPAN_COLOR_INDEX] ?: 2
                    ),
                    period = preferences[PreferencesKeys.ICHIMOKU_CLOUD_SPAN_PERIOD] ?: 26
                )
            ),
            parabolic = ChartSettingsData.Parabolic(
                accelerationFactor = preferences[PreferencesKeys.PARABOLIC_ACCELERATION_FACTOR] ?: 0.02,
                maxValue = preferences[PreferencesKeys.PARABOLIC_MAX_VALUE] ?: 0.2,
                initialValue = preferences[PreferencesKeys.PARABOLIC_INITIAL_VALUE] ?: 0.02
            ),

            // Oscillator Indicator
            checkedOscillatorIds = preferences[PreferencesKeys.CHECKED_OSCILLATOR_IDS]?.let { fromJsonStringList(it) } ?: ChartSettingsType.defaultCheckedOscillatorIds,
            macd = ChartSettingsData.Macd(
                short = preferences[PreferencesKeys.MACD_SHORT] ?: 5,
                long = preferences[PreferencesKeys.MACD_LONG] ?: 20,
                signal = preferences[PreferencesKeys.MACD_SIGNAL] ?: 9
            ),
            rsi = ChartSettingsData.Rsi(
                period = preferences[PreferencesKeys.RSI_PERIOD] ?: 14
            ),
            stochastics = ChartSettingsData.Stochastics(
                percentK = preferences[PreferencesKeys.STOCHASTICS_PERCENT_K] ?: 14,
                percentD = preferences[PreferencesKeys.STOCHASTICS_PERCENT_D] ?: 3
            ),
            slowStochastics = ChartSettingsData.SlowStochastics(
                percentK = preferences[PreferencesKeys.SLOW_STOCHASTICS_PERCENT_K] ?: 14,
                percentD = preferences[PreferencesKeys.SLOW_STOCHASTICS_PERCENT_D] ?: 3,
                slowPercentD = preferences[PreferencesKeys.SLOW_STOCHASTICS_SLOW_PERCENT_D] ?: 3
            ),
            dmi = ChartSettingsData.Dmi(
                di = preferences[PreferencesKeys.DMI_DI] ?: 14,
                adx = preferences[PreferencesKeys.DMI_ADX] ?: 14
            ),
            rci = ChartSettingsData.Rci(
                short = preferences[PreferencesKeys.RCI_SHORT] ?: 5,
                middle = preferences[PreferencesKeys.RCI_MIDDLE] ?: 10,
                long = preferences[PreferencesKeys.RCI_LONG] ?: 20
            )
        )

        // Forwards exactly one ChartSettingsInfo for each incoming Preferences value, with no
        // comparison to the previous result. A snapshot in which only unrelated keys changed
        // therefore still produces an equal ChartSettingsInfo downstream. Because emit suspends on
        // this call, upstream backpressure follows whatever pace the downstream collector sets.
        collector.emit(info) // 次のFlow処理へ転送
    }
}
