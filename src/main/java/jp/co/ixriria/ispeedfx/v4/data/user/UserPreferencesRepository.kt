/*
 * Sits between callers and UserDataStore, exposing stored user settings both as flows to observe
 * and as suspend getters and setters for one-off reads and writes. The color scheme, period and
 * bid/ask flows replace a missing (null) stored value with a fixed default. The two
 * Result-returning reads, color scheme and chart settings, unwrap with getOrThrow, so a failure
 * reaches the caller as an exception. Every setter hands its argument to the matching data store
 * method unchanged, and the class keeps no state besides the data store reference.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartType
import jp.co.ixriria.ispeedfx.v4.data.model.CheckableLineData
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.LineData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * ユーザー設定データを扱うリポジトリ
 */
class UserPreferencesRepository(
    private val dataStore: UserDataStore
) {

    /**
     * Built once, when the repository is constructed. A null emission, meaning no stored scheme,
     * becomes ColorScheme.default, so collectors get a usable scheme where getColorScheme would
     * throw on a failed read.
     */
    val colorSchemeFlow: Flow<ColorScheme> = dataStore.getColorSchemeFlow().map { it ?: ColorScheme.default }
    /**
     * Built once at construction and passed through as the data store provides it, with no default
     * substitution.
     */
    val chartSettingsInfo: Flow<ChartSettingsInfo> = dataStore.getChartSettingsInfoFlow()

    // The data store reports failures as a Result; rethrow them to the caller.
    suspend fun getColorScheme(): ColorScheme = dataStore.getColorScheme().getOrThrow()

    suspend fun setColorScheme(colorScheme: ColorScheme) {
        dataStore.setColorScheme(colorScheme)
    }

    /**
     * Unlike the two flows above, this and the following flows are custom getters, so each
     * property read calls the data store again and returns a new Flow rather than a shared one.
     */
    val currencyPairCodeFlow: Flow<Int>
        get() = dataStore.getCurrencyPairCodeFlow()

    /**
     * A null stored period is emitted as Period.DAY; for example, if the store emits null before
     * any setPeriod call, collectors receive DAY.
     */
    val periodFlow: Flow<Period>
        get() = dataStore.getPeriodFlow().map { it ?: Period.DAY }

    /**
     * Same pattern as periodFlow, with null becoming BidAsk.BID.
     */
    val bidAskFlow: Flow<BidAsk>
        get() = dataStore.getBidAskFlow().map { it ?: BidAsk.BID }

    val skipOrderConfirmationFlow: Flow<Boolean>
        get() = dataStore.getSkipOrderConfirmationFlow()

    /**
     * These suspend reads return the data store values directly. No null default is applied here,
     * so getPeriod and getBidAsk depend on the data store's non-null return types instead of the
     * fallbacks used by the flows.
     */
    suspend fun getCurrencyPairCode(): Int = dataStore.getCurrencyPairCode()

    suspend fun getPeriod(): Period = dataStore.getPeriod()

    suspend fun getBidAsk(): BidAsk = dataStore.getBidAsk()

    suspend fun getSkipOrderConfirmation(): Boolean = dataStore.getSkipOrderConfirmation()

    suspend fun setCurrencyPairCode(currencyPairCode: Int) {
        dataStore.setCurrencyPairCode(currencyPairCode)
    }

    suspend fun setPeriod(period: Period) {
        dataStore.setPeriod(period)
    }

    suspend fun setBidAsk(bidAsk: BidAsk) {
        dataStore.setBidAsk(bidAsk)
    }

    suspend fun setSkipOrderConfirmation(skipOrderConfirmation: Boolean) {
        dataStore.setSkipOrderConfirmation(skipOrderConfirmation)
    }

    /**
     * Like getColorScheme, a failed read throws instead of falling back to a default.
     */
    suspend fun getChartSettingsInfo(): ChartSettingsInfo = dataStore.getChartSettingsInfo().getOrThrow()

    /**
     * Each setter from here on updates one option through its own data store call, so changing
     * several options means several separate suspend writes with no grouping at this level.
     */
    suspend fun setChartType(chartType: ChartType) {
        dataStore.setChartType(chartType)
    }

    suspend fun setOnePlusTickChecked(checked: Boolean) {
        dataStore.setOnePlusTickChecked(checked)
    }

    suspend fun setLegendChecked(checked: Boolean) {
        dataStore.setLegendChecked(checked)
    }

    suspend fun setRateChecked(checked: Boolean) {
        dataStore.setRateChecked(checked)
    }

    suspend fun setOhlcChecked(checked: Boolean) {
        dataStore.setOhlcChecked(checked)
    }

    suspend fun setOrderPositionSingleLineChecked(checked: Boolean) {
        dataStore.setOrderPositionSingleLineChecked(checked)
    }

    /**
     * The ChartColorType is passed as given; which color slot it fills depends only on which
     * setter is called.
     */
    suspend fun setOrderPositionSingleLineNewSellColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLineNewSellColor(colorType)
    }

    suspend fun setOrderPositionSingleLineNewBuyColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLineNewBuyColor(colorType)
    }

    suspend fun setOrderPositionSingleLineSettlementSellColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLineSettlementSellColor(colorType)
    }

    suspend fun setOrderPositionSingleLineSettlementBuyColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLineSettlementBuyColor(colorType)
    }

    suspend fun setOrderPositionSingleLinePositionSellColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLinePositionSellColor(colorType)
    }

    suspend fun setOrderPositionSingleLinePositionBuyColor(colorType: ChartColorType) {
        dataStore.setOrderPositionSingleLinePositionBuyColor(colorType)
    }

    suspend fun setPositionLineAverageChecked(checked: Boolean) {
        dataStore.setPositionLineAverageChecked(checked)
    }

    suspend fun setPositionLineAverageSellColor(colorType: ChartColorType) {
        dataStore.setPositionLineAverageSellColor(colorType)
    }

    suspend fun setPositionLineAverageBuyColor(colorType: ChartColorType) {
        dataStore.setPositionLineAverageBuyColor(colorType)
    }

    suspend fun setCandlestickBullishColor(colorType: ChartColorType) {
        dataStore.setCandlestickBullishColor(colorType)
    }

    suspend fun setCandlestickBearishColor(colorType: ChartColorType) {
        dataStore.setCandlestickBearishColor(colorType)
    }

    suspend fun setLineCloseColor(colorType: ChartColorType) {
        dataStore.setLineCloseColor(colorType)
    }

    suspend fun setBarBullishColor(colorType: ChartColorType) {
        dataStore.setBarBullishColor(colorType)
    }

    suspend fun setBarBearishColor(colorType: ChartColorType) {
        dataStore.setBarBearishColor(colorType)
    }

    suspend fun setDotCloseColor(colorType: ChartColorType) {
        dataStore.setDotCloseColor(colorType)
    }

    suspend fun setAverageCandlestickBullishColor(colorType: ChartColorType) {
        dataStore.setAverageCandlestickBullishColor(colorType)
    }

    suspend fun setAverageCandlestickBearishColor(colorType: ChartColorType) {
        dataStore.setAverageCandlestickBearishColor(colorType)
    }

    /**
     * The list reference goes to the data store as given, with no copying, sorting or
     * de-duplication here.
     */
    suspend fun setCheckedTrendIds(checkedTrendIds: List<String>) {
        dataStore.setCheckedTrendIds(checkedTrendIds)
    }

    /**
     * There are five SMA slots and five EMA slots, each with its own setter, so the slot is picked
     * by the method called and not by anything inside the CheckableLineData.
     */
    suspend fun setSmaPeriod1(data: CheckableLineData) {
        dataStore.setSmaPeriod1(data)
    }

    suspend fun setSmaPeriod2(data: CheckableLineData) {
        dataStore.setSmaPeriod2(data)
    }

    suspend fun setSmaPeriod3(data: CheckableLineData) {
        dataStore.setSmaPeriod3(data)
    }

    suspend fun setSmaPeriod4(data: CheckableLineData) {
        dataStore.setSmaPeriod4(data)
    }

    suspend fun setSmaPeriod5(data: CheckableLineData) {
        dataStore.setSmaPeriod5(data)
    }

    suspend fun setEmaPeriod1(data: CheckableLineData) {
        dataStore.setEmaPeriod1(data)
    }

    suspend fun setEmaPeriod2(data: CheckableLineData) {
        dataStore.setEmaPeriod2(data)
    }

    suspend fun setEmaPeriod3(data: CheckableLineData) {
        dataStore.setEmaPeriod3(data)
    }

    suspend fun setEmaPeriod4(data: CheckableLineData) {
        dataStore.setEmaPeriod4(data)
    }

    suspend fun setEmaPeriod5(data: CheckableLineData) {
        dataStore.setEmaPeriod5(data)
    }

    /**
     * Period arguments here and in the oscillator setters below are plain Ints with no range
     * check, so values such as 0 or negatives reach the data store unchanged.
     */
    suspend fun setPeakBottomPeriod(period: Int) {
        dataStore.setPeakBottomPeriod(period)
    }

    suspend fun setBollingerBandsPeriod(period: Int) {
        dataStore.setBollingerBandsPeriod(period)
    }

    suspend fun setBollingerBandsSigma1Color(colorType: ChartColorType) {
        dataStore.setBollingerBandsSigma1Color(colorType)
    }

    suspend fun setBollingerBandsSigma2Color(colorType: ChartColorType) {
        dataStore.setBollingerBandsSigma2Color(colorType)
    }

    suspend fun setBollingerBandsSigma3Color(colorType: ChartColorType) {
        dataStore.setBollingerBandsSigma3Color(colorType)
    }

    suspend fun setBollingerBandsMaColor(colorType: ChartColorType) {
        dataStore.setBollingerBandsMaColor(colorType)
    }

    /**
     * The Ichimoku setters take LineData, not the CheckableLineData used by the moving-average
     * slots.
     */
    suspend fun setIchimokuCloudConversionLine(data: LineData) {
        dataStore.setIchimokuCloudConversionLine(data)
    }

    suspend fun setIchimokuCloudBaseLine(data: LineData) {
        dataStore.setIchimokuCloudBaseLine(data)
    }

    suspend fun setIchimokuCloudSpan(data: LineData) {
        dataStore.setIchimokuCloudSpan(data)
    }

    /**
     * The three parabolic Doubles are stored independently; nothing here relates the acceleration
     * factor, max and initial values to each other.
     */
    suspend fun setParabolicAccelerationFactor(ac: Double) {
        dataStore.setParabolicAccelerationFactor(ac)
    }

    suspend fun setParabolicMaxValue(maxValue: Double) {
        dataStore.setParabolicMaxValue(maxValue)
    }

    suspend fun setParabolicInitialValue(initialValue: Double) {
        dataStore.setParabolicInitialValue(initialValue)
    }

    /**
     * Same pass-through as setCheckedTrendIds, for oscillator ids.
     */
    suspend fun setCheckedOscillatorIds(checkedOscillatorIds: List<String>) {
        dataStore.setCheckedOscillatorIds(checkedOscillatorIds)
    }

    /**
     * MACD short and long periods are written separately, so nothing here keeps short below long;
     * the same holds for the three RCI periods at the end.
     */
    suspend fun setMacdShort(period: Int) {
        dataStore.setMacdShort(period)
    }

    suspend fun setMacdLong(period: Int) {
        dataStore.setMacdLong(period)
    }

    suspend fun setMacdSignal(period: Int) {
        dataStore.setMacdSignal(period)
    }

    suspend fun setRsiPeriod(period: Int) {
        dataStore.setRsiPeriod(period)
    }

    suspend fun setStochasticsPercentK(period: Int) {
        dataStore.setStochasticsPercentK(period)
    }

    suspend fun setStochasticsPercentD(period: Int) {
        dataStore.setStochasticsPercentD(period)
    }

    suspend fun setSlowStochasticsPercentK(period: Int) {
        dataStore.setSlowStochasticsPercentK(period)
    }

    suspend fun setSlowStochasticsPercentD(period: Int) {
        dataStore.setSlowStochasticsPercentD(period)
    }

    suspend fun setSlowStochasticsSlowPercentD(period: Int) {
        dataStore.setSlowStochasticsSlowPercentD(period)
    }

    suspend fun setDmiDi(period: Int) {
        dataStore.setDmiDi(period)
    }

    suspend fun setDmiAdx(period: Int) {
        dataStore.setDmiAdx(period)
    }

    suspend fun setRciShort(period: Int) {
        dataStore.setRciShort(period)
    }

    suspend fun setRciMiddle(period: Int) {
        dataStore.setRciMiddle(period)
    }

    suspend fun setRciLong(period: Int) {
        dataStore.setRciLong(period)
    }
}
