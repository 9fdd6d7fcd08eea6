/*
 * Shows the trading chart screen in Jetpack Compose and drives the server APIs behind it from the
 * fragment's lifecycle. The view model sends UI events through eventFlow, and the fragment answers
 * each one by starting or stopping a polling or streaming API or by placing an order. Each API is
 * tracked by an invoke ID field, where 0 means not running. onReceiveResult matches incoming
 * results to those IDs and passes the rows back to the view model. Every subscribe() call first
 * tears down whatever is running, so the lifecycle callbacks and order completion can restart
 * everything without duplicate requests.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import dagger.hilt.android.AndroidEntryPoint
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.DialogResultEvent
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderFOK
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderPosition
import jp.co.ixriria.ispeedfx.fxapi.APISettleOrderSummary
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetTrChartConfig
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.CorrectCancelFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderUnitKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.order.model.SelectSettlementOrder
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import jp.co.ixriria.ispeedfx.screens.SingleChartModel
import jp.co.ixriria.ispeedfx.util.SiteCatalystParameter
import jp.co.ixriria.ispeedfx.v4.data.model.FromScreenForTradingChart
import jp.co.ixriria.ispeedfx.v4.data.model.OrderReceptionMessage
import jp.co.ixriria.ispeedfx.v4.data.model.SourceScreen
import jp.co.ixriria.ispeedfx.v4.data.model.TrChartOrderWithMessage
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetUiState
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * The argument form of the Hilt annotation names NGFragment as the class that Hilt_TrChartFragment
 * extends.
 */
@AndroidEntryPoint(NGFragment::class)
class TrChartFragment : Hilt_TrChartFragment() {
    /**
     * Lazily created and scoped to this fragment, so it lives through hide and show cycles but not
     * past the fragment's destruction.
     */
    val viewModel: TrChartViewModel by viewModels()
    override val layoutID: Int = 0  // this fragment has no xml.
    /**
     * Key under which saveOrderParams stores the last order quantity, unit and slippage in
     * App.orderParams.
     */
    val orderParamKey = "v4"

    // region --- Jetpack Compose Override ---

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // UiStateのイベント通知を受け取る
        lifecycleScope.launch {
            // The collection runs in lifecycleScope, so it lasts until the fragment is destroyed
            // and not just while it is visible. Events that arrive while the fragment is stopped
            // still start APIs, and those keep running until the next unsubscribe.
            viewModel.eventFlow.collect { uiEvent ->
                when (uiEvent) {
                    // APIの購読を開始する.
                    is TrChartUiEvent.Subscribe -> {
                        subscribe()
                    }
                    // APIの購読を解除する.
                    is TrChartUiEvent.Unsubscribe -> {
                        unsubscribe()
                    }
                    // 建玉サマリーAPIの購読を開始する
                    is TrChartUiEvent.StartPositionSummaryAPI -> {
                        // The same start method serves both the 30 second poll and the 1 second
                        // poll, and isInterval1s picks which slot is used. Starting one slot never
                        // touches the other.
                        startPositionSummaryAPI(isInterval1s = uiEvent.isInterval1s)
                    }
                    // 建玉サマリーAPIの購読を終了する
                    is TrChartUiEvent.StopPositionSummaryAPI -> {
                        stopPositionSummaryAPI(isInterval1s = uiEvent.isInterval1s)
                    }
                    // 建玉リストAPIの購読を開始する
                    is TrChartUiEvent.StartPositionListAPI -> {
                        startPositionListAPI(isInterval1s = uiEvent.isInterval1s)
                    }
                    // 建玉リストAPIの購読を終了する
                    is TrChartUiEvent.StopPositionListAPI -> {
                        stopPositionListAPI(isInterval1s = uiEvent.isInterval1s)
                    }
                    // 注文一覧APIの購読を開始する
                    is TrChartUiEvent.startOrderHistoryAPI -> {
                        startOrderHistoryAPI()
                    }
                    // 注文一覧APIの購読を終了する
                    is TrChartUiEvent.stopOrderHistoryAPI -> {
                        stopOrderHistoryAPI()
                    }
                    // 注文を開始する.
                    is TrChartUiEvent.StartOrderAPI -> {
                        startOrderAPI(uiEvent)
                    }
                    // 決済注文(個別)を開始する.
                    is TrChartUiEvent.RequestSettleOrderPosition -> {
                        requestAPISettleOrderPosition(uiEvent.selectNumbers, uiEvent.completeSiteCatalystParameter)
                    }
                    // 決済注文(通貨別)を開始する.
                    is TrChartUiEvent.RequestSettleOrderSummary -> {
                        // The pair codes and the buy/sell codes go to the API as two separate
                        // lists.
                        requestAPISettleOrderSummary(
                            uiEvent.selectPairCode,
                            uiEvent.selectBuySell,
                            uiEvent.completeSiteCatalystParameter
                        )
                    }
                }
            }
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()

        // The fragment has no XML layout, so the whole UI is this ComposeView. Its content
        // recomposes whenever uiState emits, and that includes colour scheme changes.
        val composeView = ComposeView(context).apply {
            setContent {
                val uiState by viewModel.uiState.collectAsState()
                AppTheme(colorScheme = uiState.colorScheme) {
                    Surface {
                        // 端末のフォントスケールに関わらず、fontScaleを1.0に固定する
                        val currentDensity = LocalDensity.current.density
                        CompositionLocalProvider(
                            LocalDensity provides Density(currentDensity, 1.0f),
                        ) {
                            TrChartScreen(
                                viewModel = viewModel
                            )
                        }
                    }
                }
            }
        }

        return composeView
    }

    // endregion

    // region --- Fragment Override ---

    /**
     * Show/Hide時に呼ばれる
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        if (hidden) {
            // Polling stops while the screen is hidden, and the pending order inputs are saved
            // before the screen goes away.
            unsubscribe()

            saveOrderParams()

            // チャート設定を非表示にする
            viewModel.toggleTrChartSettingsVisible(false)

            // Tells other listeners on the EventBus that the trading chart was hidden. The tag is
            // a constant in the companion object.
            EventBus.getDefault().post(DialogResultEvent(HIDE_TRADING_CHART_TAG))
        } else {
            // The handover has to come before subscribe, so that a chart model passed in from
            // another screen reaches the view model before subscribe reads uiState for the
            // currency pair and period.
            handoverChartTarget()
            subscribe()

            // show trendOscillator GA
            viewModel.trackTickerSymbolChartTrendOscillator(
                pageName = "trchart:height",
                channel = "trchart",
                skipIfNotInitialized = true,
            )

        }
    }

    override fun onStart() {
        super.onStart()

        // Same order as in onHiddenChanged: take over the chart target first, then start the APIs
        // with the resulting uiState.
        handoverChartTarget()
        subscribe()
    }

    override fun onStop() {
        super.onStop()
        // Paired with onStart. Every running request and the stream are stopped whenever the
        // fragment leaves the started state.
        unsubscribe()
    }

    override fun onDestroy() {
        super.onDestroy()
        // チャート設定の行の色の変更をロールバックする
        viewModel.onRollbackChartSettingsRowItemColor()
    }

    override fun onLogin() {
        super.onLogin()
        // Restarts everything after login. The position and order polls only start when
        // App.isLogin() is true, so they could not run before.
        subscribe()
    }

    override fun onReceiveResult(
        api: API, result: APIResult,
    ) {
        // Times the dispatch in nanoseconds, only for the verbose log at the end.
        val start = System.nanoTime()
        when {
            // The streaming check runs first, and its result goes to both the view model and the
            // StreamingAPI instance. The remaining branches compare against stored invoke IDs.
            streamingAPI?.isCallingAPI(api.invokeID) == true -> {
                viewModel.setStreamingAPIResult(result = result)
                streamingAPI?.onReceiveResult(api, result)
            }

            // チャートデータの取得APIのInvoke ID
            api.invokeID == chartInvokeID -> {
                viewModel.setChartDataResult(result = result)
            }

            // IndicatorsAPI
            api.invokeID == multiBandInfoInvokeID -> {
                viewModel.setMultiBandInfo(rows = result.rows)
            }

            // 建玉サマリーAPIの取得
            api.invokeID == positionSummaryInvokeID || api.invokeID == positionSummaryInvokeIDInterval1s -> {
                // filterIsInstance drops any row of another type, so an empty or mixed result
                // gives a shorter list, not an exception.
                val rows = result.rows.filterIsInstance(APIGetPositionSummary.Row::class.java)
                viewModel.setPositionSummaryRows(rows)
            }

            // 建玉リストAPIの取得
            api.invokeID == positionListInvokeID || api.invokeID == positionListInvokeIDInterval1s -> {
                val rows = result.rows.filterIsInstance(APIGetPositionList.Row::class.java)
                viewModel.setPositionListRows(rows)
            }

            // 注文一覧の取得
            api.invokeID == orderHistoryInvokeID -> {
                val rows = result.rows.filterIsInstance(APIGetOrderHistory.Row::class.java)
                viewModel.setOrderHistoryRows(rows)
            }

            // 注文Config
            api.invokeID == trChartConfigInvokeID -> {
                // Only the first row is read. A missing row or a row of another type leaves
                // orderStop unchanged.
                val rows = result.rows.firstOrNull() as? NGAPIGetTrChartConfig.Row
                // Configが取得できなかった場合は何もしない
                rows?.let { viewModel.setOrderStop(it.orderStopFlag) }
            }

            else -> {
                // Results with an ID that matches nothing are only logged. This includes late
                // results for requests that were already stopped and had their ID reset to 0.
                App.d("Unknown invokeID ${api.invokeID} $chartInvokeID")
            }
        }

        val end = System.nanoTime()
        App.v("onReceiveResult ${end - start} ns")
    }

    // endregion

    // region --- Subscribable ---


    fun subscribe() {
        // Tearing everything down first keeps repeated calls from onStart, onLogin,
        // onHiddenChanged and order completion from stacking duplicate polls or streams.
        unsubscribe()
        // チャートデータのAPIのリクエストを開始する
        val uiState = viewModel.uiState.value
        // Tick charts ask for 50 points and every other period asks for 600. For example, with
        // Period.TICK the main request is for 50 points.
        val count = if (uiState.period == Period.TICK) {
            50
        } else {
            600
        }
        val params = arrayListOf<NGAPIGetChartData.NGAPIGetChartDataParam>().apply {
            add(
                NGAPIGetChartData.NGAPIGetChartDataParam(
                    currencyPairCode = uiState.currencyPairCode,
                    period = uiState.period.toHayabusaPeriodCode(),
                    count = count,
                ),
            )
            // The optional extra series always asks for 50 tick points of the same pair. Both
            // requests go in one NGAPIGetChartData call, so they share a single chartInvokeID.
            if (uiState.isOnePlusTickVisible) {
                add(
                    NGAPIGetChartData.NGAPIGetChartDataParam(
                        currencyPairCode = uiState.currencyPairCode,
                        period = PeriodCode.T,
                        count = 50,
                    ),
                )
            }
        }
        // The returned ID is kept so that onReceiveResult can route chart data and unsubscribe can
        // stop the request.
        chartInvokeID = invokeAPI(
            api = NGAPIGetChartData(
                paramList = params,
            ).apply {
                // Repeats the chart request every 1.0, as the polling APIs below use interval in
                // seconds.
                interval = 1.0
            },
        )

        // ストリーミングの購読を開始する(レートの更新)
        streamingAPI = StreamingAPI(listenerID).apply {
            // Each streaming update hands the StreamingAPI object itself to the view model, which
            // reads the new rates from it.
            listener =
                object : StreamingAPI.Listener {
                    override fun onUpdateStreamingData(
                        streamingAPI: StreamingAPI,
                    ) {
                        viewModel.setStreamingAPI(streamingAPI)
                    }
                }
        }.also {
            // The stream covers only the currency pair in uiState at subscribe time. A pair change
            // needs a new subscribe to take effect.
            it.start(uiState.currencyPairCode)
        }

        // 取引データの取得も同時に始める
        startTransactionDataAPI(
            isPositionSummaryLineView = uiState.isPositionLineAverageVisible,
            isPositionListLineView = uiState.isOrderLineVisible,
            isOrderLineView = uiState.isOrderLineVisible,
        )

        // 注文Config
        val tChChartConfigApi = NGAPIGetTrChartConfig()
        // Fetches the order stop flag on every subscribe, so requestOrderAPI always checks a value
        // from the latest subscription.
        trChartConfigInvokeID = invokeAPI(api = tChChartConfigApi)
    }

    fun unsubscribe() {
        // チャートの取得APIをstopしている
        if (chartInvokeID > 0) {
            // The > 0 check skips stopAPI when no chart request is running. Resetting to 0 marks
            // the slot as free.
            stopAPI(chartInvokeID)
            chartInvokeID = 0
        }
        // ストリーミングの購読を終了する
        streamingAPI?.stop()
        // Clearing the reference also ends the streaming branch in onReceiveResult, because
        // isCallingAPI is then reached through a null.
        streamingAPI = null

        stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0

        // 建玉サマリーや建玉リストなど取引データのAPIをstop
        stopTransactionDataAPI()
    }

    // endregion

    // region --- API Listener ---

    // チャート画面の情報をハンドオーバーする
    fun handoverChartTarget() {
        // The source screen is a value held on the App instance, set before this screen opens and
        // read here only.
        val fromScreen = App.instance.fromScreenForTradingChart
        val chartModel = when (fromScreen) {
            FromScreenForTradingChart.NONE -> {
                null
            }

            FromScreenForTradingChart.SINGLE_CHART -> {
                // The chart models come from the activity's ViewModelProvider, so this gets the
                // same instance the source screen used.
                ViewModelProviders.of(requireActivity())[SingleChartModel::class.java]
            }

            FromScreenForTradingChart.AS_SPEED -> {
                ViewModelProviders.of(requireActivity())[ASSpeedModel::class.java]
            }
        }

        if (chartModel != null) {
            viewModel.setChartModel(model = chartModel)
            // 取得してきた画面の種類はリセットする.
            App.instance.fromScreenForTradingChart = FromScreenForTradingChart.NONE
        }
    }

    // endregion

    // region --- APIの制御関連 ---

    // チャートデータのAPIのInvoke ID
    var chartInvokeID: Int = 0

    // ストリーミングデータの取得API
    var streamingAPI: StreamingAPI? = null

    // 建玉サマリーAPI(30秒間隔)
    var positionSummaryAPI: APIGetPositionSummary? = null
    /**
     * Each polling API keeps both its object, used for stop(), and its invoke ID, used for stopAPI
     * and for routing results. The stop methods clear both together.
     */
    var positionSummaryInvokeID = 0

    // 建玉サマリー API(1秒間隔)
    var positionSummaryAPIInterval1s: APIGetPositionSummary? = null
    var positionSummaryInvokeIDInterval1s = 0

    // 建玉リスト API(30秒間隔)
    var positionListAPI: APIGetPositionList? = null
    var positionListInvokeID = 0

    // 建玉リスト API(1秒間隔)
    var positionListAPIInterval1s: APIGetPositionList? = null
    var positionListInvokeIDInterval1s = 0

    // 注文履歴リスト
    var orderHistoryAPI: APIGetOrderHistory? = null
    var orderHistoryInvokeID = 0

    // インジケータ
    var multiBandInfoInvokeID = 0

    // TrChartConfig
    var trChartConfigInvokeID = 0

    /**
     * まとめて取引データの取得を開始する
     */
    fun startTransactionDataAPI(
        isPositionSummaryLineView: Boolean,
        isPositionListLineView: Boolean,
        isOrderLineView: Boolean,
    ) {
        // The 30 second polls follow the line toggles. In subscribe, both the position list and
        // the order history are passed isOrderLineVisible.
        if (isPositionSummaryLineView) {
            // コントロールパネルで平均建値表示されている
            startPositionSummaryAPI(
                isInterval1s = false,
            )
        }

        if (isPositionListLineView) {
            startPositionListAPI(
                isInterval1s = false,
            )
        }

        // The 1 second polls depend only on which bottom sheet is open. For example, with the
        // PositionSummary sheet open and the average line shown, a 30 second and a 1 second
        // summary poll run side by side.
        when (viewModel.uiState.value.bottomSheetUiState) {
            is TrChartBottomSheetUiState.PositionSummary,
            is TrChartBottomSheetUiState.AllSettlement,
            -> {
                startPositionSummaryAPI(
                    isInterval1s = true,
                )
            }

            is TrChartBottomSheetUiState.PositionSingle,
            is TrChartBottomSheetUiState.SettlementStreaming,
            -> {
                startPositionListAPI(
                    isInterval1s = true,
                )
            }

            else -> {
                // ignore
            }
        }

        if (isOrderLineView) {
            startOrderHistoryAPI()
        }
    }

    /**
     * まとめて取引データの取得を終了する
     */
    private fun stopTransactionDataAPI() {
        // Stops all five slots. Each stop method handles a slot that is already empty through ?.
        // and by resetting its ID to 0.
        stopPositionSummaryAPI(isInterval1s = false)
        stopPositionSummaryAPI(isInterval1s = true)
        stopPositionListAPI(isInterval1s = false)
        stopPositionListAPI(isInterval1s = true)
        stopOrderHistoryAPI()
    }

    /**
     * 建玉サマリーAPIの取得を開始する
     */
    private fun startPositionSummaryAPI(
        isInterval1s: Boolean,
    ) {
        val uiState = viewModel.uiState.value
        // All four conditions have to hold. If they don't, nothing is stopped or started, so a
        // poll that is already running in this slot keeps going.
        if (App.isLogin() && uiState.period != Period.TICK && !uiState.isTransactionCorrectionMode && !uiState.isOrderMode) {
            // Stopping the same slot first keeps a second poll from being started under one slot.
            stopPositionSummaryAPI(isInterval1s)

            val api = APIGetPositionSummary(uiState.currencyPairCode).apply {
                // Marks the request as repeating. Its result comes back through onReceiveResult
                // under the invoke ID stored here.
                isPollingAPI = true
            }

            if (isInterval1s) {
                // 1 second polling is used for the live bottom sheets, and 30 seconds for the
                // chart lines.
                api.interval = 1.0
                // PositionSummaryのインターバル1秒
                positionSummaryAPIInterval1s = api
                positionSummaryInvokeIDInterval1s = invokeAPI(api)
            } else {
                api.interval = 30.0
                // PositionSummaryのインターバル30秒
                positionSummaryAPI = api
                positionSummaryInvokeID = invokeAPI(api)
            }
        }
    }

    private fun stopPositionSummaryAPI(
        isInterval1s: Boolean,
    ) {
        if (isInterval1s) {
            // stop() is called on the API object and stopAPI on its ID, and then both fields are
            // cleared so the slot counts as free.
            positionSummaryAPIInterval1s?.stop()
            positionSummaryAPIInterval1s = null

            stopAPI(positionSummaryInvokeIDInterval1s)
            positionSummaryInvokeIDInterval1s = 0
        } else {
            positionSummaryAPI?.stop()
            positionSummaryAPI = null

            stopAPI(positionSummaryInvokeID)
            positionSummaryInvokeID = 0
        }
    }

    /**
     * 建玉リストAPIの取得を開始する
     */
    private fun startPositionListAPI(
        isInterval1s: Boolean,
    ) {
        val uiState = viewModel.uiState.value
        // Same guard as startPositionSummaryAPI: logged in, not a tick chart, and not in
        // correction mode or order mode.
        if (App.isLogin() && uiState.period != Period.TICK && !uiState.isTransactionCorrectionMode && !uiState.isOrderMode) {
            stopPositionListAPI(isInterval1s)

            val api = APIGetPositionList(
                currencyPairCode = uiState.currencyPairCode,
                outputCount = Int.MAX_VALUE,
            ).apply {
                isPollingAPI = true
            }

            if (isInterval1s) {
                api.interval = 1.0
                positionListAPIInterval1s = api
                positionListInvokeIDInterval1s = invokeAPI(api)
            } else {
                api.interval = 30.0
                positionListAPI = api
                positionListInvokeID = invokeAPI(api)
            }
        }
    }

    private fun stopPositionListAPI(
        isInterval1s: Boolean,
    ) {
        if (isInterval1s) {
            positionListAPIInterval1s?.stop()
            positionListAPIInterval1s = null

            stopAPI(positionListInvokeIDInterval1s)
            positionListInvokeIDInterval1s = 0
        } else {
            positionListAPI?.stop()
            positionListAPI = null

            stopAPI(positionListInvokeID)
            positionListInvokeID = 0
        }
    }

    /**
     * 注文の履歴を取得する.
     */
    fun startOrderHistoryAPI() {
        val uiState = viewModel.uiState.value
        if (App.isLogin() && uiState.period != Period.TICK && !uiState.isTransactionCorrectionMode && !uiState.isOrderMode) {
            stopOrderHistoryAPI()
            // Only active orders are requested, and cnt Int.MAX_VALUE asks for all of them. This
            // poll always runs every 30 seconds.
            orderHistoryAPI = APIGetOrderHistory(
                currencyPairCode = uiState.currencyPairCode,
                correctCancelFlag = CorrectCancelFlagCode.ACTIVE,
                cnt = Int.MAX_VALUE,
            )
            orderHistoryAPI?.apply {
                isPollingAPI = true
                interval = 30.0
                // The ID is assigned inside apply, so it stays 0 if orderHistoryAPI is null.
                orderHistoryInvokeID = invokeAPI(
                    api = this,
                )
            }
        }
    }

    fun stopOrderHistoryAPI() {
        // Public as well as used internally, so the view model can stop the order lines through a
        // UI event.
        orderHistoryAPI?.stop()
        orderHistoryAPI = null

        stopAPI(orderHistoryInvokeID)
        orderHistoryInvokeID = 0
    }
    // endregion

    // region --- Action ---

    /**
     * 注文を起動する.
     */
    private fun startOrderAPI(uiEvent: TrChartUiEvent.StartOrderAPI) {
        requestOrderAPI(uiEvent.orderWithMessage)
    }

    // 個別決済
    private fun requestAPISettleOrderPosition(
        selectNumbers: List<String>,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        // Settlement orders go out with a new SelectSettlementOrder and an explicit api. Because
        // api is set, requestOrderAPI never calls the order's create methods for these.
        val selectSettlementOrder = SelectSettlementOrder()
        val orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
            isStreaming = true,
        )

        requestOrderAPI(
            TrChartOrderWithMessage(
                order = selectSettlementOrder,
                orderReceptionMessage = orderReceptionMessage,
                shouldCancel = false,
                sourceScreen = SourceScreen.FROM_SETTLEMENT_STREAMING,
                completeSiteCatalystParameter = completeSiteCatalystParameter,
                api = APISettleOrderPosition(
                    customerNumber = App.loginAccount!!.customerNo,
                    selectNumbers = selectNumbers,
                )
            )
        )
    }

    // 一括決済
    private fun requestAPISettleOrderSummary(
        selectPairCode: List<Int>,
        selectBuySell: List<BuySellCode>,
        completeSiteCatalystParameter: SiteCatalystParameter?,
    ) {
        val selectSettlementOrder = SelectSettlementOrder()
        // The isAllSettlement message differs from the isStreaming message used for single
        // settlement, and sourceScreen tells the two flows apart downstream.
        val orderReceptionMessage = OrderReceptionMessage.createOrderReceptionMessage(
            isAllSettlement = true,
        )

        requestOrderAPI(
            TrChartOrderWithMessage(
                order = selectSettlementOrder,
                orderReceptionMessage = orderReceptionMessage,
                shouldCancel = false,
                sourceScreen = SourceScreen.FROM_ALL_SETTLEMENT,
                completeSiteCatalystParameter = completeSiteCatalystParameter,
                api = APISettleOrderSummary(
                    customerNumber = App.loginAccount!!.customerNo,
                    selectPairCode = selectPairCode,
                    selectBuySell = selectBuySell,
                )
            )
        )
    }

    private fun requestOrderAPI(
        orderWithMessage: TrChartOrderWithMessage,
    ) {
        // 注文停止中の場合、エラーメッセージを表示
        if (viewModel.uiState.value.orderStop) {
            App.showMessage("", "TrChartOrderStopMessage".getLocalized())
            return
        }
        // An explicit api wins. Without one, shouldCancel picks between the order's cancel and
        // execution APIs. If this gives null, nothing is sent and no progress is shown.
        val api = orderWithMessage.api
            ?: if (orderWithMessage.shouldCancel) {
                orderWithMessage.order.createCancelOrderAPI()
            } else {
                orderWithMessage.order.createExecutionOrderAPI()
            }

        api?.let {
            showProgress()

            // The callback always dismisses the progress shown above before it handles any
            // outcome.
            it.invoke { _, result, error ->
                dismissProgress()

                // row is the first result row, or null when the result or its rows are missing.
                val row = if (result != null && result.rows != null) {
                    result.rows.firstOrNull()
                } else {
                    null
                }

                when {
                    error != null -> {
                        // An error with no result at all is treated as a system error. An FOK
                        // settlement row with an error goes to App.handleOrderFailed, with the
                        // application context used if this fragment has none.
                        if (result == null) {
                            // システムエラー
                            App.showErrorMessage(context, error)
                        } else if (row is APISettleOrderFOK.Row) {
                            App.handleOrderFailed(context = context ?: App.context, result = result)
                        } else {
                            // システムエラー
                            App.showErrorMessage(context, error)
                        }
                        return@invoke
                    }

                    row is APISettleOrderFOK.Row -> {
                        val resultFlag = row.resultFlag
                        // An FOK row can report FAILURE without an error. Its server message is
                        // shown, and the completion steps below are skipped.
                        if (resultFlag == OrderResultFlagCode.FAILURE) {
                            App.showMessage(context, "", row.message)
                            return@invoke
                        }
                    }

                    else -> {
                        // 注文が成功した場合、ここを通る
                    }
                }

                // 注文回数をカウントし、注文完了を通知する
                App.countOrder()
                // Other screens learn of the completed order through the EventBus, and the
                // reception message rides in the bundle under TRADING_CHART_ORDER_MESSAGE_KEY.
                EventBus.getDefault().post(
                    DialogResultEvent(
                        tag = TRADING_CHART_ORDER_COMPLETE_TAG,
                        data = bundleOf(
                            TRADING_CHART_ORDER_MESSAGE_KEY to orderWithMessage.orderReceptionMessage,
                        ),
                    ),
                )

                // 注文完了時のCallback
                viewModel.onCompletedOrderAPI(
                    orderWithMessage = orderWithMessage
                )

                // Restarts every API so that the chart, positions and orders reflect the new
                // order. The stop-then-start order inside subscribe keeps this from duplicating
                // polls.
                subscribe()
            }
        }
    }

    private fun saveOrderParams() {
        // If quantity, unit code or slippage is null, the !! throws and the catch drops it, so
        // nothing is saved and any earlier entry under orderParamKey stays.
        try {
            with(viewModel.uiState.value.orderUiState.tempOrder) {
                App.orderParams.put(
                    orderParamKey,
                    App.Companion.OrderParam(
                        quantity!!,
                        orderUnitKbnCode!!.units == OrderUnitKbnCode.TRADE_UNIT_1000.units,
                        slippage!!,
                    ),
                )
            }
        } catch (e: Exception) {
            // do nothing
        }
    }
    // endregion

    companion object {
        private const val TAG = "TrChartFragment"

        /**
         * Tag of the EventBus DialogResultEvent posted when the screen is hidden.
         */
        const val HIDE_TRADING_CHART_TAG = "HideTradingChart"

        /**
         * Tag and bundle key of the event posted after a successful order, which carries the
         * OrderReceptionMessage.
         */
        const val TRADING_CHART_ORDER_COMPLETE_TAG = "TradingChartOrderComplete"
        const val TRADING_CHART_ORDER_MESSAGE_KEY = "TradingChartOrderMessageKey"
    }
}
