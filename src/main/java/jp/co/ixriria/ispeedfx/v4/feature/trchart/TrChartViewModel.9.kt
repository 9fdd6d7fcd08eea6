package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach

/**
 * Holds the chart screen's UI state and persists each setting in it to UserPreferencesRepository
 * as that setting changes. It also sends SiteCatalyst tracking calls built from that state.
 */
class TrChartViewModel(
    private val userPreferencesRepository: UserPreferencesRepository
) : ViewModel() {
    /**
     * Every persisting collector in observeUiState reads from this flow. Reporting falls back to
     * its current value when no state is passed in.
     */
    private val _uiState = MutableStateFlow(TrChartUiState())

    init {
        // The collectors are launched in viewModelScope, so they run from construction until the
        // ViewModel is cleared and the scope is cancelled.
        observeUiState()
    }

    // Writes each setting to the user preferences whenever its value in the UI state changes.
    private fun observeUiState() {
        // A StateFlow hands each new collector its current value first. So every setter here runs
        // once at start with whatever _uiState holds then, even before any user change.
        _uiState.map { it.currencyPairCode }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCurrencyPairCode(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.period }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.bidAsk }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBidAsk(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.chartType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setChartType(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.skipOrderConfirmation }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSkipOrderConfirmation(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.onePlusTickChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOnePlusTickChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.legendChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setLegendChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rateChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRateChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ohlcChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOhlcChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLineChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLineNewSellColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineNewSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLineNewBuyColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineNewBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLineSettlementSellColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineSettlementSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLineSettlementBuyColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineSettlementBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLinePositionSellColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLinePositionSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLinePositionBuyColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLinePositionBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverageChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverageSellColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverageBuyColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.candlestickBullishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCandlestickBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.candlestickBearishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCandlestickBearishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.lineCloseColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setLineCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.barBullishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBarBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.barBearishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBarBearishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dotCloseColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDotCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dotCloseColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDotCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.averageCandlestickBullishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setAverageCandlestickBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.averageCandlestickBearishColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setAverageCandlestickBearishColor(it) }
            .launchIn(viewModelScope)
        // The ids are compared as whole values by equals. A new list holding the same ids in the
        // same order causes no write, but the same ids in a different order do.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.checkedTrendIds }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCheckedTrendIds(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.smaPeriod1 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod1(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.smaPeriod2 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod2(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.smaPeriod3 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod3(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.smaPeriod4 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod4(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.smaPeriod5 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod5(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.emaPeriod1 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod1(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.emaPeriod2 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod2(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.emaPeriod3 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod3(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.emaPeriod4 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod4(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.emaPeriod5 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod5(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.peakBottomPeriod }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPeakBottomPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBandsPeriod }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBandsSigma1Color }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma1Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBandsSigma2Color }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma2Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBandsSigma3Color }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma3Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBandsMaColor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsMaColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloudConversionLine }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudConversionLine(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloudBaseLine }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudBaseLine(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloudSpan }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudSpan(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolicAccelerationFactor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicAccelerationFactor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolicMaxValue }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicMaxValue(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolicInitialValue }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicInitialValue(it) }
            .launchIn(viewModelScope)
        // Same equality rule as checkedTrendIds: only a list that differs by equals is written.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCheckedOscillatorIds(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macdShort }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdShort(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macdLong }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdLong(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macdSignal }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdSignal(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rsiPeriod }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRsiPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.stochasticsPercentK }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setStochasticsPercentK(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.stochasticsPercentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setStochasticsPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochasticsPercentK }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsPercentK(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochasticsPercentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochasticsSlowPercentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsSlowPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dmiDi }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDmiDi(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dmiAdx }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDmiAdx(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rciShort }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciShort(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rciMiddle }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciMiddle(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rciLong }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciLong(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Sends a page view with no extra parameter. It does not read or depend on _uiState.
     */
    fun track(
        pageName: String,
        channel: String
    ) {
        SiteCatalyst.shared.track(
            pageName = pageName,
            channel = channel
        )
    }

    /**
     * Sends a page view with the currency pair, period, bid/ask, chart type and the checked trend
     * and oscillator types. If uiState is given, that state is reported instead of the stored one.
     * This lets a caller report a state that has not been put into _uiState.
     */
    fun trackTickerSymbolChartTrendOscillator(
        pageName: String,
        channel: String,
        uiState: TrChartUiState? = null,
        skipIfNotInitialized: Boolean = false
    ) {
        // With no argument, this is the value of _uiState at the moment of the call, not a later
        // one.
        val uiState1 = uiState ?: _uiState.value
        // The report is skipped only when the caller asks for it and the state is not yet
        // initialized. With the default false, an uninitialized state is still reported as is.
        if (skipIfNotInitialized && uiState1.isInitialized().not()) return

        // The trend and oscillator ids are stored as id lists, so they are turned into
        // ChartSettingsType lists before building the parameter. Both lists come from the same
        // chosen state as the other fields, so the report never mixes two states.
        val parameter = SiteCatalyst.shared.createTickerSymbolChartTrendOscillatorParameter(
            tickerSymbol = uiState1.currencyPairCode,
            period = uiState1.period,
            bidAsk = uiState1.bidAsk,
            chartType = uiState1.chartSettingsUiInfo.chartSettingsInfo.chartType,
            trendTypeList = ChartSettingsType.convertIdListToChartSettingsTypeList(
                idList = uiState1.chartSettingsUiInfo.chartSettingsInfo.checkedTrendIds
            ),
            oscillatorTypeList = ChartSettingsType.convertIdListToChartSettingsTypeList(
                idList = uiState1.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds
            )
        )
        // This uses the same page name and channel as the plain track call. The only addition is
        // the chart parameter.
        SiteCatalyst.shared.track(
            pageName = pageName,
            channel = channel,
            parameter = parameter
        )
    }
}
