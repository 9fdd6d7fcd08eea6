/*
 * Persists user settings in a Preferences DataStore and exposes them as flows and as one-shot
 * suspend reads. The settings are the currency pair code, period, bid/ask side, color scheme,
 * order-confirmation skip flag, and many chart and indicator options. Every setter goes through
 * dataStore.edit. Simple values are read one key at a time through the shared getDataFlow, getData
 * and getDataOrNullFlow helpers, while chart settings are rebuilt from one Preferences snapshot by
 * toChartSettingsInfo. Values are encoded before storing (enums by name, Period and BidAsk by
 * rawValue, colors by ChartColorType.index, id lists as one comma-joined string), and each reader
 * reverses that encoding, substituting a default where a key is absent.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsData
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.LineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map

/**
 * Holds no state besides the injected DataStore, so several instances over the same DataStore see
 * the same values. Consistency comes from DataStore itself: each edit is one transaction, and
 * flows built on dataStore.data emit again after each committed edit.
 */
class UserDataStore(
    private val dataStore: DataStore<Preferences>
) {

    /**
     * The string given to each key factory is the name the value is stored under, and the Kotlin
     * property name is not. Renaming a property is harmless, but changing a string leaves earlier
     * saved values unreachable, and every reader then falls back to its default.
     */
    object PreferencesKeys {
        /**
         * Both currency-pair readers use 1 when this key is absent, so the flow and the suspend
         * read agree before the first write.
         */
        val CURRENCY_PAIR_CODE = intPreferencesKey("currency_pair_code")
        /**
         * Holds Period.rawValue and is turned back into a Period by Period.init. A number that
         * init does not recognise gives null from getPeriodFlow and Period.DAY from getPeriod.
         */
        val PERIOD_RAW_VALUE = intPreferencesKey("period_raw_value")
        /**
         * Holds BidAsk.rawValue and is decoded with BidAsk.init. An unrecognised number gives null
         * from getBidAskFlow and BidAsk.BID from getBidAsk.
         */
        val BID_ASK_RAW_VALUE = intPreferencesKey("bid_ask_raw_value")
        /**
         * This holds the ColorScheme enum name. Renaming an entry makes previously stored values
         * match no entry.
         */
        val COLOR_SCHEME = stringPreferencesKey("color_scheme")
        /**
         * The stored name is "checked_skip_order_confirmation", not the property name. Both
         * readers default to false when it is absent.
         */
        val SKIP_ORDER_CONFIRMATION = booleanPreferencesKey("checked_skip_order_confirmation")

        // Chart
        val CHART_TYPE = stringPreferencesKey("chart_type")
        /**
         * These four display toggles are each read into a one-field ChartSettingsData wrapper.
         * When a key is missing, that wrapper takes the checked value of a default
         * ChartSettingsInfo.
         */
        val ONE_PLUS_TICK_CHECKED = booleanPreferencesKey("one_plus_tick_checked")
        val LEGEND_CHECKED = booleanPreferencesKey("legend_checked")
        val RATE_CHECKED = booleanPreferencesKey("rate_checked")
        val OHLC_CHECKED = booleanPreferencesKey("ohlc_checked")

        // OrderPositions
        val ORDER_POSITION_SINGLE_LINE_CHECKED =
            booleanPreferencesKey("order_position_single_line_checked")
        /**
         * The order-position color keys store colorType.index, not a name. Changing the index
         * numbers of ChartColorType would silently remap colors that are already saved.
         */
        val ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_new_sell_color_index")
        val ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_new_buy_color_index")
        val ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_settlement_sell_color_index")
        val ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_settlement_buy_color_index")
        val ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_position_sell_color_index")
        val ORDER_POSITION_SINGLE_LINE_POSITION_BUY_COLOR_INDEX =
            intPreferencesKey("order_position_single_line_position_buy_color_index")
        /**
         * Written on its own by setPositionLineAverageChecked, independently of the two
         * average-line color keys below it.
         */
        val POSITION_LINE_AVERAGE_CHECKED = booleanPreferencesKey("position_line_average_checked")
        val POSITION_LINE_AVERAGE_SELL_COLOR_INDEX =
            intPreferencesKey("position_line_average_sell_color_index")
        val POSITION_LINE_AVERAGE_BUY_COLOR_INDEX =
            intPreferencesKey("position_line_average_buy_color_index")

        // ChartType
        val CANDLESTICK_BULLISH_COLOR_INDEX = intPreferencesKey("candlestick_bullish_color_index")
        /**
         * The candlestick, line, bar, dot and average keys each hold one color index and are read
         * back through the color helper in toChartSettingsInfo.
         */
        val CANDLESTICK_BEARISH_COLOR_INDEX = intPreferencesKey("candlestick_bearish_color_index")
        val LINE_CLOSE_COLOR_INDEX = intPreferencesKey("line_close_color_index")
        val BAR_BULLISH_COLOR_INDEX = intPreferencesKey("bar_bullish_color_index")
        val BAR_BEARISH_COLOR_INDEX = intPreferencesKey("bar_bearish_color_index")
        val DOT_CLOSE_COLOR_INDEX = intPreferencesKey("dot_close_color_index")
        val AVERAGE_BULLISH_COLOR_INDEX = intPreferencesKey("average_bullish_color_index")
        val AVERAGE_BEARISH_COLOR_INDEX = intPreferencesKey("average_bearish_color_index")

        // Trend Indicators
        val CHECKED_TREND_IDS = stringPreferencesKey("checked_trend_ids")
        /**
         * Each of the five SMA slots uses a triple of keys (checked, color index, period). One
         * setter writes the triple in a single edit, and the three-key line helper reads it back.
         */
        val SMA_PERIOD1_CHECKED = booleanPreferencesKey("sma_period1_checked")
        val SMA_PERIOD2_CHECKED = booleanPreferencesKey("sma_period2_checked")
        val SMA_PERIOD3_CHECKED = booleanPreferencesKey("sma_period3_checked")
        val SMA_PERIOD4_CHECKED = booleanPreferencesKey("sma_period4_checked")
        val SMA_PERIOD5_CHECKED = booleanPreferencesKey("sma_period5_checked")

        /**
         * Color index for SMA slot 1, stored as ChartColorType.index like every other color key.
         */
        val SMA_PERIOD1_COLOR_INDEX = intPreferencesKey("sma_period1_color_index")
        val SMA_PERIOD2_COLOR_INDEX = intPreferencesKey("sma_period2_color_index")
        val SMA_PERIOD3_COLOR_INDEX = intPreferencesKey("sma_period3_color_index")
        val SMA_PERIOD4_COLOR_INDEX = intPreferencesKey("sma_period4_color_index")
        val SMA_PERIOD5_COLOR_INDEX = intPreferencesKey("sma_period5_color_index")

        /**
         * Period for SMA slot 1; any Int passed in is stored without range checks.
         */
        val SMA_PERIOD1_PERIOD = intPreferencesKey("sma_period1_period")
        val SMA_PERIOD2_PERIOD = intPreferencesKey("sma_period2_period")
        val SMA_PERIOD3_PERIOD = intPreferencesKey("sma_period3_period")
        val SMA_PERIOD4_PERIOD = intPreferencesKey("sma_period4_period")
        val SMA_PERIOD5_PERIOD = intPreferencesKey("sma_period5_period")

        /**
         * Same three-key layout as the SMA slots, applied to the five EMA slots.
         */
        val EMA_PERIOD1_CHECKED = booleanPreferencesKey("ema_period1_checked")
        val EMA_PERIOD2_CHECKED = booleanPreferencesKey("ema_period2_checked")
        val EMA_PERIOD3_CHECKED = booleanPreferencesKey("ema_period3_checked")
        val EMA_PERIOD4_CHECKED = booleanPreferencesKey("ema_period4_checked")
        val EMA_PERIOD5_CHECKED = booleanPreferencesKey("ema_period5_checked")

        val EMA_PERIOD1_COLOR_INDEX = intPreferencesKey("ema_period1_color_index")
        val EMA_PERIOD2_COLOR_INDEX = intPreferencesKey("ema_period2_color_index")
        val EMA_PERIOD3_COLOR_INDEX = intPreferencesKey("ema_period3_color_index")
        val EMA_PERIOD4_COLOR_INDEX = intPreferencesKey("ema_period4_color_index")
        val EMA_PERIOD5_COLOR_INDEX = intPreferencesKey("ema_period5_color_index")

        val EMA_PERIOD1_PERIOD = intPreferencesKey("ema_period1_period")
        val EMA_PERIOD2_PERIOD = intPreferencesKey("ema_period2_period")
        val EMA_PERIOD3_PERIOD = intPreferencesKey("ema_period3_period")
        val EMA_PERIOD4_PERIOD = intPreferencesKey("ema_period4_period")
        val EMA_PERIOD5_PERIOD = intPreferencesKey("ema_period5_period")

        /**
         * Single Int period, read into ChartSettingsData.PeakBottom with the default period as
         * fallback.
         */
        val PEAK_BOTTOM_PERIOD = intPreferencesKey("peak_bottom_period")

        /**
         * One period shared by the band, plus four separate color indices for the three sigma
         * lines and the moving average.
         */
        val BOLLINGER_BANDS_PERIOD = intPreferencesKey("bollinger_bands_period")
        val BOLLINGER_BANDS_SIGMA1_COLOR_INDEX =
            intPreferencesKey("bollinger_bands_sigma1_color_index")
        val BOLLINGER_BANDS_SIGMA2_COLOR_INDEX =
            intPreferencesKey("bollinger_bands_sigma2_color_index")
        val BOLLINGER_BANDS_SIGMA3_COLOR_INDEX =
            intPreferencesKey("bollinger_bands_sigma3_color_index")
        val BOLLINGER_BANDS_MA_COLOR_INDEX = intPreferencesKey("bollinger_bands_ma_color_index")

        /**
         * Each Ichimoku line uses only a color index and a period, with no checked flag, so the
         * two-key line helper reads it.
         */
        val ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX =
            intPreferencesKey("ichimoku_cloud_conversion_line_color_index")
        val ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD =
            intPreferencesKey("ichimoku_cloud_conversion_line_period")
        val ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX =
            intPreferencesKey("ichimoku_cloud_base_line_color_index")
        val ICHIMOKU_CLOUD_BASE_LINE_PERIOD =
            intPreferencesKey("ichimoku_cloud_base_line_period")
        val ICHIMOKU_CLOUD_SPAN_COLOR_INDEX =
            intPreferencesKey("ichimoku_cloud_span_color_index")
        val ICHIMOKU_CLOUD_SPAN_PERIOD =
            intPreferencesKey("ichimoku_cloud_span_period")

        /**
         * The three parabolic keys are doubles, unlike the Int periods elsewhere, so a value like
         * 0.02 is stored and read back as written.
         */
        val PARABOLIC_ACCELERATION_FACTOR =
            doublePreferencesKey("parabolic_acceleration_factor")
        val PARABOLIC_MAX_VALUE =
            doublePreferencesKey("parabolic_max_value")
        val PARABOLIC_INITIAL_VALUE =
            doublePreferencesKey("parabolic_initial_value")

        // Oscillator Indicators
        val CHECKED_OSCILLATOR_IDS = stringPreferencesKey("checked_oscillator_ids")

        /**
         * The MACD short, long and signal periods are independent Int keys. Nothing here checks
         * that short is less than long.
         */
        val MACD_SHORT = intPreferencesKey("macd_short")
        val MACD_LONG = intPreferencesKey("macd_long")
        val MACD_SIGNAL = intPreferencesKey("macd_signal")

        /**
         * RSI period, read into ChartSettingsData.Rsi with the default period as fallback.
         */
        val RSI_PERIOD =
            intPreferencesKey("rsi_period")

        /**
         * The stochastics %K and %D periods are stored as separate Ints.
         */
        val STOCHASTICS_PERCENT_K =
            intPreferencesKey("stochastics_percent_k")
        val STOCHASTICS_PERCENT_D =
            intPreferencesKey("stochastics_percent_d")

        /**
         * The slow stochastics uses three Int keys, written one at a time by separate setters.
         */
        val SLOW_STOCHASTICS_PERCENT_K =
            intPreferencesKey("slow_stochastics_percent_k")
        val SLOW_STOCHASTICS_PERCENT_D =
            intPreferencesKey("slow_stochastics_percent_d")
        val SLOW_STOCHASTICS_SLOW_PERCENT_D =
            intPreferencesKey("slow_stochastics_slow_percent_d")

        /**
         * The DMI DI and ADX periods are each stored as an Int.
         */
        val DMI_DI =
            intPreferencesKey("dmi_di")
        val DMI_ADX =
            intPreferencesKey("dmi_adx")

        /**
         * The RCI short, middle and long periods are three separate keys with no ordering enforced
         * between them.
         */
        val RCI_SHORT =
            intPreferencesKey("rci_short")
        val RCI_MIDDLE =
            intPreferencesKey("rci_middle")
        val RCI_LONG =
            intPreferencesKey("rci_long")
    }

    // region Data

    suspend fun setColorScheme(colorScheme: ColorScheme) {
        // This writes only the enum name; entries are matched back by name when read.
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.COLOR_SCHEME] = colorScheme.name
        }
    }

    /**
     * The lookup is by name, so an absent key or a name that no longer matches any entry both
     * come out as null. Collectors must handle null.
     */
    fun getColorSchemeFlow(): Flow<ColorScheme?> {
        // Matching compares the stored string exactly, case included, against each entry name on
        // every emission.
        return dataStore
            .data
            .getDataOrNullFlow(PreferencesKeys.COLOR_SCHEME)
            .map { title -> ColorScheme.entries.firstOrNull { it.name == title } }
    }

    /**
     * firstOrNull takes the current snapshot and stops collecting, so this suspends only until the
     * first emission.
     */
    suspend fun getColorScheme(): Result<ColorScheme> {
        // A null from the flow, whether the key is absent or the name is unknown, falls back to
        // ColorScheme.default. Read failures come back as a failed Result instead of being thrown.
        return runCatching { getColorSchemeFlow().firstOrNull() ?: ColorScheme.default }
    }

    fun getCurrencyPairCodeFlow(): Flow<Int> {
        // Emits 1 while the key is absent, and the stored code after any setCurrencyPairCode.
        return dataStore.data.getDataFlow(PreferencesKeys.CURRENCY_PAIR_CODE, 1)
    }

    /**
     * Unlike getPeriod there is no fallback here, so an unrecognised stored number reaches
     * collectors as null.
     */
    fun getPeriodFlow(): Flow<Period?> {
        return dataStore.data.getDataFlow(PreferencesKeys.PERIOD_RAW_VALUE, DefaultSettings.DEFAULT_PERIOD_RAW_VALUE)
            .map { Period.init(it) }
    }

    /**
     * Like getPeriodFlow, this passes a null from BidAsk.init straight through to collectors.
     */
    fun getBidAskFlow(): Flow<BidAsk?> {
        return dataStore.data.getDataFlow(PreferencesKeys.BID_ASK_RAW_VALUE, DefaultSettings.DEFAULT_BID_ASK_RAW_VALUE)
            .map { BidAsk.init(it) }
    }

    fun getSkipOrderConfirmationFlow(): Flow<Boolean> {
        // Emits false until setSkipOrderConfirmation has written the key.
        return dataStore.data.getDataFlow(PreferencesKeys.SKIP_ORDER_CONFIRMATION, false)
    }

    /**
     * One-shot counterpart of getCurrencyPairCodeFlow, with the same default of 1.
     */
    suspend fun getCurrencyPairCode(): Int {
        return dataStore.data.getData(PreferencesKeys.CURRENCY_PAIR_CODE, 1)
    }

    /**
     * There are two fallbacks. An absent key reads DEFAULT_PERIOD_RAW_VALUE, and a number that
     * Period.init rejects becomes Period.DAY, so the result is never null.
     */
    suspend fun getPeriod(): Period {
        return dataStore.data.getData(PreferencesKeys.PERIOD_RAW_VALUE, DefaultSettings.DEFAULT_PERIOD_RAW_VALUE)
            .let { value ->
                Period.init(value) ?: Period.DAY
            }
    }

    /**
     * Mirrors getPeriod. An absent key uses DEFAULT_BID_ASK_RAW_VALUE, and an unrecognised raw
     * value becomes BidAsk.BID.
     */
    suspend fun getBidAsk(): BidAsk {
        return dataStore.data.getData(
            PreferencesKeys.BID_ASK_RAW_VALUE,
            DefaultSettings.DEFAULT_BID_ASK_RAW_VALUE
        ).let { value ->
            BidAsk.init(value) ?: BidAsk.BID
        }
    }

    /**
     * One-shot read of the skip flag, defaulting to false.
     */
    suspend fun getSkipOrderConfirmation(): Boolean {
        return dataStore.data.getData(PreferencesKeys.SKIP_ORDER_CONFIRMATION, false)
    }

    /**
     * Each setter is its own edit transaction. Every flow over dataStore.data, including the chart
     * settings flow, emits again once it commits.
     */
    suspend fun setCurrencyPairCode(currencyPairCode: Int) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.CURRENCY_PAIR_CODE] = currencyPairCode
        }
    }

    /**
     * Stores rawValue, so the round trip holds only while Period.init(rawValue) returns the same
     * Period.
     */
    suspend fun setPeriod(period: Period) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.PERIOD_RAW_VALUE] = period.rawValue
        }
    }

    /**
     * Stores rawValue, which getBidAsk and getBidAskFlow decode with BidAsk.init.
     */
    suspend fun setBidAsk(bidAsk: BidAsk) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.BID_ASK_RAW_VALUE] = bidAsk.rawValue
        }
    }

    /**
     * Overwrites the flag in one edit. Readers then stop using their default of false.
     */
    suspend fun setSkipOrderConfirmation(skipOrderConfirmation: Boolean) {
        dataStore.edit { preferences ->
            preferences[PreferencesKeys.SKIP_ORDER_CONFIRMATION] = skipOrderConfirmation
        }
    }

    // endregion Data

    // region Indicator

    fun getChartSettingsInfoFlow(): Flow<ChartSettingsInfo> {
        // catch sits upstream of map, so it sees only failures from reading dataStore.data. An
        // exception thrown inside toChartSettingsInfo passes to the collector untouched.
        return dataStore.data
            .catch { exception ->
                // Fall back to empty preferences when the file cannot be read
                if (exception is IOException) {
                    // After this emission the upstream has ended, so the flow delivers one
                    // all-default ChartSettingsInfo and completes, with no further updates.
                    emit(emptyPreferences())
                } else {
                    // Non-IO failures propagate to the collector. getChartSettingsInfo turns them
                    // into a failed Result.
                    throw exception
                }
            }
            .map { preferences -> preferences.toChartSettingsInfo() }
    }

    /**
     * Failures rethrown by the flow come back as a failed Result. The default ChartSettingsInfo()
     * applies only if the flow completes without emitting.
     */
    suspend fun getChartSettingsInfo(): Result<ChartSettingsInfo> {
        return runCatching { getChartSettingsInfoFlow().firstOrNull() ?: ChartSettingsInfo() }
    }

    /**
     * Stored by enum name. toChartSettingsInfo looks it up with find, so a renamed or unknown name
     * reads back as the default chart type.
     */
    suspend fun setChartType(chartType: ChartType) {
        dataStore.edit { it[PreferencesKeys.CHART_TYPE] = chartType.name }
    }

    /**
     * The checkbox setters each write only their own key and leave all other chart settings as
     * they were.
     */
    suspend fun setOnePlusTickChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.ONE_PLUS_TICK_CHECKED] = checked }
    }

    suspend fun setLegendChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.LEGEND_CHECKED] = checked }
    }

    suspend fun setRateChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.RATE_CHECKED] = checked }
    }

    suspend fun setOhlcChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.OHLC_CHECKED] = checked }
    }

    /**
     * Writes only the on/off flag for single-line order positions. The six color keys are written
     * by their own setters.
     */
    suspend fun setOrderPositionSingleLineChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_CHECKED] = checked }
    }

    /**
     * The six order-position color setters store colorType.index, which toChartSettingsInfo
     * decodes with ChartColorType.getChartColorType.
     */
    suspend fun setOrderPositionSingleLineNewSellColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setOrderPositionSingleLineNewBuyColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setOrderPositionSingleLineSettlementSellColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX] =
                colorType.index
        }
    }

    suspend fun setOrderPositionSingleLineSettlementBuyColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX] =
                colorType.index
        }
    }

    suspend fun setOrderPositionSingleLinePositionSellColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX] =
                colorType.index
        }
    }

    suspend fun setOrderPositionSingleLinePositionBuyColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_POSITION_BUY_COLOR_INDEX] =
                colorType.index
        }
    }

    /**
     * Writes the average-position line flag alone, without touching its sell and buy colors.
     */
    suspend fun setPositionLineAverageChecked(checked: Boolean) {
        dataStore.edit { it[PreferencesKeys.POSITION_LINE_AVERAGE_CHECKED] = checked }
    }

    suspend fun setPositionLineAverageSellColor(colorType: ChartColorType) {
        dataStore.edit { it[PreferencesKeys.POSITION_LINE_AVERAGE_SELL_COLOR_INDEX] = colorType.index }
    }

    suspend fun setPositionLineAverageBuyColor(colorType: ChartColorType) {
        dataStore.edit { it[PreferencesKeys.POSITION_LINE_AVERAGE_BUY_COLOR_INDEX] = colorType.index }
    }

    /**
     * The chart-type color setters each write one index key, read back with the matching default
     * from ChartSettingsInfo.
     */
    suspend fun setCandlestickBullishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.CANDLESTICK_BULLISH_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setCandlestickBearishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.CANDLESTICK_BEARISH_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setLineCloseColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.LINE_CLOSE_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setBarBullishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BAR_BULLISH_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setBarBearishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BAR_BEARISH_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setDotCloseColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.DOT_CLOSE_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setAverageCandlestickBullishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.AVERAGE_BULLISH_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setAverageCandlestickBearishColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.AVERAGE_BEARISH_COLOR_INDEX] = colorType.index
        }
    }

    /**
     * Stores the list as one string joined with SEPARATOR_ID, so ["a","b"] becomes "a,b" and reads
     * back as ["a","b"]. An empty list stores "", which reads back as an empty list rather than
     * the default. An id containing a comma comes back split into two ids.
     */
    suspend fun setCheckedTrendIds(checkedTrendIds: List<String>) {
        dataStore.edit {
            it[PreferencesKeys.CHECKED_TREND_IDS] = checkedTrendIds.joinToString(SEPARATOR_ID)
        }
    }

    /**
     * All three keys change in one edit, so a collector never sees the new checked flag paired
     * with the old color or period.
     */
    suspend fun setSmaPeriod1(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.SMA_PERIOD1_CHECKED] = data.checked
            it[PreferencesKeys.SMA_PERIOD1_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.SMA_PERIOD1_PERIOD] = data.period
        }
    }

    suspend fun setSmaPeriod2(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.SMA_PERIOD2_CHECKED] = data.checked
            it[PreferencesKeys.SMA_PERIOD2_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.SMA_PERIOD2_PERIOD] = data.period
        }
    }

    suspend fun setSmaPeriod3(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.SMA_PERIOD3_CHECKED] = data.checked
            it[PreferencesKeys.SMA_PERIOD3_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.SMA_PERIOD3_PERIOD] = data.period
        }
    }

    suspend fun setSmaPeriod4(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.SMA_PERIOD4_CHECKED] = data.checked
            it[PreferencesKeys.SMA_PERIOD4_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.SMA_PERIOD4_PERIOD] = data.period
        }
    }

    suspend fun setSmaPeriod5(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.SMA_PERIOD5_CHECKED] = data.checked
            it[PreferencesKeys.SMA_PERIOD5_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.SMA_PERIOD5_PERIOD] = data.period
        }
    }

    /**
     * Same atomic three-key write as the SMA setters, aimed at the EMA slot keys.
     */
    suspend fun setEmaPeriod1(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.EMA_PERIOD1_CHECKED] = data.checked
            it[PreferencesKeys.EMA_PERIOD1_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.EMA_PERIOD1_PERIOD] = data.period
        }
    }

    suspend fun setEmaPeriod2(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.EMA_PERIOD2_CHECKED] = data.checked
            it[PreferencesKeys.EMA_PERIOD2_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.EMA_PERIOD2_PERIOD] = data.period
        }
    }

    suspend fun setEmaPeriod3(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.EMA_PERIOD3_CHECKED] = data.checked
            it[PreferencesKeys.EMA_PERIOD3_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.EMA_PERIOD3_PERIOD] = data.period
        }
    }

    suspend fun setEmaPeriod4(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.EMA_PERIOD4_CHECKED] = data.checked
            it[PreferencesKeys.EMA_PERIOD4_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.EMA_PERIOD4_PERIOD] = data.period
        }
    }

    suspend fun setEmaPeriod5(data: CheckableLineData) {
        dataStore.edit {
            it[PreferencesKeys.EMA_PERIOD5_CHECKED] = data.checked
            it[PreferencesKeys.EMA_PERIOD5_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.EMA_PERIOD5_PERIOD] = data.period
        }
    }

    /**
     * Stores the period as given. The reader substitutes the default only when the key is absent,
     * not when it holds an odd value.
     */
    suspend fun setPeakBottomPeriod(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.PEAK_BOTTOM_PERIOD] = period
        }
    }

    /**
     * Only the shared band period; each band color has its own setter.
     */
    suspend fun setBollingerBandsPeriod(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.BOLLINGER_BANDS_PERIOD] = period
        }
    }

    suspend fun setBollingerBandsSigma1Color(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BOLLINGER_BANDS_SIGMA1_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setBollingerBandsSigma2Color(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BOLLINGER_BANDS_SIGMA2_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setBollingerBandsSigma3Color(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BOLLINGER_BANDS_SIGMA3_COLOR_INDEX] = colorType.index
        }
    }

    suspend fun setBollingerBandsMaColor(colorType: ChartColorType) {
        dataStore.edit {
            it[PreferencesKeys.BOLLINGER_BANDS_MA_COLOR_INDEX] = colorType.index
        }
    }

    /**
     * Color and period are written in one edit. LineData has no checked flag, so nothing else is
     * stored for this line.
     */
    suspend fun setIchimokuCloudConversionLine(data: LineData) {
        dataStore.edit {
            it[PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD] = data.period
        }
    }

    suspend fun setIchimokuCloudBaseLine(data: LineData) {
        dataStore.edit {
            it[PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.ICHIMOKU_CLOUD_BASE_LINE_PERIOD] = data.period
        }
    }

    suspend fun setIchimokuCloudSpan(data: LineData) {
        dataStore.edit {
            it[PreferencesKeys.ICHIMOKU_CLOUD_SPAN_COLOR_INDEX] = data.colorType.index
            it[PreferencesKeys.ICHIMOKU_CLOUD_SPAN_PERIOD] = data.period
        }
    }

    /**
     * The three parabolic setters each store a single Double on its own key.
     */
    suspend fun setParabolicAccelerationFactor(ac: Double) {
        dataStore.edit {
            it[PreferencesKeys.PARABOLIC_ACCELERATION_FACTOR] = ac
        }
    }

    suspend fun setParabolicMaxValue(maxValue: Double) {
        dataStore.edit {
            it[PreferencesKeys.PARABOLIC_MAX_VALUE] = maxValue
        }
    }

    suspend fun setParabolicInitialValue(initialValue: Double) {
        dataStore.edit {
            it[PreferencesKeys.PARABOLIC_INITIAL_VALUE] = initialValue
        }
    }

    /**
     * Same comma-joined encoding and empty-list behaviour as setCheckedTrendIds, on the oscillator
     * key.
     */
    suspend fun setCheckedOscillatorIds(checkedOscillatorIds: List<String>) {
        dataStore.edit {
            it[PreferencesKeys.CHECKED_OSCILLATOR_IDS] =
                checkedOscillatorIds.joinToString(SEPARATOR_ID)
        }
    }

    /**
     * The oscillator period setters from here on each write one Int key. Together with the
     * reader's per-key fallbacks, this lets a partly saved indicator mix stored and default
     * values.
     */
    suspend fun setMacdShort(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.MACD_SHORT] = period
        }
    }

    suspend fun setMacdLong(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.MACD_LONG] = period
        }
    }

    suspend fun setMacdSignal(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.MACD_SIGNAL] = period
        }
    }

    suspend fun setRsiPeriod(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.RSI_PERIOD] = period
        }
    }

    suspend fun setStochasticsPercentK(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.STOCHASTICS_PERCENT_K] = period
        }
    }

    suspend fun setStochasticsPercentD(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.STOCHASTICS_PERCENT_D] = period
        }
    }

    suspend fun setSlowStochasticsPercentK(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.SLOW_STOCHASTICS_PERCENT_K] = period
        }
    }

    suspend fun setSlowStochasticsPercentD(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.SLOW_STOCHASTICS_PERCENT_D] = period
        }
    }

    suspend fun setSlowStochasticsSlowPercentD(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.SLOW_STOCHASTICS_SLOW_PERCENT_D] = period
        }
    }

    suspend fun setDmiDi(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.DMI_DI] = period
        }
    }

    suspend fun setDmiAdx(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.DMI_ADX] = period
        }
    }

    suspend fun setRciShort(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.RCI_SHORT] = period
        }
    }

    suspend fun setRciMiddle(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.RCI_MIDDLE] = period
        }
    }

    /**
     * Last oscillator setter. Like the others, it leaves every key except its own unchanged.
     */
    suspend fun setRciLong(period: Int) {
        dataStore.edit {
            it[PreferencesKeys.RCI_LONG] = period
        }
    }

    // endregion Indicator

    /** Reads every chart setting; an absent key keeps the default of [ChartSettingsInfo]. */
    private fun Preferences.toChartSettingsInfo(): ChartSettingsInfo {
        // Every fallback below is read from this single default instance, so the default values
        // are defined by ChartSettingsInfo's constructor, not by this file.
        val d = ChartSettingsInfo()
        val k = PreferencesKeys
        // An absent key yields the given default. A present index is passed to
        // ChartColorType.getChartColorType.
        fun color(key: Preferences.Key<Int>, default: ChartColorType) = this[key]?.let { ChartColorType.getChartColorType(it) } ?: default
        // Splits on SEPARATOR_ID and drops empty pieces. For example, "a,,b" gives [a, b] and ""
        // gives [], while the default is used only when the key is absent.
        fun ids(key: Preferences.Key<String>, default: List<String>) = this[key]?.split(SEPARATOR_ID)?.filter { it.isNotEmpty() } ?: default
        // Each of the three parts falls back on its own. If only the period key was saved, say 25,
        // the result holds 25 with the default's checked flag and color.
        fun line(checked: Preferences.Key<Boolean>, color: Preferences.Key<Int>, period: Preferences.Key<Int>, default: CheckableLineData) =
            CheckableLineData(this[checked] ?: default.checked, color(color, default.colorType), this[period] ?: default.period)
        // Two-key overload for Ichimoku lines, building LineData from color and period with the
        // same per-part fallback.
        fun line(color: Preferences.Key<Int>, period: Preferences.Key<Int>, default: LineData) =
            LineData(color(color, default.colorType), this[period] ?: default.period)
        val opsl = d.orderPositionSingleLine
        // The nested settings are built with positional arguments, so their order must match each
        // ChartSettingsData constructor. Swapping two keys of the same type, such as two color
        // indices, would still compile but read the wrong value into a field.
        return ChartSettingsInfo(
            chartType = this[k.CHART_TYPE]?.let { name -> ChartType.entries.find { it.name == name } } ?: d.chartType,
            onePlusTick = ChartSettingsData.OnePlusTick(this[k.ONE_PLUS_TICK_CHECKED] ?: d.onePlusTick.checked),
            legend = ChartSettingsData.Legend(this[k.LEGEND_CHECKED] ?: d.legend.checked),
            rate = ChartSettingsData.Rate(this[k.RATE_CHECKED] ?: d.rate.checked),
            ohlc = ChartSettingsData.Ohlc(this[k.OHLC_CHECKED] ?: d.ohlc.checked),
            orderPositionSingleLine = ChartSettingsData.OrderPositionSingleLine(
                this[k.ORDER_POSITION_SINGLE_LINE_CHECKED] ?: opsl.checked,
                color(k.ORDER_POSITION_SINGLE_LINE_NEW_SELL_COLOR_INDEX, opsl.newSellColorType),
                color(k.ORDER_POSITION_SINGLE_LINE_NEW_BUY_COLOR_INDEX, opsl.newBuyColorType),
                color(k.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_SELL_COLOR_INDEX, opsl.settlementSellColorType),
                color(k.ORDER_POSITION_SINGLE_LINE_SETTLEMENT_BUY_COLOR_INDEX, opsl.settlementBuyColorType),
                color(k.ORDER_POSITION_SINGLE_LINE_POSITION_SELL_COLOR_INDEX, opsl.positionSellColorType),
                color(k.ORDER_POSITION_SINGLE_LINE_POSITION_BUY_COLOR_INDEX, opsl.positionBuyColorType)
            ),
            positionLineAverage = ChartSettingsData.PositionLineAverage(
                this[k.POSITION_LINE_AVERAGE_CHECKED] ?: d.positionLineAverage.checked,
                color(k.POSITION_LINE_AVERAGE_SELL_COLOR_INDEX, d.positionLineAverage.sellColorType),
                color(k.POSITION_LINE_AVERAGE_BUY_COLOR_INDEX, d.positionLineAverage.buyColorType)
            ),
            candlestick = ChartSettingsData.Candlestick(
                color(k.CANDLESTICK_BULLISH_COLOR_INDEX, d.candlestick.bullishCandlestickColorType),
                color(k.CANDLESTICK_BEARISH_COLOR_INDEX, d.candlestick.bearishCandlestickColorType)
            ),
            line = ChartSettingsData.Line(color(k.LINE_CLOSE_COLOR_INDEX, d.line.closePriceColorType)),
            bar = ChartSettingsData.Bar(
                color(k.BAR_BULLISH_COLOR_INDEX, d.bar.bullishCandlestickColorType),
                color(k.BAR_BEARISH_COLOR_INDEX, d.bar.bearishCandlestickColorType)
            ),
            dot = ChartSettingsData.Dot(color(k.DOT_CLOSE_COLOR_INDEX, d.dot.closePriceColorType)),
            averageCandlestick = ChartSettingsData.AverageCandlestick(
                color(k.AVERAGE_BULLISH_COLOR_INDEX, d.averageCandlestick.bullishCandlestickColorType),
                color(k.AVERAGE_BEARISH_COLOR_INDEX, d.averageCandlestick.bearishCandlestickColorType)
            ),
            checkedTrendIds = ids(k.CHECKED_TREND_IDS, d.checkedTrendIds),
            sma = ChartSettingsData.Sma(
                line(k.SMA_PERIOD1_CHECKED, k.SMA_PERIOD1_COLOR_INDEX, k.SMA_PERIOD1_PERIOD, d.sma.period1),
                line(k.SMA_PERIOD2_CHECKED, k.SMA_PERIOD2_COLOR_INDEX, k.SMA_PERIOD2_PERIOD, d.sma.period2),
                line(k.SMA_PERIOD3_CHECKED, k.SMA_PERIOD3_COLOR_INDEX, k.SMA_PERIOD3_PERIOD, d.sma.period3),
                line(k.SMA_PERIOD4_CHECKED, k.SMA_PERIOD4_COLOR_INDEX, k.SMA_PERIOD4_PERIOD, d.sma.period4),
                line(k.SMA_PERIOD5_CHECKED, k.SMA_PERIOD5_COLOR_INDEX, k.SMA_PERIOD5_PERIOD, d.sma.period5)
            ),
            ema = ChartSettingsData.Ema(
                line(k.EMA_PERIOD1_CHECKED, k.EMA_PERIOD1_COLOR_INDEX, k.EMA_PERIOD1_PERIOD, d.ema.period1),
                line(k.EMA_PERIOD2_CHECKED, k.EMA_PERIOD2_COLOR_INDEX, k.EMA_PERIOD2_PERIOD, d.ema.period2),
                line(k.EMA_PERIOD3_CHECKED, k.EMA_PERIOD3_COLOR_INDEX, k.EMA_PERIOD3_PERIOD, d.ema.period3),
                line(k.EMA_PERIOD4_CHECKED, k.EMA_PERIOD4_COLOR_INDEX, k.EMA_PERIOD4_PERIOD, d.ema.period4),
                line(k.EMA_PERIOD5_CHECKED, k.EMA_PERIOD5_COLOR_INDEX, k.EMA_PERIOD5_PERIOD, d.ema.period5)
            ),
            peakBottom = ChartSettingsData.PeakBottom(this[k.PEAK_BOTTOM_PERIOD] ?: d.peakBottom.period),
            bollingerBands = ChartSettingsData.BollingerBands(
                this[k.BOLLINGER_BANDS_PERIOD] ?: d.bollingerBands.period,
                color(k.BOLLINGER_BANDS_SIGMA1_COLOR_INDEX, d.bollingerBands.sigma1ColorType),
                color(k.BOLLINGER_BANDS_SIGMA2_COLOR_INDEX, d.bollingerBands.sigma2ColorType),
                color(k.BOLLINGER_BANDS_SIGMA3_COLOR_INDEX, d.bollingerBands.sigma3ColorType),
                color(k.BOLLINGER_BANDS_MA_COLOR_INDEX, d.bollingerBands.maColorType)
            ),
            ichimokuCloud = ChartSettingsData.IchimokuCloud(
                line(k.ICHIMOKU_CLOUD_CONVERSION_LINE_COLOR_INDEX, k.ICHIMOKU_CLOUD_CONVERSION_LINE_PERIOD, d.ichimokuCloud.conversionLine),
                line(k.ICHIMOKU_CLOUD_BASE_LINE_COLOR_INDEX, k.ICHIMOKU_CLOUD_BASE_LINE_PERIOD, d.ichimokuCloud.baseLine),
                line(k.ICHIMOKU_CLOUD_SPAN_COLOR_INDEX, k.ICHIMOKU_CLOUD_SPAN_PERIOD, d.ichimokuCloud.span)
            ),
            parabolic = ChartSettingsData.Parabolic(
                this[k.PARABOLIC_ACCELERATION_FACTOR] ?: d.parabolic.accelerationFactor,
                this[k.PARABOLIC_MAX_VALUE] ?: d.parabolic.maxValue,
                this[k.PARABOLIC_INITIAL_VALUE] ?: d.parabolic.initialValue
            ),
            checkedOscillatorIds = ids(k.CHECKED_OSCILLATOR_IDS, d.checkedOscillatorIds),
            macd = ChartSettingsData.Macd(this[k.MACD_SHORT] ?: d.macd.short, this[k.MACD_LONG] ?: d.macd.long, this[k.MACD_SIGNAL] ?: d.macd.signal),
            rsi = ChartSettingsData.Rsi(this[k.RSI_PERIOD] ?: d.rsi.period),
            stochastics = ChartSettingsData.Stochastics(this[k.STOCHASTICS_PERCENT_K] ?: d.stochastics.percentK, this[k.STOCHASTICS_PERCENT_D] ?: d.stochastics.percentD),
            slowStochastics = ChartSettingsData.SlowStochastics(
                this[k.SLOW_STOCHASTICS_PERCENT_K] ?: d.slowStochastics.percentK,
                this[k.SLOW_STOCHASTICS_PERCENT_D] ?: d.slowStochastics.percentD,
                this[k.SLOW_STOCHASTICS_SLOW_PERCENT_D] ?: d.slowStochastics.slowPercentD
            ),
            dmi = ChartSettingsData.Dmi(this[k.DMI_DI] ?: d.dmi.di, this[k.DMI_ADX] ?: d.dmi.adx),
            rci = ChartSettingsData.Rci(this[k.RCI_SHORT] ?: d.rci.short, this[k.RCI_MIDDLE] ?: d.rci.middle, this[k.RCI_LONG] ?: d.rci.long)
        )
    }
}

/** Joins the checked trend / oscillator ids in one stored string. */
private const val SEPARATOR_ID = ","
