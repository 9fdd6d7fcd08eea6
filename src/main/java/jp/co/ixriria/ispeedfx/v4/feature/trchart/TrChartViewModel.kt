package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import javax.inject.Inject
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TrChartViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
) : ViewModel() {
    /**
     * No replay and no buffer: an event emitted while nothing collects is dropped, and emit
     * suspends until every active collector has taken it.
     */
    private val _eventFlow = MutableSharedFlow<TrChartUiEvent>()
    val eventFlow: SharedFlow<TrChartUiEvent> = _eventFlow

    private val _colorScheme: Flow<ColorScheme> = userPreferencesRepository.getColorSchemeFlow()
    private val _uiState = MutableStateFlow(TrChartUiState())
    val uiState: StateFlow<TrChartUiState> = _uiState

    init {
        initialize()
        fetchColorScheme()
        observeBottomSheetUiState()
        observeUiState()
    }

    private fun initialize() {
        viewModelScope.launch {
            // Restore the saved settings without subscribing for each one, then subscribe once at the end
            runCatching {
                // If any read throws, the remaining steps are skipped and the error is discarded.
                // isInitialized then stays false and no Subscribe event is sent.
                setChartSettingsInfo(userPreferencesRepository.getChartSettingsInfo())
                setCurrencyPairCode(userPreferencesRepository.getCurrencyPairCode(), false)
                setPeriod(userPreferencesRepository.getPeriod(), false)
                setBidAsk(userPreferencesRepository.getBidAsk(), false)
                onSkipConfirmationCheckedChange(userPreferencesRepository.getSkipOrderConfirmation())
                setIsInitialized(true)

                subscribe()
            }
        }
    }

    fun setIsInitialized(isInitialized: Boolean) {
        _uiState.update {
            it.copy(isInitialized = isInitialized)
        }

        // The tracking call runs only when the flag is set to true, and again on each such call.
        if (isInitialized) {
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    fun subscribe() {
        // Each request launches its own coroutine so the caller never waits for collectors to take
        // the event.
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.Subscribe)
        }
    }

    fun unsubscribe() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.Unsubscribe)
        }
    }

    fun startPositionSummaryAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartPositionSummaryAPI(isInterval1s))
        }
    }

    fun stopPositionSummaryAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StopPositionSummaryAPI(isInterval1s))
        }
    }

    fun startPositionListAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartPositionListAPI(isInterval1s))
        }
    }

    fun stopPositionListAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StopPositionListAPI(isInterval1s))
        }
    }
}
