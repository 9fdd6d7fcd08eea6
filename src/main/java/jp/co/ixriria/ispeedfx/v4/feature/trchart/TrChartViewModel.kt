/*
 * Drives a chart-and-trading screen: every handler changes one immutable TrChartUiState held in
 * _uiState through update and copy, and the UI reads it through uiState. Work done outside the
 * ViewModel, such as subscribing to streaming data, polling position and order-history APIs and
 * sending orders, is requested by emitting TrChartUiEvent values on eventFlow, and results come
 * back through the public set... methods. On creation the saved preferences are restored, and then
 * observeUiState writes each setting back whenever it changes. The kind of bottom sheet shown
 * decides which position API is polled, and UI input arrives through handleTrChartEvent and
 * onChartViewEvent.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExpirationCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.fxapi.toSettlementPositionList
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.order.SettlementPosition
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementLeaveOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementOCOOrder
import jp.co.ixriria.ispeedfx.order.model.SettlementStreamingOrder
import jp.co.ixriria.ispeedfx.parts.chart.ChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.util.track
import jp.co.ixriria.ispeedfx.v4.data.model.ChartColorType
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsInfo
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsRowItem
import jp.co.ixriria.ispeedfx.v4.data.model.ChartSettingsType
import jp.co.ixriria.ispeedfx.v4.data.model.ColorScheme
import jp.co.ixriria.ispeedfx.v4.data.model.CurrentRate
import jp.co.ixriria.ispeedfx.v4.data.model.OrderLinesState
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.RateButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TempOrder
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.data.model.TrailButtonType
import jp.co.ixriria.ispeedfx.v4.data.model.getAccelerationFactor
import jp.co.ixriria.ispeedfx.v4.data.model.getPeriod
import jp.co.ixriria.ispeedfx.v4.data.model.replace
import jp.co.ixriria.ispeedfx.v4.data.model.replaceSliderPosition
import jp.co.ixriria.ispeedfx.v4.data.user.UserPreferencesRepository
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsScreenState
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.settings.ChartSettingsUiInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Hilt supplies the preferences repository. It is both the source of the settings restored in
 * initialize and the place observeUiState writes to, and it also provides the color scheme as a
 * flow.
 */
@HiltViewModel
class TrChartViewModel @Inject constructor(
    private val userPreferencesRepository: UserPreferencesRepository,
) : ViewModel() {
    /**
     * A MutableSharedFlow with no replay and no buffer. An event emitted while nothing collects
     * eventFlow is dropped, so the collector has to be active before calls such as subscribe have
     * any effect. Every emit is wrapped in viewModelScope.launch so the public methods can be
     * called from non-suspending code.
     */
    private val _eventFlow = MutableSharedFlow<TrChartUiEvent>()
    val eventFlow: SharedFlow<TrChartUiEvent> = _eventFlow

    /**
     * Collected by fetchColorScheme for the whole ViewModel lifetime; uiState.colorScheme changes
     * only when this flow emits.
     */
    private val _colorScheme: Flow<ColorScheme> = userPreferencesRepository.colorSchemeFlow
    /**
     * The single source of truth for the screen. Every change goes through update with a copy, so
     * each write is an atomic compare-and-set against concurrent updates. Because the field is
     * internal, code in the same module can also write to it directly without going through the
     * handlers.
     */
    internal val _uiState = MutableStateFlow(TrChartUiState())
    /**
     * Read-only view of _uiState. A StateFlow only emits when the new state is not equal to the
     * old one, so handlers that return the same state cause no emission.
     */
    val uiState: StateFlow<TrChartUiState> = _uiState

    /**
     * initialize only launches a coroutine, so the restore can still be running while the
     * color-scheme collector and the bottom-sheet observer are set up. The bottom-sheet observer
     * therefore reacts first to whatever bottom sheet the default state holds.
     */
    init {
        initialize()
        fetchColorScheme()
        observeBottomSheetUiState()
    }

    /**
     * Restores the persisted settings in a fixed order and only then starts persisting and
     * subscribing. The whole block is inside runCatching, so an exception from any repository read
     * skips every later step and the error is discarded. In that case isInitialized stays false,
     * nothing is written back to preferences and no Subscribe event is sent.
     */
    private fun initialize() {
        viewModelScope.launch {
            // Restore the saved settings without subscribing for each one, then subscribe once at the end
            runCatching {
                // Chart settings go in first, so the tracking sent by setIsInitialized(true) below
                // reports the restored chart type and indicator lists rather than the defaults.
                setChartSettingsInfo(userPreferencesRepository.getChartSettingsInfo())
                // Passing didFetch = false here and in the next two setters stops each of them
                // from emitting Subscribe and sending tracking. setCurrencyPairCode and setPeriod
                // still turn price-axis auto adjust back on.
                setCurrencyPairCode(userPreferencesRepository.getCurrencyPairCode(), false)
                setPeriod(userPreferencesRepository.getPeriod(), false)
                setBidAsk(userPreferencesRepository.getBidAsk(), false)
                // Writes the saved skip-confirmation choice into orderUiState, where
                // observeUiState watches it afterwards.
                onSkipConfirmationCheckedChange(userPreferencesRepository.getSkipOrderConfirmation())
                // Marks the state as ready and sends one chart tracking call with the restored
                // pair, period, bid/ask side and indicators.
                setIsInitialized(true)
                // Started only after the restore. A StateFlow hands each new collector its current
                // value, so every observer first writes back the restored value; if they were
                // started earlier, they would first write the default values over the saved ones.
                observeUiState()

                // A single Subscribe once all restored values are in place, instead of one per
                // setter.
                subscribe()
            }
        }
    }

    /**
     * isInitialized gates chart-settings tracking in onChartSettingsItemCheckedChange and, when a
     * caller asks for it, in trackTickerSymbolChartTrendOscillator. Setting it to true also sends
     * a tracking call. Setting it to false sends nothing, which setChartModel relies on to report
     * only once per model change.
     */
    fun setIsInitialized(isInitialized: Boolean) {
        _uiState.update {
            it.copy(isInitialized = isInitialized)
        }

        if (isInitialized) {
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    /**
     * Asks the collector of eventFlow to subscribe to streaming data for the current state. It is
     * called after initialization and after a pair, period or bid/ask change made with didFetch
     * true. Like every emitter here, the event is lost if nothing is collecting at that moment.
     */
    fun subscribe() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.Subscribe)
        }
    }

    /**
     * Emits Unsubscribe so the collector of eventFlow can stop the stream that subscribe started;
     * no state changes here.
     */
    fun unsubscribe() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.Unsubscribe)
        }
    }

    /**
     * isInterval1s is passed through unchanged. observeBottomSheetUiState sends true, while stop
     * requests from handleTrChartEvent send false, so the collector receives which path made the
     * request.
     */
    fun startPositionSummaryAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartPositionSummaryAPI(isInterval1s))
        }
    }

    /**
     * Stop counterpart of the summary request. observeBottomSheetUiState sends it with true
     * whenever no position-related sheet is shown.
     */
    fun stopPositionSummaryAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StopPositionSummaryAPI(isInterval1s))
        }
    }

    /**
     * Requests polling of the individual position list, whose rows come back through
     * setPositionListRows. observeBottomSheetUiState starts it with true for the PositionSingle
     * and SettlementStreaming sheets.
     */
    fun startPositionListAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartPositionListAPI(isInterval1s))
        }
    }

    /**
     * Sent with true by observeBottomSheetUiState and with false by
     * TrChartEvent.StopPositionListAPI.
     */
    fun stopPositionListAPI(isInterval1s: Boolean) {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StopPositionListAPI(isInterval1s))
        }
    }

    /**
     * 注文履歴APIの開始イベントを発火する
     */
    fun startOrderHistoryAPI() {
        // Emits the object event startOrderHistoryAPI. The rows it produces are stored through
        // setOrderHistoryRows.
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.startOrderHistoryAPI)
        }
    }

    /**
     * Also reachable from handleTrChartEvent through TrChartEvent.StopOrderHistoryAPI.
     */
    fun stopOrderHistoryAPI() {
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.stopOrderHistoryAPI)
        }
    }


    /**
     * 注文API呼び出し
     * @param orderWithMessage 実行する注文とメッセージ情報
     */

    private fun startOrderAPI(orderWithMessage: TrChartOrderWithMessage) {
        // Reached from the OnOrder events of both the bottom sheet and the order panel. The order
        // is sent by the collector of eventFlow, and no state changes here; onCompletedOrderAPI is
        // the handler that closes the sheets.
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.StartOrderAPI(orderWithMessage))
        }
    }

    /**
     * 選択建玉決済発注確認画面表示処理
     * @param selectNumbers 選択された建玉番号リスト
     */
    private fun requestSettleOrderPosition(selectNumbers: List<String>, completeSiteCatalystParameter: SiteCatalystParameter?) {
        // Forwards only the chosen position numbers and the completion tracking parameter. The
        // state is left untouched until the collector reacts.
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.RequestSettleOrderPosition(selectNumbers, completeSiteCatalystParameter))
        }
    }

    /**
     * サマリ決済発注確認画面表示処理
     * @param selectPairCode 選択された通貨ペアコードリスト
     * @param selectBuySell 選択された売買区分リスト
     */
    private fun requestSettleOrderSummary(selectPairCode: List<Int>, selectBuySell: List<BuySellCode>, completeSiteCatalystParameter: SiteCatalystParameter?) {
        // The pair-code list and the side list are forwarded unchanged, together with the
        // completion tracking parameter.
        viewModelScope.launch {
            _eventFlow.emit(TrChartUiEvent.RequestSettleOrderSummary(selectPairCode, selectBuySell, completeSiteCatalystParameter))
        }
    }

    /**
     * 注文完了時の処理
     * @param orderWithMessage 完了した注文とメッセージ情報
     */
    fun onCompletedOrderAPI(
        orderWithMessage: TrChartOrderWithMessage
    ) {
        // Sends the completion tracking parameter only when the order carries one, then closes
        // both the bottom sheet and the order panel. Clearing the bottom sheet also makes
        // observeBottomSheetUiState stop both position APIs.
        orderWithMessage.completeSiteCatalystParameter?.let { SiteCatalyst.shared.track(it) }

        dismissBottomSheet()
        dismissOrderScreen()
    }

    /**
     * 表示中のボトムシートの種類に応じて建玉系APIの開始・停止を切り替える
     */
    private fun observeBottomSheetUiState() {
        // Mapping each state to its sheet class and then applying distinctUntilChanged means only
        // a change of sheet kind reaches onEach. Refreshing rows inside an open PositionSummary
        // sheet, which setPositionSummaryRows does on every poll, does not restart the API.
        // Example: going from PositionSummary to AllSettlement emits the new class, and both kinds
        // start the summary API; closing the sheet emits null and stops both APIs.
        _uiState
            .map { state -> state.bottomSheetUiState?.let { it::class } }
            .distinctUntilChanged()
            .onEach { bottomSheetKClass ->
                when (bottomSheetKClass) {
                    // setPositionSummaryRows keeps both of these sheets up to date from the
                    // summary rows.
                    TrChartBottomSheetUiState.PositionSummary::class,
                    TrChartBottomSheetUiState.AllSettlement::class -> {
                        startPositionSummaryAPI(true)
                    }

                    // setPositionListRows keeps both of these sheets up to date from the list
                    // rows.
                    TrChartBottomSheetUiState.PositionSingle::class,
                    TrChartBottomSheetUiState.SettlementStreaming::class -> {
                        startPositionListAPI(true)
                    }

                    // Stops both APIs for sheets that do not need live positions and when no sheet
                    // is shown. Any sheet kind not listed in this when leaves polling as it is.
                    TrChartBottomSheetUiState.OrderConfirmation::class,
                    TrChartBottomSheetUiState.OrderDetail::class,
                    null -> {
                        stopPositionListAPI(true)
                        stopPositionSummaryAPI(true)
                    }
                }
            }
            .launchIn(viewModelScope)
    }

    /**
     * 選択建玉決済（サマリ）の確認画面へ遷移
     */
    private fun navigateToSelectSettlementLeaveOrderConfirmation(
        currencyPairCode: Int,
        buySellCode: BuySellCode,
        executionCondition: ExecutionConditionCode,
        rateOrTrail: Double,
        confirmSiteCatalystParameter: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        // Builds a SettlementLeaveOrder that settles, in full, every listed position with the
        // given pair and side, then opens the confirmation sheet for it. Example: with positions
        // for pairs 1, 1 and 2 where only the first is a buy, pair 1 with BUY settles only that
        // first position, at its whole positionAmount.
        _uiState.update { state ->
            val filteredPositions = state.positionListRows
                .filter { it.currencyPairCode == currencyPairCode }
                .filter { it.buySellType == buySellCode }
            val updatedOrder = SettlementLeaveOrder().apply {
                this.currencyPairCode = currencyPairCode
                this.buySellValue = buySellCode
                this.executionCondition = executionCondition
                when (executionCondition) {
                    // For a trailing condition, rateOrTrail is stored as the trail width and the
                    // expiration is fixed to GTC. For any other condition it is stored as the
                    // rate, and the expiration is not set here.
                    ExecutionConditionCode.TRAIL -> {
                        this.trail = rateOrTrail
                        this.expiration = ExpirationCode.GTC
                    }

                    else -> {
                        this.rate = rateOrTrail
                    }
                }
                positions = filteredPositions.map {
                    SettlementPosition(it, it.positionAmount)
                }
                settlementType = Order.SettlementType.SELECT_SUMMARY
            }
            // This tracking call runs inside the update lambda. MutableStateFlow.update re-runs
            // its lambda when another update lands first, so in that case the call is made again.
            confirmSiteCatalystParameter?.let { SiteCatalyst.shared.track(it) }
            // The reception message is derived from the built order's own orderKind. The
            // completion tracking parameter is carried on the TrChartOrderWithMessage, which is
            // where onCompletedOrderAPI reads it from.
            val orderWithMessage = TrChartOrderWithMessage(
                order = updatedOrder,
                orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
                    afterOrderKind = updatedOrder.orderKind,
                ),
                shouldCancel = false,
                sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                completeSiteCatalystParameter = completeSiteCatalystParameter,
            )
            state.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = orderWithMessage,
                    isCorrect = false,
                    positionSummaryRow = state.positionSummaryRows.firstOrNull {
                        it.currencyPairCode == currencyPairCode && it.buySellType == buySellCode
                    },
                ),
            )
        }
    }


    //? BottomSheetの画面遷移の処理 BEGIN
    private fun navigateToSelectSettlementOCOConfirmation(
        currencyPairCode: Int,
        buySellType: BuySellCode,
        oco2ExecutionCondition: ExecutionConditionCode,
        oco1Rate: Double,
        oco2Rate: Double,
        confirmationSiteCatalystParameter: SiteCatalystParameter?,
        completionSiteCatalystParameter: SiteCatalystParameter?
    ) {
        // Applies the same position filtering as the leave-order version but builds an OCO
        // settlement. oco1Rate is always used as a rate, while oco2Rate becomes the trail width,
        // with GTC expiration, when the second leg trails. Positions are settled in full. The
        // confirmation tracking call is inside the apply block, so it is also inside the update
        // lambda and can run again if update retries.
        _uiState.update { currentValue ->
            val filteredPositions = currentValue.positionListRows.filter { it.currencyPairCode == currencyPairCode }
                .filter { it.buySellType == buySellType }
            val settlementOCOOrder = SettlementOCOOrder().apply {
                this.currencyPairCode = currencyPairCode
                this.buySellValue = buySellType
                this.oco2ExecutionCondition = oco2ExecutionCondition
                this.oco1Rate = oco1Rate
                when (oco2ExecutionCondition) {
                    ExecutionConditionCode.TRAIL -> {
                        this.oco2Trail = oco2Rate
                        this.ocoExpiration = ExpirationCode.GTC
                    }
                    else -> {
                        this.oco2Rate = oco2Rate
                    }
                }
                this.positions = filteredPositions.map { SettlementPosition(it, it.positionAmount) }
                this.settlementType = Order.SettlementType.SELECT_SUMMARY
                confirmationSiteCatalystParameter?.let { SiteCatalyst.shared.track(it) }
            }
            // Built positionally in the same order the named call in the leave-order version uses:
            // order, reception message, shouldCancel false, source screen, completion tracking
            // parameter.
            val settlementOCOOrderWithMessage =
                TrChartOrderWithMessage(
                    settlementOCOOrder,
                    OrderReceptionMessage.createOrderReceptionMessage(
                        afterOrderKind = settlementOCOOrder.orderKind
                    ),
                    false,
                    SourceScreen.FROM_ORDER_CONFIRMATION,
                    completionSiteCatalystParameter
                )
            // find behaves the same as firstOrNull here: it returns the first summary row for this
            // pair and side, or null.
            val nextSelectedPosSumRow = currentValue.positionSummaryRows.find {
                it.currencyPairCode == currencyPairCode && it.buySellType == buySellType
            }
            currentValue.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    settlementOCOOrderWithMessage,
                    false,
                    nextSelectedPosSumRow
                )
            )
        }
    }

    /**
     * Opens the single-position sheet. setPositionListRows then keeps its newRow in step with
     * fresh list rows, matching by execNumber.
     */
    private fun navigateToPositionSingleDetail(selectedRow: APIGetPositionList.Row) {
        _uiState.update { currentValue ->
            currentValue.copy(bottomSheetUiState = TrChartBottomSheetUiState.PositionSingle(selectedRow))
        }
    }

    /**
     * Opens the summary sheet. setPositionSummaryRows then refreshes its newRow, matching by pair
     * and side.
     */
    private fun navigateToPositionSummaryDetail(selectedRow: APIGetPositionSummary.Row) {
        _uiState.update { currentValue ->
            currentValue.copy(bottomSheetUiState = TrChartBottomSheetUiState.PositionSummary(selectedRow))
        }
    }

    // ? BottomSheetの画面遷移の処理 END
    fun setStreamingAPIResult(result: APIResult) {
        // Stores the streaming result as given, without filtering.
        _uiState.update { currentValue ->
            currentValue.copy(streamingAPIResult = result)
        }
    }

    fun setStreamingAPI(api: StreamingAPI) {
        _uiState.update { currentValue ->
            currentValue.copy(streamingAPI = api)
        }
    }

    /**
     * Accepts a chart result only if it contains a row for the pair currently shown. The last such
     * row supplies the latest bid and ask close prices, which are copied both into the current
     * rate and into orderUiState's own askClose and bidClose. Example: a result whose rows are all
     * for another pair returns currentState unchanged, so chartDataResult keeps its previous value
     * and showNewLimitStop keeps reading the old rows.
     */
    fun setChartDataResult(result: APIResult) {
        _uiState.update { currentState ->
            result.rows.filterIsInstance<NGAPIGetChartData.Row>()
                .findLast { it.currencyPairCode == currentState.currencyPairCode }
                ?.let {
                    currentState.copy(
                        chartDataResult = result,
                        orderUiState = currentState.orderUiState
                            .replaceCurrentRate(
                                CurrentRate(
                                    bidClose = it.bidClose,
                                    askClose = it.askClose,
                                    bidAsk = currentState.bidAsk
                                )
                            )
                            .copy(
                                askClose = it.askClose,
                                bidClose = it.bidClose
                            )
                    )
                }
                ?: currentState
        }
    }

    /**
     * Replaces the band rows as given, with no filtering by pair.
     */
    fun setMultiBandInfo(rows: List<BaseRow>) {
        _uiState.update { currentState ->
            currentState.copy(multiBandInfo = rows)
        }
    }

    /**
     * Stores the new summary rows and, when a sheet built on them is open, refreshes that sheet in
     * the same update, so the list and the sheet are always taken from the same poll.
     */
    fun setPositionSummaryRows(rows: List<APIGetPositionSummary.Row>) {
        _uiState.update { currentState ->
            var newState = currentState.copy(positionSummaryRows = rows)
            currentState.bottomSheetUiState.let { state ->
                when (state) {
                    // 一括決済画面は一覧を更新
                    is TrChartBottomSheetUiState.AllSettlement -> {
                        // The all-settlement sheet receives the whole new list. This replaces the
                        // null that navigateAllSettlement and navigateOrderConfirmation open the
                        // sheet with.
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(
                                rows = rows
                            )
                        )
                    }
                    // サマリの約定リストにいる場合、データを更新
                    is TrChartBottomSheetUiState.PositionSummary -> {
                        // Matching always uses state.row, the row the sheet was opened with, not
                        // the previous newRow. === compares references, so buySellType matches
                        // only when both rows hold the same BuySellCode instance. If the position
                        // is no longer listed, newRow becomes null.
                        val nextSelectedPosSumRow = rows.find {
                            state.row.currencyPairCode == it.currencyPairCode &&
                                state.row.buySellType === it.buySellType
                        }
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(
                                newRow = nextSelectedPosSumRow
                            )
                        )
                    }
                    else -> {}
                }
            }
            newState
        }
    }

    /**
     * Same pattern as setPositionSummaryRows, applied to the individual position list and its two
     * sheets.
     */
    fun setPositionListRows(
        rows: List<APIGetPositionList.Row>
    ) {
        _uiState.update { currentState ->
            var newState = currentState.copy(positionListRows = rows)
            currentState.bottomSheetUiState.let { state ->
                when (state) {
                    // 個別決済画面は、一覧を更新
                    is TrChartBottomSheetUiState.SettlementStreaming -> {
                        // The streaming settlement sheet gets the full list.
                        // navigateSettlementStreaming opens it with rows null until this runs for
                        // the first time.
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(rows = rows)
                        )
                    }
                    // 詳細の約定を選択した場合、新しい行をセットして表示する
                    is TrChartBottomSheetUiState.PositionSingle -> {
                        // Matches by execNumber against state.row, the row the sheet was opened
                        // with. A position that is no longer listed gives newRow null.
                        val nextSelectedPosRow = rows.find {
                            state.row.execNumber == it.execNumber
                        }
                        newState = newState.copy(
                            bottomSheetUiState = state.copy(newRow = nextSelectedPosRow)
                        )
                    }
                    else -> {}
                }
            }
            newState
        }
    }

    fun setOrderHistoryRows(rows: List<APIGetOrderHistory.Row>) {
        _uiState.update { currentValue ->
            currentValue.copy(orderHistoryRows = rows)
        }
    }

    /**
     * Only stores the flag; nothing in this class branches on it.
     */
    fun setOrderStop(stop: Boolean) {
        _uiState.update { currentValue ->
            currentValue.copy(orderStop = stop)
        }
    }

    // ? チャートUIの処理 BEGIN
    fun setChartModel(model: ChartModel) {
        // Switches to the chart described by model as a single change. The three setters are
        // called with didFetch false, so they neither subscribe nor track. Setting isInitialized
        // back to true, followed by subscribe, then sends exactly one tracking call and one
        // Subscribe for the new model.
        setIsInitialized(false)
        setCurrencyPairCode(model.currencyPairCode, false)
        setPeriod(model.period, false)
        setBidAsk(model.bidAsk, false)
        setIsInitialized(true)
        subscribe()
    }

    /**
     * didFetch defaults to true, as the pair dialog uses it. initialize and setChartModel pass
     * false to group several changes behind one subscribe.
     */
    private fun setCurrencyPairCode(currencyPairCode: Int, didFetch: Boolean = true) {
        _uiState.update { currentState ->
            currentState.copy(
                currencyPairCode = currencyPairCode,
                // 別の通貨ペアに切り替えた場合は注文UIの状態をリセットする
                orderUiState = if (
                    currentState.orderUiState.visible &&
                    currentState.orderUiState.currencyPairCode != currencyPairCode
                ) {
                    // Resets only an open order panel that belongs to a different pair;
                    // copy(false, null) sets the first two constructor fields of the order state
                    // by position. Example: with the panel open for pair 3, switching to 5 resets
                    // it, while switching to 3 again keeps it.
                    currentState.orderUiState.copy(false, null)
                } else {
                    currentState.orderUiState
                }
            )
        }
        // A new pair always turns price-axis auto adjust back on (isPriceAxisAutoAdjust true),
        // even when didFetch is false.
        setFreezeYAxis(true)
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    /**
     * Applies the new period through the state's fetch function rather than a plain copy. Like a
     * pair change, it re-enables price-axis auto adjust.
     */
    private fun setPeriod(period: Period, didFetch: Boolean = true) {
        _uiState.update { currentState ->
            currentState.fetch(
                period = period
            )
        }
        setFreezeYAxis(true)
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    /**
     * Unlike the pair and period setters, changing the bid/ask side does not touch price-axis auto
     * adjust.
     */
    private fun setBidAsk(bidAsk: BidAsk, didFetch: Boolean = true) {
        _uiState.update { currentState ->
            currentState.copy(
                bidAsk = bidAsk
            )
        }
        if (didFetch) {
            subscribe()
            trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    fun toggleBidAsk(shouldSubscribe: Boolean) {
        // Sets the side returned by switch_ on the current value. shouldSubscribe is forwarded as
        // didFetch, and the bid/ask button passes true.
        setBidAsk(_uiState.value.bidAsk.switch_(), shouldSubscribe)
    }

    /**
     * true means the price axis adjusts automatically. The pair and period setters force it to
     * true, and the chart view reports its own value through TrChartViewEvent.YAxisFreezeChanged.
     */
    fun setFreezeYAxis(isPriceAxisAutoAdjust: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isPriceAxisAutoAdjust = isPriceAxisAutoAdjust)
        }
    }

    /**
     * Flips isPriceAxisAutoAdjust; reached from the freeze button.
     */
    fun toggleFreezeYAxis() {
        setFreezeYAxis(!_uiState.value.isPriceAxisAutoAdjust)
    }

    fun setTrendLineMenu(isTrendLineMenuView: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isTrendLineMenuView = isTrendLineMenuView)
        }
    }

    /**
     * Flips the trend-line menu; OnSetTrendLineMenu sets an explicit value instead.
     */
    fun toggleTrendLineMenu() {
        setTrendLineMenu(!_uiState.value.isTrendLineMenuView)
    }

    /**
     * selectionItems also controls whether the dialog is shown: a list shows the selection dialog,
     * and null, set by dismissSelectionDialog, hides it.
     */
    private fun setSelectionItems(selectionItems: List<SelectionItem>) {
        _uiState.update { currentState ->
            currentState.copy(selectionItems = selectionItems)
        }
    }

    /**
     * Creates one item per entry in Symbols.symbols, labelled with the symbol's name and marked
     * selected when its code is the pair shown now.
     */
    private fun showCurrencyPairCodeSelectionDialog() {
        val currencyPairCode = _uiState.value.currencyPairCode
        setSelectionItems(
            Symbols.symbols.map { (code, symbol) ->
                SelectionItem.CurrencyPairCode(code == currencyPairCode, symbol.name, code)
            },
        )
    }

    /**
     * Creates one item per Period.allPeriods entry, in that order, with the current period marked
     * selected.
     */
    private fun showPeriodSelectionDialog() {
        val period = _uiState.value.period
        setSelectionItems(
            Period.allPeriods.map {
                SelectionItem.Period(it == period, it.labelString, it)
            },
        )
    }

    private fun dismissSelectionDialog() {
        _uiState.update { currentState ->
            currentState.copy(selectionItems = null)
        }
    }

    /**
     * Applies the choice with didFetch at its default of true, so every pick subscribes again and
     * sends tracking, even when the same pair or period is chosen again. The dialog is closed
     * afterwards.
     */
    fun setSelectionItem(item: SelectionItem) {
        when (item) {
            is SelectionItem.CurrencyPairCode -> setCurrencyPairCode(item.currencyPairCode)
            is SelectionItem.Period -> setPeriod(item.period)
        }
        dismissSelectionDialog()
    }

    /**
     * Hides the order panel and clears its screen state while keeping the temp order and the other
     * order fields.
     */
    private fun dismissOrderScreen() {
        _uiState.update { currentState ->
            var orderUiState = currentState.orderUiState.copy(visible = false, screenState = null)
            currentState.copy(orderUiState = orderUiState)
        }
    }

    private fun showNewLimitStop(currencyPairCode: Int, rate: Double) {
        // No new limit/stop panel is opened on the tick chart, and this early return also skips
        // the tracking call at the end.
        if (_uiState.value.period == Period.TICK) return
        _uiState.update { currentState ->
            // Latest chart row of the currently shown currency pair.
            val row = currentState.chartDataResult?.rows
                ?.mapNotNull { it as? NGAPIGetChartData.Row }
                ?.lastOrNull { it.currencyPairCode == currentState.currencyPairCode }
            // Without chart data for the shown pair, the state is returned unchanged, but the
            // tracking call after update still runs.
            if (row != null) {
                val closeRate = if (currentState.bidAsk == BidAsk.BID) row.bidClose else row.askClose
                // The temp order starts from TempOrder.createWithOrderParams for the pair. It is
                // then set to a new leave order at the tapped rate, with the default expiration
                // from App.preferences.
                val orderParam =
                    TempOrder.createWithOrderParams(currencyPairCode).copy(
                        currencyPairCode = currencyPairCode,
                        orderKind = OrderKind.NEW_LEAVE_ORDER,
                        orderLinesState = OrderLinesState().replaceNewRateValue(rate = rate),
                        newExpiration = App.preferences.defaultExpiration,
                    )
                // Opening the panel also hides chart settings, just as
                // toggleTrChartSettingsVisible closes the order panel. replaceWithReset rebuilds
                // the order state from the latest row's bid and ask close, passing the current
                // skip-confirmation choice through. The result is then made visible on the
                // NewLimitStop screen, with replaceOnNewRateChange applied last on top of the
                // reset state.
                currentState.copy(
                    chartSettingsUiInfo = currentState.chartSettingsUiInfo.copy(isVisible = false),
                    orderUiState = currentState.orderUiState
                        .replaceWithReset(
                            currencyPairCode = currencyPairCode,
                            currentRate = CurrentRate(
                                currentState.bidAsk,
                                row.bidClose,
                                row.askClose,
                            ),
                            tempOrder = orderParam,
                            skipConfirmationChecked = currentState.orderUiState.skipConfirmationChecked,
                        )
                        .copy(
                            visible = true,
                            screenState = TrChartOrderScreenState.NewLimitStop,
                        )
                        .replaceOnNewRateChange(rate = rate),
                )
            } else {
                currentState
            }
        }
        // Tracking runs after the update whatever its outcome, except on the tick chart.
        track("trchart:hline:menu", "trchart")
    }

    private fun navigateNewOrder() {
        // Applies the saved default side first, when there is one. setOrderBuySellCode acts only
        // while the order panel is visible, whereas resetOrderBuySellCode always applies. Only
        // after that does the screen switch to NewOrder.
        App.preferences.defaultBuySell?.let { setOrderBuySellCode(it) } ?: run {
            resetOrderBuySellCode()
        }
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.copy(
                    screenState = TrChartOrderScreenState.NewOrder,
                ),
            )
        }
    }

    /**
     * No visibility check here, unlike the quantity text and plus/minus handlers below.
     */
    private fun setOrderQuantity(quantityLots: Int) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceQuantityLots(
                    quantityLots = quantityLots,
                ),
            )
        }
    }

    /**
     * Typing into the quantity field is ignored while the order panel is hidden. Returning the
     * same state leaves uiState without a new emission.
     */
    private fun setOrderQuantityText(quantityText: String, shouldFormat: Boolean = true) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState.replaceQuantityLotsText(
                        quantityLotsText = quantityText,
                    ),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * orderUiState applies the minus step, and like the text setter, only while the panel is
     * visible.
     */
    private fun decreaseOrderQuantity() {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceOnQuantityLotsMinusClick(),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * orderUiState applies the plus step, and only while the panel is visible.
     */
    private fun increaseOrderQuantity() {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState.replaceOnQuantityLotsPlusClick(),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * Order unit changes are also ignored while the panel is hidden.
     */
    private fun setOrderOrderUnitKbn(orderUnitKbnCode: OrderUnitKbnCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceOrderUnitKbn(orderUnitKbnCode = orderUnitKbnCode),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * The expiration for a new order is also ignored while the panel is hidden.
     */
    private fun setOrderNewExpirationCode(expirationCode: ExpirationCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceNewExpirationCode(expirationCode = expirationCode),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * Because of this visibility check, the default side applied by navigateNewOrder is dropped if
     * the panel is still hidden at that point.
     */
    private fun setOrderBuySellCode(buySellCode: BuySellCode) {
        _uiState.update { currentState ->
            if (currentState.orderUiState.visible) {
                currentState.copy(
                    orderUiState = currentState.orderUiState
                        .replaceBuySellCode(buySellCode = buySellCode),
                )
            } else {
                currentState
            }
        }
    }

    /**
     * Not guarded by visibility, so the side is reset even while the panel is hidden.
     */
    private fun resetOrderBuySellCode() {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.resetBuySellCode(),
            )
        }
    }

    /**
     * This handler and the rate handlers that follow are not guarded by visibility and always pass
     * the change to orderUiState.
     */
    private fun onNewRateButtonClick(rateButtonType: RateButtonType) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewRateButtonTypeClick(
                    rateButtonType = rateButtonType,
                ),
            )
        }
    }

    /**
     * Also reached from the chart view through UpdateNewOrderRate, which goes through
     * handleOrderEvent.
     */
    private fun onNewRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewRateChange(rate = rate),
            )
        }
    }

    /**
     * Reached only from the chart view's ReplaceNewOco1RateValue event.
     */
    private fun onNewOco1Change(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewOco1Change(rate = rate),
            )
        }
    }

    /**
     * Reached only from the chart view's ReplaceNewOco2RateValue event.
     */
    private fun onNewOco2Change(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState.replaceOnNewOco2Change(rate = rate),
            )
        }
    }

    /**
     * Reached from the order panel and from the chart view's SettlementLimitRate event.
     */
    private fun onSettlementLimitRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState
                    .replaceOnSettlementLimitRateChange(rate = rate),
            )
        }
    }

    /**
     * Reached from the order panel and from the chart view's SettlementStopLossRate event.
     */
    private fun onSettlementStopLossRateChange(rate: Double) {
        _uiState.update { currentState ->
            currentState.copy(
                orderUiState = currentState.orderUiState
                    .replaceOnSettlementStopLossRateChange(rate = rate),
            )
        }
    }

    // Applies one replace to the order lines of the order being entered.
    private fun replaceOrderLinesState(replace: (OrderLinesState) -> OrderLinesState) {
        // Changes only tempOrder.orderLinesState through the given function and leaves the rest of
        // orderUiState as it is. onChartViewEvent uses it for the chart's direct edits to
        // execution conditions and settlement rates.
        _uiState.update { currentState ->
            val tempOrder = currentState.orderUiState.tempOrder
            currentState.copy(
                orderUiState = currentState.orderUiState.copy(
                    tempOrder = tempOrder.copy(orderLinesState = replace(tempOrder.orderLinesState)),
                ),
            )
        }
    }

    // handle chart settings
    private fun selectChartSettingsTab(index: Int) {
        // isTick is passed so the settings state knows whether the tick chart is shown when the
        // tab changes.
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.fetchOnSelectedTabChange(
                    selectedTabIndex = index,
                    isTick = it.isTick
                )
            )
        }
    }

    /**
     * Replaces the whole settings info inside chartSettingsUiInfo. initialize calls it with the
     * restored value.
     */
    private fun setChartSettingsInfo(chartSettingsInfo: ChartSettingsInfo) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    chartSettingsInfo = chartSettingsInfo
                )
            )
        }
    }

    /**
     * Tracking is sent only after initialization, and only for chart-type, trend or oscillator
     * settings, which are the values the tracking call reports. The chart view also reaches this
     * method for its OHLC and RATE toggles.
     */
    private fun onChartSettingsItemCheckedChange(checked: Boolean, chartSettingsType: ChartSettingsType) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.fetchOnCheckedChange(
                    checked = checked,
                    chartSettingsType = chartSettingsType,
                    isTick = it.isTick
                )
            )
        }
        if (_uiState.value.isInitialized) {
            if (chartSettingsType.isChartType() || chartSettingsType.isTrend() || chartSettingsType.isOscillator())
                trackTickerSymbolChartTrendOscillator("trchart:height", "trchart")
        }
    }

    private fun onChartSettingsNavigate(state: ChartSettingsScreenState, rollback: Boolean = false) {
        // With rollback, the color item saved in rollbackColorItem is restored before the
        // navigation update below runs.
        if (rollback) onRollbackChartSettingsRowItemColor()

        // When rollback is set, a move to CheckBoxSettings passes null instead of the event's
        // item. ColorPalette receives the whole target state, and Top takes no argument.
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = when (state) {
                    is ChartSettingsScreenState.ColorPalette -> it.chartSettingsUiInfo.navigateToColorPalette(
                        state
                    )

                    ChartSettingsScreenState.Top -> it.chartSettingsUiInfo.navigateToTop()
                    is ChartSettingsScreenState.CheckBoxSettings -> it.chartSettingsUiInfo.navigateToSettings(
                        if (rollback) {
                            null
                        } else {
                            state.item
                        }
                    )
                },
            )
        }
    }

    /**
     * Focus Handler
     * */
    private fun onQuantityTextFocusLost() {
        // Each focus-lost handler passes its field to the matching replaceOn...FocusLost function
        // of orderUiState in a single update. None of them checks visibility.
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnQuantityTextFocusLost()
            )
        }
    }

    private fun onNewRateTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewRateTextFocusLost()
            )
        }
    }

    private fun onSettlementLimitTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementLimitTextFocusLost()
            )
        }
    }

    private fun onSettlementStopLossTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopLossTextFocusLost()
            )
        }
    }

    private fun onTrailTextFocusLost() {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailTextFocusLost()
            )
        }
    }

    /**
     * The trail and settlement step buttons pass their button type straight to orderUiState.
     */
    private fun onTrailButtonClick(trailButtonType: TrailButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailButtonTypeClick(trailButtonType)
            )
        }
    }

    private fun onSettlementStopButtonClick(rateButtonType: RateButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopButtonTypeClick(rateButtonType)
            )
        }
    }

    private fun onSettlementLimitButtonClick(rateButtonType: RateButtonType) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementLimitButtonTypeClick(rateButtonType)
            )
        }
    }

    /** Text change handler */

    private fun onTrailTextChange(text: String) {
        // The text-change handlers store the typed text through orderUiState, one handler per
        // field. The OCO text events carry their text in a field named trailText.
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailTextChange(text)
            )
        }
    }

    private fun onNewOco1TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewOco1TextChange(text)
            )
        }
    }

    private fun onNewOco2TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewOco2TextChange(text)
            )
        }
    }

    private fun onSettlementOco1TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementOco1TextChange(text)
            )
        }
    }

    private fun onSettlementOco2TextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementOco2TextChange(text)
            )
        }
    }

    private fun onSettlementStopLossTextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSettlementStopLossTextChange(text)
            )
        }
    }

    private fun onSettlementLimitTextChange(text: String) {
        _uiState.update {
           it.copy(
               orderUiState = it.orderUiState.replaceOnSettlementLimitTextChange(text)
           )
        }
    }

    private fun onNewRateTextChange(text: String) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnNewRateTextChange(text)
            )
        }
    }

    /**
     * shouldCoerceIn is passed through unchanged. It comes both from the order panel and from the
     * chart view's SettlementTrail event.
     */
    private fun onTrailChange(trail: Double, shouldCoerceIn: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnTrailChange(
                    trail = trail,
                    shouldCoerceIn = shouldCoerceIn
                )
            )
        }
    }

    /**
     * Settlement expiration and stop-loss execution condition are set only from the order panel.
     */
    private fun onSettlementExpirationChange(expiration: ExpirationCode) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceSettlementExpirationChange(expiration)
            )
        }
    }

    private fun onSettlementStopLossExecutionConditionChange(executionCondition: ExecutionConditionCode) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceSettlementStopLossExecutionConditionChange(executionCondition)
            )
        }
    }

    /**
     * The limit and stop-loss checkboxes are set from the order panel and also from the chart view
     * events of the same names.
     */
    private fun onStopLossCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceStopLossChecked(checked)
            )
        }
    }

    private fun onLimitCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceLimitChecked(checked)
            )
        }
    }

    /**
     * Also used by initialize to restore the saved choice; observeUiState writes every later
     * change back to preferences.
     */
    private fun onSkipConfirmationCheckedChange(checked: Boolean) {
        _uiState.update {
            it.copy(
                orderUiState = it.orderUiState.replaceOnSkipConfirmationCheckedChange(checked)
            )
        }
    }

    fun toggleTrChartSettingsVisible(isVisible: Boolean) {
        _uiState.update {
            // The settings open only when asked to show them while they are hidden, and any other
            // call hides them. Example: two calls with true open and then close the panel, and
            // false always closes it. Either way the order panel is reset by position with
            // copy(false, null).
            val uiActualTrChartSettingsVisible = isVisible && !it.chartSettingsUiInfo.isVisible
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    isVisible = uiActualTrChartSettingsVisible
                ),
                // resets the first two order state fields
                orderUiState = it.orderUiState.copy(false, null)
            )
        }
    }

    /**
     * Delegates to replaceDefaultWithoutCheckedAndColor for this item.
     */
    private fun resetDefaultValue(chartSettingsItem: ChartSettingsItem) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replaceDefaultWithoutCheckedAndColor(
                    chartSettingsItem
                )
            )
        }
    }

    private fun onChartSettingsRowItemCheckedChange(
        checked: Boolean,
        item: ChartSettingsRowItem
    ) {
        // isCheckedだけ更新
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    item.replace(
                        checked = checked
                    )
                )
            )
        }
    }

    /**
     * Steps the row down by one. If the settings info has a period for this row type, the result
     * is period minus 1, clamped to the item's period range. Otherwise, if it has an acceleration
     * factor, the result is that factor minus afStepGranularity, clamped to the af range.
     * Otherwise the item is left as it is. Example: period 2 with periodMinValue 2 stays 2, and an
     * af of 0.05 with step 0.01 becomes about 0.04.
     */
    private fun onClickChartSettingsRowItemMinus(item: ChartSettingsRowItem) {
        _uiState.update {
            val newPeriodValue = it.chartSettingsUiInfo.chartSettingsInfo.getPeriod(item.chartSettingsRowType)
                ?.let { p ->
                    (p - 1).coerceIn(item.periodMinValue, item.periodMaxValue)
                }
            val newAfPosition = it.chartSettingsUiInfo.chartSettingsInfo.getAccelerationFactor(
                item.chartSettingsRowType
            )?.let { af ->
                (af - item.afStepGranularity).coerceIn(item.afMinValue, item.afMaxValue)
            }
            // The period result takes priority over the af result. Button steps pass true to
            // replaceSliderPosition.
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    newPeriodValue?.let { p -> item.replaceSliderPosition(p.toFloat(), true) }
                        ?: newAfPosition?.let { af -> item.replaceSliderPosition(af.toFloat(), true) }
                        ?: item
                )
            )
        }
    }

    /**
     * Mirrors the minus step: period plus 1, or af plus afStepGranularity, each clamped to the
     * item's range. Example: period 199 with periodMaxValue 200 becomes 200, and 200 stays 200.
     */
    private fun onClickChartSettingsRowItemPlus(item: ChartSettingsRowItem) {
        _uiState.update {
            val newPeriodValue = it.chartSettingsUiInfo.chartSettingsInfo.getPeriod(item.chartSettingsRowType)
                ?.let { p ->
                    (p + 1).coerceIn(item.periodMinValue, item.periodMaxValue)
                }
            val newAfPosition = it.chartSettingsUiInfo.chartSettingsInfo.getAccelerationFactor(
                item.chartSettingsRowType
            )?.let { af ->
                (af + item.afStepGranularity).coerceIn(item.afMinValue, item.afMaxValue)
            }
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    newPeriodValue?.let { p -> item.replaceSliderPosition(p.toFloat(), true) }
                        ?: newAfPosition?.let { af -> item.replaceSliderPosition(af.toFloat(), true) }
                        ?: item
                )
            )
        }
    }

    /**
     * Slider drags pass the raw value with false, while the plus/minus buttons pass true to
     * replaceSliderPosition.
     */
    private fun onChartSettingsRowItemValueChange(
        value: Float,
        item: ChartSettingsRowItem
    ) {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(
                    item.replaceSliderPosition(value, false)
                )
            )
        }
    }

    /**
     * ChartColorType.getChartColorType turns the tapped palette index into a color type. replace
     * is called with false here, as in the rollback path.
     */
    private fun onClickChartSettingsRowItemColor(
        colorIndex: Int,
        item: ChartSettingsRowItem
    ) {
        _uiState.update {
            val newItem = item.replace(
                colorType = ChartColorType.getChartColorType(colorIndex)
            )
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.replace(newItem, false)
            )
        }
    }

    /**
     * Clearing rollbackColorItem before leaving commits the chosen color, because a later
     * onRollbackChartSettingsRowItemColor then finds nothing to restore.
     */
    private fun onClickChartSettingsRowItemColorSettings() {
        _uiState.update {
            it.copy(
                chartSettingsUiInfo = it.chartSettingsUiInfo.copy(
                    rollbackColorItem = null
                ).navigateToSettings()
            )
        }
    }

    /**
     * Restores the saved item and clears it, so a second rollback does nothing. With nothing
     * saved, the state is returned unchanged.
     */
    fun onRollbackChartSettingsRowItemColor() {
        _uiState.update { state ->
            state.chartSettingsUiInfo.rollbackColorItem?.let { rollbackColorItem ->
                state.copy(
                    chartSettingsUiInfo = state.chartSettingsUiInfo.replace(rollbackColorItem, false)
                        .copy(rollbackColorItem = null)
                )
            } ?: state
        }
    }

    /**
     * Works on the temp order being edited. It sets the order's side together with the current
     * rate for that side, turns it into a NEW_LEAVE_ORDER and opens the confirmation sheet. It
     * also stores the updated temp order, so the panel keeps the chosen side. The confirmation
     * tracking call is inside the update lambda.
     */
    private fun navigateOrderConfirmationByNewLimitOrderStopLossOrder(
        buySellCode: BuySellCode,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update {
            val tempOrder = it.orderUiState.tempOrder.replaceBuySellCode(buySellCode, it.orderUiState.currentRate.getValue(buySellCode))
            val order = tempOrder.toOrder(OrderKind.NEW_LEAVE_ORDER)
            confirmSiteCatalystParameterOrNull?.track()
            it.copy(
                orderUiState = it.orderUiState.copy(tempOrder = tempOrder),
                bottomSheetUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = TrChartOrderWithMessage(
                        order = order,
                        orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
                            afterOrderKind = OrderKind.NEW_LEAVE_ORDER
                        ),
                        shouldCancel = false,
                        sourceScreen = SourceScreen.FROM_ORDER_CONFIRMATION,
                        completeSiteCatalystParameter = completeSiteCatalystParameter
                    ),
                    isCorrect = false,
                )
            )
        }
    }

    private fun navigateOrderConfirmation(
        orderWithMessage: TrChartOrderWithMessage,
        isCorrect: Boolean,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
    ) {
        // Chooses the sheet by order type. Select-settlement orders open the all-settlement sheet,
        // streaming settlement orders open the streaming sheet, and any other order opens the
        // plain confirmation sheet with the given isCorrect.
        when (orderWithMessage.order) {
            is SelectSettlementOrder -> {
                _uiState.update {
                    // requireNotNull throws IllegalArgumentException when the order has no
                    // positions. rows starts as null and is filled by setPositionSummaryRows once
                    // observeBottomSheetUiState has started the summary API for this sheet.
                    val allSettlementUiState = TrChartBottomSheetUiState.AllSettlement(
                        positions = requireNotNull((orderWithMessage.order as SelectSettlementOrder).positions),
                        rows = null,
                        completeSiteCatalystParameter = orderWithMessage.completeSiteCatalystParameter,
                    )
                    it.copy(
                        bottomSheetUiState = allSettlementUiState
                    )
                }
                // Tracking happens after the update here, outside the lambda.
                confirmSiteCatalystParameterOrNull?.track()
            }
            is SettlementStreamingOrder -> {
                // Only the first position is used. A null list throws NullPointerException and an
                // empty list throws NoSuchElementException.
                navigateSettlementStreaming(
                    settlementPosition = (orderWithMessage.order as SettlementStreamingOrder).positions!!.first(),
                    confirmSiteCatalystParameterOrNull = confirmSiteCatalystParameterOrNull,
                    completeSiteCatalystParameter = orderWithMessage.completeSiteCatalystParameter
                )
            }
            else -> {
                // isCorrect is passed as given only on this path; the two settlement sheets above
                // do not take it.
                val orderConfirmationUiState = TrChartBottomSheetUiState.OrderConfirmation(
                    orderWithMessage = orderWithMessage,
                    isCorrect = isCorrect
                )
                _uiState.update {
                    it.copy(
                        bottomSheetUiState = orderConfirmationUiState
                    )
                }
                confirmSiteCatalystParameterOrNull?.track()
            }
        }
    }

    /**
     * A summary row is attached only for SELECT_SUMMARY settlement details. It needs a non-null
     * pair code in the temp order and a summary row with the same pair and side; otherwise the row
     * is null.
     */
    private fun navigateOrderDetail(tempOrder: TempOrder) {
        _uiState.update {
            val row = when {
                // 決済注文時のpositionSummaryRowを設定
                tempOrder.settlementType == Order.SettlementType.SELECT_SUMMARY -> {
                    it.positionSummaryRows.find { row ->
                        val currentRate = row.currencyPairCode
                        val currencyPairCode = tempOrder.currencyPairCode
                        // The local currentRate holds the row's pair code, which is compared with
                        // the temp order's pair code together with the side.
                        currencyPairCode != null && currentRate == currencyPairCode && row.buySellType == tempOrder.buySellCode
                    }
                }
                else -> null
            }
            it.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.OrderDetail(
                    tempOrder,
                    row
                )
            )
        }
    }

    /**
     * Opens the streaming settlement sheet for one position with rows null.
     * observeBottomSheetUiState then starts the position list API, and setPositionListRows fills
     * in the rows.
     */
    private fun navigateSettlementStreaming(
        settlementPosition: SettlementPosition,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        _uiState.update {
            it.copy(
                bottomSheetUiState = TrChartBottomSheetUiState.SettlementStreaming(
                    position = settlementPosition,
                    rows = null,
                    completeSiteCatalystParameter = completeSiteCatalystParameter,
                )
            )
        }
        // The confirmation tracking call is sent after the sheet is set.
        confirmSiteCatalystParameterOrNull?.track()
    }

    /**
     * 指定した通貨ペアと売買区分に一致する建玉があれば一括決済のボトムシートを表示する。
     */
    private fun navigateAllSettlement(
        currencyPairList: List<Int>,
        buySellList: List<BuySellCode>,
        confirmSiteCatalystParameterOrNull: SiteCatalystParameter?,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        // Keeps the summary rows whose pair is in currencyPairList and whose side is in
        // buySellList, turns them into settlement positions and opens the all-settlement sheet
        // with them. Example: pairs [1] and sides [SELL] pick only the sell rows for pair 1. If
        // none match, no tracking is sent and the current sheet is kept as it is.
        _uiState.update {
            val bottomSheetUiState = it.bottomSheetUiState
            val rows = it.positionSummaryRows
            val buySellRows = rows.filter { row ->
                currencyPairList.any { code -> code == row.currencyPairCode }
            }.filter { row ->
                buySellList.any { code -> code == row.buySellType }
            }
            val settlementStreamingPositions = buySellRows.toSettlementPositionList()
            val allSettlementUiState = if (settlementStreamingPositions.isNotEmpty()) {
                confirmSiteCatalystParameterOrNull?.track()
                TrChartBottomSheetUiState.AllSettlement(
                    positions = settlementStreamingPositions,
                    rows = null,
                    completeSiteCatalystParameter = completeSiteCatalystParameter,
                )
            } else {
                bottomSheetUiState
            }
            it.copy(bottomSheetUiState = allSettlementUiState)
        }
    }


    /**
     * Clearing the sheet is what makes observeBottomSheetUiState stop the position APIs.
     */
    private fun dismissBottomSheet() {
        _uiState.update { it.copy(bottomSheetUiState = null) }
    }

    /**
     * Entry point for the screen's own controls. The stop events handled here pass false as
     * isInterval1s, unlike the true sent by the bottom-sheet observer.
     */
    fun handleTrChartEvent(event: TrChartEvent) {
        when (event) {
            is TrChartEvent.OnClickCurrencyPairCode -> showCurrencyPairCodeSelectionDialog()
            is TrChartEvent.OnClickPeriod -> showPeriodSelectionDialog()
            is TrChartEvent.OnClickBidAsk -> toggleBidAsk(true)
            is TrChartEvent.OnClickSelectionItem -> setSelectionItem(event.item)
            is TrChartEvent.OnDismissSelectionDialog -> dismissSelectionDialog()
            is TrChartEvent.OnClickFreezeYAxis -> toggleFreezeYAxis()
            is TrChartEvent.OnClickTrendLineMenu -> toggleTrendLineMenu()
            is TrChartEvent.OnSetTrendLineMenu -> setTrendLineMenu(event.visible)
            is TrChartEvent.OnClickChartSettings -> toggleTrChartSettingsVisible(event.visible)
            is TrChartEvent.OnChartSettingsEvent -> handleChartSettingsEvent(event.event)
            is TrChartEvent.OnBottomSheetEvent -> handleBottomSheetEvent(event.event)
            is TrChartEvent.OnOrderEvent -> handleOrderEvent(event.event)
            is TrChartEvent.StopPositionListAPI -> stopPositionListAPI(false)
            is TrChartEvent.StopPositionSummaryAPI -> stopPositionSummaryAPI(false)
            is TrChartEvent.StopOrderHistoryAPI -> stopOrderHistoryAPI()
        }
    }

    /**
     * Routes settings events. OnNavigate and OnNavigateWithRollback differ only in the rollback
     * flag.
     */
    private fun handleChartSettingsEvent(event: ChartSettingsEvent) {
        when (event) {
            is ChartSettingsEvent.OnNavigate -> onChartSettingsNavigate(event.state, rollback = false)
            is ChartSettingsEvent.OnNavigateWithRollback -> onChartSettingsNavigate(event.state, rollback = true)
            is ChartSettingsEvent.OnClickTab -> selectChartSettingsTab(event.index)
            is ChartSettingsEvent.OnChartSettingsItemCheckedChange -> onChartSettingsItemCheckedChange(
                event.checked,
                event.item.getChartSettingsType()
            )
            is ChartSettingsEvent.OnClickInitialize -> resetDefaultValue(event.item)
            is ChartSettingsEvent.OnClickLineItemMinus -> onClickChartSettingsRowItemMinus(event.item)
            is ChartSettingsEvent.OnClickLineItemPlus -> onClickChartSettingsRowItemPlus(event.item)
            is ChartSettingsEvent.OnRowItemCheckedChange -> onChartSettingsRowItemCheckedChange(
                event.checked,
                event.item
            )
            is ChartSettingsEvent.OnRowItemValueChange -> onChartSettingsRowItemValueChange(event.value, event.item)
            is ChartSettingsEvent.OnClickRowItemColor -> onClickChartSettingsRowItemColor(event.colorIndex, event.item)
            is ChartSettingsEvent.OnClickRowItemColorSettings -> onClickChartSettingsRowItemColorSettings()
        }
    }

    /**
     * Handles bottom-sheet actions: closing, sending the order, requesting settlement of positions
     * or summaries, confirming, and tracking.
     */
    private fun handleBottomSheetEvent(event: TrChartBottomSheetEvent) {
        when (event) {
            is TrChartBottomSheetEvent.OnDismiss -> dismissBottomSheet()
            is TrChartBottomSheetEvent.OnOrder -> startOrderAPI(event.orderWithMessage)
            is TrChartBottomSheetEvent.OnSettleOrderPosition -> requestSettleOrderPosition(
                event.selectNumbers,
                event.completeSiteCatalystParameter
            )
            is TrChartBottomSheetEvent.OnSettleOrderSummary -> requestSettleOrderSummary(
                event.selectPairCode,
                event.selectBuySell,
                event.completeSiteCatalystParameter
            )
            is TrChartBottomSheetEvent.OnOrderConfirmationClick -> navigateOrderConfirmation(
                event.orderWithMessage,
                event.isCorrect,
                event.confirmSiteCatalystParameter,
            )
            is TrChartBottomSheetEvent.Track -> track(event.pageName, event.channel)
            is TrChartBottomSheetEvent.TrackTickerSymbolChartTrendOscillator ->
                trackTickerSymbolChartTrendOscillator(event.pageName, event.channel)
        }
    }

    /**
     * Handles order-panel events. Buy and sell taps go through the same confirmation builder with
     * a fixed side, and OnHorizontalLineClick is accepted but does nothing.
     */
    private fun handleOrderEvent(event: TrChartOrderEvent) {
        when (event) {
            is TrChartOrderEvent.OnNavigateConfirmation ->
                navigateOrderConfirmation(event.orderWithMessage, event.isCorrect, event.confirmSiteCatalystParameter)
            is TrChartOrderEvent.OnDismiss -> dismissOrderScreen()
            is TrChartOrderEvent.OnHorizontalLineClick,
            -> Unit
            is TrChartOrderEvent.OnBuyClick -> navigateOrderConfirmationByNewLimitOrderStopLossOrder(
                BuySellCode.BUY,
                event.confirmSiteCatalystParameter,
                event.completeSiteCatalystParameter,
            )
            is TrChartOrderEvent.OnNewExpirationCodeClick -> setOrderNewExpirationCode(event.expirationCode)
            is TrChartOrderEvent.OnQuantityMinusClick -> decreaseOrderQuantity()
            is TrChartOrderEvent.OnNewClick -> navigateNewOrder()
            is TrChartOrderEvent.OnOrderUnitKbnClick -> setOrderOrderUnitKbn(event.orderUnitKbnCode)
            is TrChartOrderEvent.OnQuantityPlusClick -> increaseOrderQuantity()
            is TrChartOrderEvent.OnQuantityChange -> setOrderQuantity(event.quantity)
            is TrChartOrderEvent.OnQuantityTextChange -> setOrderQuantityText(event.quantityText)
            is TrChartOrderEvent.OnQuantityTextFocusLost -> onQuantityTextFocusLost()
            is TrChartOrderEvent.OnSellClick -> navigateOrderConfirmationByNewLimitOrderStopLossOrder(
                BuySellCode.SELL,
                event.confirmSiteCatalystParameter,
                event.completeSiteCatalystParameter,
            )
            is TrChartOrderEvent.OnBuySellClick -> setOrderBuySellCode(event.buySellCode)
            is TrChartOrderEvent.OnNewRateButtonClick -> onNewRateButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnNewRateChange -> onNewRateChange(event.rate)
            is TrChartOrderEvent.OnNewRateTextChange -> onNewRateTextChange(event.rateText)
            is TrChartOrderEvent.OnNewRateTextFocusLost -> onNewRateTextFocusLost()
            is TrChartOrderEvent.OnSettlementLimitButtonClick -> onSettlementLimitButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnSettlementLimitRateChange -> onSettlementLimitRateChange(event.rate)
            is TrChartOrderEvent.OnSettlementLimitTextChange -> onSettlementLimitTextChange(event.rateText)
            is TrChartOrderEvent.OnSettlementLimitTextFocusLost -> onSettlementLimitTextFocusLost()
            is TrChartOrderEvent.OnSettlementStopButtonClick -> onSettlementStopButtonClick(event.rateButtonType)
            is TrChartOrderEvent.OnSettlementStopRateChange -> onSettlementStopLossRateChange(event.rate)
            is TrChartOrderEvent.OnSettlementStopTextChange -> onSettlementStopLossTextChange(event.rateText)
            is TrChartOrderEvent.OnSettlementStopTextFocusLost -> onSettlementStopLossTextFocusLost()
            is TrChartOrderEvent.OnTrailButtonClick -> onTrailButtonClick(event.trailButtonType)
            is TrChartOrderEvent.OnTrailChange -> onTrailChange(event.trail, event.shouldCoerceIn)
            is TrChartOrderEvent.OnTrailTextChange -> onTrailTextChange(event.trailText)
            is TrChartOrderEvent.OnTrailTextFocusLost -> onTrailTextFocusLost()
            is TrChartOrderEvent.OnNewOco1TextChange -> onNewOco1TextChange(event.trailText)
            is TrChartOrderEvent.OnNewOco2TextChange -> onNewOco2TextChange(event.trailText)
            is TrChartOrderEvent.OnSettlementOco1TextChange -> onSettlementOco1TextChange(event.trailText)
            is TrChartOrderEvent.OnSettlementOco2TextChange -> onSettlementOco2TextChange(event.trailText)
            is TrChartOrderEvent.OnLimitCheckedChange -> onLimitCheckedChange(event.checked)
            is TrChartOrderEvent.OnStopLossCheckedChange -> onStopLossCheckedChange(event.checked)
            is TrChartOrderEvent.OnSettlementStopLossExecutionConditionChange -> onSettlementStopLossExecutionConditionChange(event.executionCondition)
            is TrChartOrderEvent.OnSettlementExpirationChange -> onSettlementExpirationChange(event.expiration)
            is TrChartOrderEvent.OnSkipConfirmationCheckedChange -> onSkipConfirmationCheckedChange(event.checked)
            is TrChartOrderEvent.OnOrder -> startOrderAPI(event.orderWithMessage)
            is TrChartOrderEvent.Track -> track(event.pageName, event.channel)
            is TrChartOrderEvent.TrackTickerSymbolChartTrendOscillator ->
                trackTickerSymbolChartTrendOscillator(event.pageName, event.channel)
        }
    }

    /**
     * Writes the opposite scheme to preferences without touching uiState. The change reaches
     * uiState only when colorSchemeFlow emits it and fetchColorScheme copies it in. A failed write
     * is swallowed by runCatching, and the scheme stays as it was.
     */
    fun toggleColorScheme() {
        viewModelScope.launch {
            runCatching {
                userPreferencesRepository.setColorScheme(
                    when (uiState.value.colorScheme) {
                        ColorScheme.LIGHT_SCHEME -> ColorScheme.DARK_SCHEME
                        ColorScheme.DARK_SCHEME -> ColorScheme.LIGHT_SCHEME
                    },
                )
            }
        }
    }

    private fun fetchColorScheme() {
        viewModelScope.launch {
            // collectLatest runs for the ViewModel lifetime, and each emitted scheme is copied
            // into the state.
            _colorScheme.collectLatest { colorScheme ->
                _uiState.update { it.copy(colorScheme = colorScheme) }
            }
        }
    }

    /**
     * Handles events from the chart drawing itself. Several of them re-enter handleOrderEvent with
     * the matching order event, so chart edits and panel edits share one path. The rest map to the
     * navigation helpers and to replaceOrderLinesState.
     */
    fun onChartViewEvent(event: TrChartViewEvent) {
        // NewOrderScreenRequest always uses the pair currently shown.
        // SettlementStreamingOrderConfirmScreenRequest takes the first position and throws if the
        // list is null or empty. AllSettlementOrderConfirmScreenRequest wraps its single pair and
        // side in one-element lists.
        when (event) {
            is TrChartViewEvent.YAxisFreezeChanged -> {
                // Stores the chart's own auto-adjust value directly instead of toggling it.
                _uiState.update {
                    it.copy(
                        isPriceAxisAutoAdjust = event.isPriceAxisAutoAdjust,
                    )
                }
            }
            is TrChartViewEvent.FourPriceChanged -> onChartSettingsItemCheckedChange(
                checked = event.isShowFourPrice,
                chartSettingsType = ChartSettingsType.OHLC
            )
            is TrChartViewEvent.BidAskRateChanged -> onChartSettingsItemCheckedChange(
                checked = event.isShowBidAskRate,
                chartSettingsType = ChartSettingsType.RATE
            )
            is TrChartViewEvent.NewOrderScreenRequest -> showNewLimitStop(_uiState.value.currencyPairCode, event.rate)
            is TrChartViewEvent.UpdateNewOrderRate -> handleOrderEvent(TrChartOrderEvent.OnNewRateChange(event.rate))
            is TrChartViewEvent.PositionSummaryDetailScreenRequest -> navigateToPositionSummaryDetail(event.summaryRow)
            is TrChartViewEvent.PositionDetailScreenRequest -> navigateToPositionSingleDetail(event.positionRow)
            is TrChartViewEvent.OrderDetailScreenRequest -> navigateOrderDetail(event.tempOrder)
            is TrChartViewEvent.OrderConfirmScreenRequest -> navigateOrderConfirmation(
                orderWithMessage = event.orderWithMessage,
                isCorrect = event.isCorrect,
                confirmSiteCatalystParameterOrNull = event.confirmSiteCatalystParameter
            )
            is TrChartViewEvent.SettlementStreamingOrderConfirmScreenRequest -> navigateSettlementStreaming(
                settlementPosition = event.order.positions!!.first(),
                confirmSiteCatalystParameterOrNull = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter
            )
            is TrChartViewEvent.AllSettlementOrderConfirmScreenRequest -> navigateAllSettlement(
                currencyPairList = listOf(event.currencyPairCode),
                buySellList = listOf(event.buySell),
                confirmSiteCatalystParameterOrNull = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter
            )
            is TrChartViewEvent.PositionSummarySettlementLeaveOrderConfirmScreenRequest -> navigateToSelectSettlementLeaveOrderConfirmation(
                currencyPairCode = event.currencyPairCode,
                buySellCode = event.buySell,
                executionCondition = event.exe,
                rateOrTrail = event.rateOrTrail,
                confirmSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completeSiteCatalystParameter = event.completeSiteCatalystParameter,
            )
            is TrChartViewEvent.PositionSummarySettlementOCOOrderConfirmScreenRequest -> navigateToSelectSettlementOCOConfirmation(
                currencyPairCode = event.currencyPairCode,
                buySellType = event.buySell,
                oco2ExecutionCondition = event.exe,
                oco1Rate = event.limitRate,
                oco2Rate = event.rateOrTrail,
                confirmationSiteCatalystParameter = event.confirmSiteCatalystParameter,
                completionSiteCatalystParameter = event.completeSiteCatalystParameter,
            )
            is TrChartViewEvent.SettlementLimitRate -> handleOrderEvent(TrChartOrderEvent.OnSettlementLimitRateChange(event.rate))
            is TrChartViewEvent.SettlementStopLossRate -> handleOrderEvent(TrChartOrderEvent.OnSettlementStopRateChange(event.rate))
            is TrChartViewEvent.SettlementTrail -> handleOrderEvent(TrChartOrderEvent.OnTrailChange(event.trail, event.shouldCoerceIn))
            is TrChartViewEvent.ReplaceNewRateExecutionCondition -> replaceOrderLinesState { it.replaceNewRateExecutionCondition(
                executionCondition = event.exe
            ) }
            is TrChartViewEvent.ReplaceNewOco1RateValue -> onNewOco1Change(rate = event.rate)
            is TrChartViewEvent.ReplaceNewOco1RateExecutionCondition -> replaceOrderLinesState { it.replaceNewOco1RateExecutionCondition(event.exe) }
            is TrChartViewEvent.ReplaceNewOco2RateValue -> onNewOco2Change(rate = event.rate)
            is TrChartViewEvent.ReplaceNewOco2RateExecutionCondition -> replaceOrderLinesState { it.replaceNewOco2RateExecutionCondition(event.exe) }
            is TrChartViewEvent.ReplaceSettlementLimitRateValue -> replaceOrderLinesState { it.replaceSettlementLimitRateValue(event.rate) }
            is TrChartViewEvent.ReplaceSettlementStopLossRateValue -> replaceOrderLinesState { it.replaceSettlementStopLossRateValue(event.rate) }
            is TrChartViewEvent.ReplaceTrailValue -> handleOrderEvent(TrChartOrderEvent.OnTrailTextChange(event.trail))
            is TrChartViewEvent.ReplaceSettlementOco2RateExecutionCondition -> replaceOrderLinesState { it.replaceSettlementOco2RateExecutionCondition(
                executionCondition = event.exe
            ) }
            is TrChartViewEvent.OnLimitCheckedChange -> handleOrderEvent(TrChartOrderEvent.OnLimitCheckedChange(event.checked))
            is TrChartViewEvent.OnStopLossCheckedChange -> handleOrderEvent(TrChartOrderEvent.OnStopLossCheckedChange(event.checked))
            is TrChartViewEvent.Track -> track(event.pageName, event.channel)
            is TrChartViewEvent.TrackTickerSymbolChartTrendOscillator -> trackTickerSymbolChartTrendOscillator(
                pageName = event.pageName,
                channel = event.channel,
            )
        }
    }


    // Writes each setting to the user preferences whenever its value in the UI state changes.
    private fun observeUiState() {
        // Each block here is its own coroutine in viewModelScope that writes one setting to the
        // repository when that setting changes. distinctUntilChanged compares with equals, so a
        // list is written only when its contents change. Each block also writes the current value
        // once as soon as it starts. Only initialize calls this, after the restore.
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
        // Only the chart type is saved from the top level of ChartSettingsInfo; the indicator
        // fields below are each persisted on their own.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.chartType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setChartType(it) }
            .launchIn(viewModelScope)
        // This value lives in orderUiState, not in the chart settings.
        _uiState.map { it.orderUiState.skipConfirmationChecked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSkipOrderConfirmation(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.onePlusTick.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOnePlusTickChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.legend.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setLegendChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rate.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRateChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ohlc.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOhlcChecked(it) }
            .launchIn(viewModelScope)
        // Order and position line settings follow: first the checkbox, then each color on its own
        // writer.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.newSellColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineNewSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.newBuyColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineNewBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.settlementSellColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineSettlementSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.settlementBuyColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLineSettlementBuyColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.positionSellColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLinePositionSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine.positionBuyColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setOrderPositionSingleLinePositionBuyColor(it) }
            .launchIn(viewModelScope)
        // Average position line settings follow: the checkbox, then the sell and buy colors.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.checked }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageChecked(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.sellColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageSellColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage.buyColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPositionLineAverageBuyColor(it) }
            .launchIn(viewModelScope)
        // Colors for each chart type follow, each written only when that one color changes.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.candlestick.bullishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCandlestickBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.candlestick.bearishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCandlestickBearishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.line.closePriceColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setLineCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bar.bullishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBarBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bar.bearishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBarBearishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dot.closePriceColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDotCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dot.closePriceColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDotCloseColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick.bullishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setAverageCandlestickBullishColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick.bearishCandlestickColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setAverageCandlestickBearishColor(it) }
            .launchIn(viewModelScope)
        // Trend checkbox ids are saved as a list and compared by content.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.checkedTrendIds }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCheckedTrendIds(it) }
            .launchIn(viewModelScope)
        // Indicator parameters follow, one writer per value, so changing one SMA period writes
        // only that period.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.sma.period1 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod1(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.sma.period2 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod2(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.sma.period3 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod3(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.sma.period4 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod4(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.sma.period5 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSmaPeriod5(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ema.period1 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod1(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ema.period2 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod2(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ema.period3 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod3(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ema.period4 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod4(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ema.period5 }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setEmaPeriod5(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.peakBottom.period }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setPeakBottomPeriod(it) }
            .launchIn(viewModelScope)
        // The Bollinger period and its band and average colors are written separately.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.period }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.sigma1ColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma1Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.sigma2ColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma2Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.sigma3ColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsSigma3Color(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.bollingerBands.maColorType }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setBollingerBandsMaColor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.conversionLine }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudConversionLine(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.baseLine }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudBaseLine(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud.span }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setIchimokuCloudSpan(it) }
            .launchIn(viewModelScope)
        // The parabolic values are written separately. The plus/minus steps in
        // onClickChartSettingsRowItemMinus and onClickChartSettingsRowItemPlus adjust the
        // acceleration factor through afStepGranularity.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolic.accelerationFactor }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicAccelerationFactor(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolic.maxValue }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicMaxValue(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.parabolic.initialValue }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setParabolicInitialValue(it) }
            .launchIn(viewModelScope)
        // Oscillator checkbox ids are saved as a list and compared by content, like the trend ids.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setCheckedOscillatorIds(it) }
            .launchIn(viewModelScope)
        // Oscillator parameters follow, one writer per value.
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macd.short }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdShort(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macd.long }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdLong(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.macd.signal }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setMacdSignal(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rsi.period }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRsiPeriod(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.stochastics.percentK }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setStochasticsPercentK(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.stochastics.percentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setStochasticsPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.percentK }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsPercentK(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.percentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.slowStochastics.slowPercentD }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setSlowStochasticsSlowPercentD(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dmi.di }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDmiDi(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.dmi.adx }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setDmiAdx(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rci.short }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciShort(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rci.middle }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciMiddle(it) }
            .launchIn(viewModelScope)
        _uiState.map { it.chartSettingsUiInfo.chartSettingsInfo.rci.long }
            .distinctUntilChanged()
            .onEach { userPreferencesRepository.setRciLong(it) }
            .launchIn(viewModelScope)
    }

    /**
     * Sends a plain page tracking call. The chart view, the order panel and the bottom sheet route
     * their Track events here.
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

    fun trackTickerSymbolChartTrendOscillator(
        pageName: String,
        channel: String,
        uiState: TrChartUiState? = null,
        skipIfNotInitialized: Boolean = false
    ) {
        // Uses the given state when one is passed, otherwise the current one. skipIfNotInitialized
        // defaults to false, so callers in this class send tracking even before initialization
        // unless they ask otherwise.
        val reportedUiState = uiState ?: _uiState.value
        if (skipIfNotInitialized && reportedUiState.isInitialized.not()) return

        // The trend and oscillator id lists are turned into setting types before being reported
        // together with the pair, period, side and chart type.
        val parameter = SiteCatalyst.shared.createTickerSymbolChartTrendOscillatorParameter(
            currencyPairCode = reportedUiState.currencyPairCode,
            period = reportedUiState.period,
            bidAsk = reportedUiState.bidAsk,
            chartType = reportedUiState.chartSettingsUiInfo.chartSettingsInfo.chartType,
            trendList = ChartSettingsType.convertIdListToChartSettingsTypeList(
                idList = reportedUiState.chartSettingsUiInfo.chartSettingsInfo.checkedTrendIds
            ),
            oscillatorList = ChartSettingsType.convertIdListToChartSettingsTypeList(
                idList = reportedUiState.chartSettingsUiInfo.chartSettingsInfo.checkedOscillatorIds
            )
        )
        SiteCatalyst.shared.track(
            pageName = pageName,
            channel = channel,
            option = parameter
        )
    }
}
