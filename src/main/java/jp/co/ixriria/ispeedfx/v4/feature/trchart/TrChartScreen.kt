/*
 * Hosts a custom Android ChartView inside a Compose screen, feeds it the view model's UI state and
 * sends user actions back as events. Chart data flows from uiState.chartDataResult through a
 * LaunchedEffect into the ChartDataManager and then into the view, either as a full snapshot or as
 * an incremental update, depending on the top-level flag isAlreadyChartSnapshot. ChartHost creates
 * the view once, configures it with applyChartInitial, and on later recompositions syncs only
 * changed properties through applyChartDiff. The created view is handed back and stored in
 * rememberedChartView, so the effects can call it directly; every effect that runs before the view
 * exists does nothing to the chart. Visibility flags in the state start and stop the position
 * summary, position list and order history APIs.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartCommonParameter
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetEvent
import jp.co.ixriria.ispeedfx.v4.feature.trchart.component.bottomsheet.TrChartBottomSheetScreen
import jp.co.ixriria.ispeedfx.v4.theme.AppTheme

/**
 * Shared by every screen instance in the process. It is set to true when a snapshot is applied. It
 * is reset to false in applyChartDiff whenever the currency pair or period changes. Incremental
 * results are only drawn while it is true; otherwise the screen asks to subscribe again.
 */
var isAlreadyChartSnapshot: Boolean = false

/**
 * Top-level TrChart screen Composable that wires the provided [viewModel] to the UI.
 */
@Composable
fun TrChartScreen(viewModel: TrChartViewModel) {
    // Collection follows the lifecycle, so state updates stop reaching the screen while the
    // lifecycle is below STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    // The four position callbacks wrap view model calls that pass false. The order history
    // callbacks are plain method references with no argument.
    TrChartScreen(
        uiState = uiState,
        handleTrChartEvent = viewModel::handleTrChartEvent,
        onSubscribe = viewModel::subscribe,
        onStartPositionSummaryAPI = { viewModel.startPositionSummaryAPI(false) },
        onStopPositionSummaryAPI = { viewModel.stopPositionSummaryAPI(false) },
        onStartPositionListAPI = { viewModel.startPositionListAPI(false) },
        onStopPositionListAPI = { viewModel.stopPositionListAPI(false) },
        onStartOrderHistoryAPI = viewModel::startOrderHistoryAPI,
        onStopOrderHistoryAPI = viewModel::stopOrderHistoryAPI,
        onTrChartViewEvent = viewModel::onChartViewEvent,
    )
}

/**
 * TrChart screen Composable
 * @param uiState Current UI state of the chart screen.
 * @param handleTrChartEvent Callback to handle TrChart events.
 * @param onSubscribe Callback to subscribe to price updates.
 * @param onStartPositionSummaryAPI Callback to start the position summary line updates.
 * @param onStopPositionSummaryAPI Callback to stop the position summary line updates.
 * @param onStartPositionListAPI Callback to start the position list line updates.
 * @param onStopPositionListAPI Callback to stop the position list line updates.
 * @param onStartOrderHistoryAPI Callback to start the order history line updates.
 * @param onStopOrderHistoryAPI Callback to stop the order history line updates.
 * @param onTrChartViewEvent Callback to handle chart view events.
 */
@Composable
fun TrChartScreen(
    uiState: TrChartUiState,
    handleTrChartEvent: (TrChartEvent) -> Unit,
    onSubscribe: () -> Unit,
    onStartPositionSummaryAPI: () -> Unit,
    onStopPositionSummaryAPI: () -> Unit,
    onStartPositionListAPI: () -> Unit,
    onStopPositionListAPI: () -> Unit,
    onStartOrderHistoryAPI: () -> Unit,
    onStopOrderHistoryAPI: () -> Unit,
    onTrChartViewEvent: (TrChartViewEvent) -> Unit,
) {
    // The selection dialog exists only while selectionItems is non-null. Both a choice and a
    // dismissal come back to the view model as events, which can then clear the items.
    uiState.selectionItems?.let {
        TrChartSelectionDialog(
            items = it,
            onClick = { item -> handleTrChartEvent(TrChartEvent.OnClickSelectionItem(item)) },
            onDismiss = { handleTrChartEvent(TrChartEvent.OnDismissSelectionDialog) },
        )
    }

    // Order, order-confirmation, settle-position, settle-summary and dismiss events are forwarded;
    // the tracking events are ignored here. Each forwarded event is sent once.
    TrChartBottomSheetScreen(
        uiState = uiState,
        onBottomSheetEvent = { event ->
            when (event) {
                is TrChartBottomSheetEvent.OnOrder,
                is TrChartBottomSheetEvent.OnOrderConfirmationClick,
                is TrChartBottomSheetEvent.OnSettleOrderPosition,
                is TrChartBottomSheetEvent.OnSettleOrderSummary ->
                    handleTrChartEvent(TrChartEvent.OnBottomSheetEvent(event))
                else -> Unit
            }

            when (event) {
                is TrChartBottomSheetEvent.OnDismiss -> handleTrChartEvent(TrChartEvent.OnBottomSheetEvent(event))
                else -> Unit
            }
        },
    )

    // Hold reference to hosted chart view for imperative updates and event bridging
    val rememberedChartView = remember { mutableStateOf<ChartView?>(null) }

    // The AndroidView factory installs its listener only once, so it must read this holder to
    // reach the latest callback instead of the one captured at creation.
    val currentOnViewEvent = rememberUpdatedState(onTrChartViewEvent)

    // Restarts whenever the data result, currency pair, period or bid/ask selection changes.
    // isOnePlusTickVisible is not a key, so it is read only at the moment the effect runs.
    LaunchedEffect(
        uiState.chartDataResult,
        uiState.currencyPairCode,
        uiState.period,
        uiState.bidAsk,
    ) {
        // With no data result yet there is nothing to draw, and the effect ends.
        val chartDataResult = uiState.chartDataResult ?: return@LaunchedEffect
        val cpc = uiState.currencyPairCode
        val period = uiState.period
        val bidAsk = uiState.bidAsk
        // Captured once so that a single run uses a consistent value even if the state object
        // changes meanwhile.
        val onePlusTick = uiState.isOnePlusTickVisible

        // If the chart view has not been created yet, the whole block is skipped. In that case the
        // result is not appended to the ChartDataManager either.
        rememberedChartView.value?.let { chart ->
            uiState.chartData.appendResult(chartDataResult)

            // A snapshot marks the chart as primed and replaces all candles in the view with the
            // manager's full data for this pair, period and bid/ask side.
            if (chartDataResult.isSnapshot) {
                isAlreadyChartSnapshot = true
                updateChartSnapshot(
                    chartView = chart,
                    chartData = uiState.chartData,
                    currencyPairCode = cpc,
                    period = period,
                    bidAsk = bidAsk,
                )
            } else if (isAlreadyChartSnapshot) {
                // Incremental results are drawn only after a snapshot has been applied since the
                // last reset of the flag.
                updateChartIncremental(
                    chartView = chart,
                    chartData = uiState.chartData,
                    currencyPairCode = cpc,
                    period = period,
                    bidAsk = bidAsk,
                )
            } else {
                // An incremental result that arrives before any snapshot cannot be drawn. It
                // triggers a new subscription instead, and the mini chart and OHLC label updates
                // are skipped for this run.
                onSubscribe()
                return@LaunchedEffect
            }

            // The tick mini chart is refreshed only while the one-plus-tick view is switched on.
            if (onePlusTick) {
                updateMiniChart(chart, uiState.chartData, cpc)
            }

            // Runs after either a snapshot or an incremental update, so the top OHLC values follow
            // the newest data.
            updateOHLCView(chart)
        }
    }

    // Also runs on first composition, so a screen that opens with the average line hidden calls
    // the stop callback at once.
    LaunchedEffect(uiState.isPositionLineAverageVisible) {
        if (uiState.isPositionLineAverageVisible) {
            onStartPositionSummaryAPI()
        } else {
            onStopPositionSummaryAPI()
        }
    }

    // One flag controls two APIs: order history and position list lines are started and stopped
    // together.
    LaunchedEffect(uiState.isOrderLineVisible) {
        if (uiState.isOrderLineVisible) {
            onStartOrderHistoryAPI()
            onStartPositionListAPI()
        } else {
            onStopOrderHistoryAPI()
            onStopPositionListAPI()
        }
    }

    // Only switching the tick view on triggers a subscription. Switching it off does nothing here.
    LaunchedEffect(uiState.isOnePlusTickVisible) {
        if (uiState.isOnePlusTickVisible) {
            onSubscribe()
        }
    }

    // Runs on first composition and whenever the summary rows change. The lines are set first and
    // the transaction lines are sorted afterwards; both steps are skipped while no chart view
    // exists.
    LaunchedEffect(uiState.positionSummaryRows) {
        rememberedChartView.value?.let { chart ->
            chart.setupPositionSummaryLine(uiState.positionSummaryRows!!)
        }
        rememberedChartView.value?.transactionLineSort()
    }
    LaunchedEffect(uiState.positionListRows) {
        rememberedChartView.value?.let { chart ->
            val data = mutableListOf<BaseRow>()
            // Header rows are dropped and only APIGetPositionList.Row entries are passed on. For
            // example, a header followed by two rows yields a list of two.
            for (row in uiState.positionListRows as List<BaseRow>) {
                when (row) {
                    is APIGetPositionList.HeaderRow -> Unit
                    is APIGetPositionList.Row -> data.add(row)
                }
            }
            chart.setupPositionListLine(data)
        }
        // Sorts again after the position list lines are replaced, as is also done after the
        // summary lines.
        rememberedChartView.value?.transactionLineSort()
    }
    // Order history lines are replaced without a sort step afterwards.
    LaunchedEffect(uiState.orderHistoryRows) {
        rememberedChartView.value?.let { chart ->
            chart.setupOrderHistoryLine(uiState.orderHistoryRows!!)
        }
    }

    // Only hiding the settings panel removes the cross line. Showing the panel leaves the chart
    // unchanged.
    LaunchedEffect(uiState.chartSettingsUiInfo.isVisible) {
        if (!uiState.chartSettingsUiInfo.isVisible) {
            rememberedChartView.value?.removeCrossLine()
        }
    }

    // panelHeight is kept in pixels and survives configuration changes; it starts at 320 px. The
    // dp constants below set the draggable panel's limits.
    Scaffold(topBar = {}) { innerPadding ->
        val panelHeight = rememberSaveable { mutableStateOf(320f) } // px initial height
        val collapsedHeight = 24.dp
        val minHeight = 50.dp
        val expandedThreshold = 50.dp
        val collapsedThreshold = 280.dp
        // Density is captured here for the pixel-to-dp conversions in the layout below.
        val scopeDensity = LocalDensity.current
        // The panel is shown while either the chart settings or the order UI is visible.
        val shouldShowPanel =
            uiState.chartSettingsUiInfo.isVisible || uiState.orderUiState.visible
        // isPanelExpand is lost on configuration change. userHasExpanded is saved across
        // configuration changes.
        val isPanelExpand = remember { mutableStateOf(false) }
        val userHasExpanded = rememberSaveable { mutableStateOf(false) }
        Column(
            modifier = Modifier
                .padding(
                    start = innerPadding.calculateStartPadding(LayoutDirection.Ltr),
                    top = innerPadding.calculateTopPadding(),
                    end = innerPadding.calculateEndPadding(LayoutDirection.Ltr),
                    bottom = 0.dp,
                )
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background),
            verticalArrangement = Arrangement.Top,
        ) {
            // A fixed 40 dp menu row sits above the chart. Its callbacks are turned into
            // TrChartEvent values, except the trend line menu on tick charts.
            TrChartMenu(
                state = uiState,
                onClickCurrencyPairCode = { handleTrChartEvent(TrChartEvent.OnClickCurrencyPairCode) },
                onClickPeriod = { handleTrChartEvent(TrChartEvent.OnClickPeriod) },
                onClickBidAsk = { handleTrChartEvent(TrChartEvent.OnClickBidAsk) },
                onClickFreezeYAxis = { handleTrChartEvent(TrChartEvent.OnClickFreezeYAxis) },
                onClickTrendLineMenu = {
                    when (uiState.isTick) {
                        // Tick charts do not open the trend line menu. A localized message is
                        // shown instead and no event is sent.
                        true -> App.showMessage("", getLocalized("NotAvailableForTick"))
                        false -> handleTrChartEvent(TrChartEvent.OnClickTrendLineMenu)
                    }
                },
                onClickSettings = { handleTrChartEvent(TrChartEvent.OnClickChartSettings(true)) } ,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
            )
            // Provides maxHeight, the space left below the menu, which the draggable layout uses
            // as its upper bound.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val constraintsScope = this
                // fixedLayout always equals shouldShowPanel, so a visible panel takes the fixed
                // branch below.
                val fixedLayout = shouldShowPanel
                // This writes state during composition. Whenever no panel is shown, both expansion
                // flags are cleared, so a panel opened later starts collapsed.
                if (!fixedLayout) {
                    isPanelExpand.value = false
                    userHasExpanded.value = false
                }

                // With a panel shown this gives 320 dp; with none it gives collapsedHeight, 24 dp.
                val panelHeightForLayout: Dp =
                    when {
                        !shouldShowPanel -> collapsedHeight
                        fixedLayout -> 320.dp
                        else -> with(scopeDensity) { panelHeight.value.toDp() }
                    }

                // The label height comes from the live pixel value. For example, 320 px at a
                // density of 2.0 gives 160 dp.
                val liveHeightDpForLabel = with(scopeDensity) { panelHeight.value.toDp() }

                // In fixed layout the chart takes all the height left over by the 320 dp panel.
                // Otherwise the draggable layout shares the height between chart and panel.
                if (fixedLayout) {
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxSize(),
                        ) {
                            // Chart - takes remaining space
                            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                                // There is one ChartHost in each branch. Moving between the
                                // branches removes one host and adds the other, so a new ChartView
                                // is created and the old host's dispose handler runs.
                                ChartHost(
                                    state = uiState,
                                    onViewEvent = currentOnViewEvent.value,
                                    onTrChartEvent = handleTrChartEvent,
                                    onChartCreated = { chart ->
                                        rememberedChartView.value = chart
                                    },
                                )
                            }

                            // Fixed height panel
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(320.dp),
                            ) {
                                // The same state holders are passed in both branches.
                                // hasUserCollapsed and hasUserExpanded both receive
                                // userHasExpanded, and the userHasExpanded parameter receives
                                // isPanelExpand.
                                ChartSettingsPanel(
                                    uiState = uiState,
                                    onEvent = handleTrChartEvent,
                                    scaffoldPadding = PaddingValues(0.dp),
                                    panelHeightForLayout = panelHeightForLayout,
                                    liveHeightDpForLabel = liveHeightDpForLabel,
                                    panelHeight = panelHeight,
                                    userHasExpanded = isPanelExpand,
                                    hasUserCollapsed = userHasExpanded,
                                    hasUserExpanded = userHasExpanded,
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }
                } else {
                    // The scaffold padding is already applied by the outer Column, so the panel
                    // gets zero padding here.
                    val panelPadding = PaddingValues(0.dp)
                    // The drag limits are given in dp and the drag itself writes panelHeight in
                    // pixels. maxHeight bounds how tall the panel can grow inside the box.
                    DraggableChartSettingsLayout(
                        panelHeightForLayout = panelHeightForLayout,
                        minHeight = minHeight,
                        collapsedHeight = collapsedHeight,
                        expandedThreshold = expandedThreshold,
                        collapsedThreshold = collapsedThreshold,
                        maxHeight = constraintsScope.maxHeight,
                        panelHeight = panelHeight,
                        userHasExpanded = isPanelExpand,
                        scaffoldPadding = panelPadding,
                        chartContent = {
                            ChartHost(
                                state = uiState,
                                onViewEvent = currentOnViewEvent.value,
                                onTrChartEvent = handleTrChartEvent,
                                onChartCreated = { rememberedChartView.value = it },
                            )
                        },
                        panelContent = { modifier ->
                            ChartSettingsPanel(
                                uiState = uiState,
                                onEvent = handleTrChartEvent,
                                scaffoldPadding = panelPadding,
                                panelHeightForLayout = panelHeightForLayout,
                                liveHeightDpForLabel = liveHeightDpForLabel,
                                panelHeight = panelHeight,
                                userHasExpanded = isPanelExpand,
                                hasUserCollapsed = userHasExpanded,
                                hasUserExpanded = userHasExpanded,
                                modifier = modifier,
                            )
                        },
                    )
                }
            }
        }
    }
}

/**
 * Host for the custom Android ChartView within Compose.
 * Hosts the ChartView inside an AndroidView.
 * @param state Current UI state of the chart.
 * @param onViewEvent Callback to handle chart view events.
 * @param onTrChartEvent Callback to handle TrChart events.
 * @param onChartCreated Callback invoked when the ChartView is created, providing the instance.
 */
@Composable
private fun ChartHost(
    state: TrChartUiState,
    onViewEvent: (TrChartViewEvent) -> Unit,
    onTrChartEvent: (TrChartEvent) -> Unit,
    onChartCreated: (ChartView) -> Unit,
) {
    // The listener installed in the factory reads through this holder, so it always calls the
    // latest onViewEvent.
    val currentOnViewEvent = rememberUpdatedState(onViewEvent)
    // Keeps the created view local to this host, so that dispose can release exactly that
    // instance.
    val holder = remember { mutableStateOf<ChartView?>(null) }
    // The factory runs once per view instance. update runs after the factory and again on each
    // recomposition with a new state, and it carries only differences into the view.
    AndroidView(
        factory = { context: Context ->
            ChartView(context).also { chart ->
                chart.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // The listener forwards chart view events to whichever callback is current when
                // the event fires.
                chart.setOnEvent { currentOnViewEvent.value(it) }
                // Order matters: the line configuration and mini chart are prepared before the
                // initial state is applied, and the view is published only after it is fully
                // configured.
                chart.transactionLineConfigLoad()
                chart.initMiniChart()
                chart.applyChartInitial(state)
                holder.value = chart
                onChartCreated(chart)
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { chart ->
            chart.applyChartDiff(state)
            chart.setOnEvent { currentOnViewEvent.value(it) }
        },
    )
    // Keyed on Unit, so cleanup happens only when this host leaves composition, not on
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // Stops all three line APIs through events, releases the view and clears the holder so
            // the instance is not reused.
            onTrChartEvent(TrChartEvent.StopPositionListAPI)
            onTrChartEvent(TrChartEvent.StopPositionSummaryAPI)
            onTrChartEvent(TrChartEvent.StopOrderHistoryAPI)
            holder.value?.release()
            holder.value = null
        }
    }
}

/**
 * Initialize ChartView's MiniChart component, the 'onePlusTick' view
 * @receiver ChartView instance
 */
private fun ChartView.initMiniChart() {
    // Looks up the mini chart as a child of the chart view. If the view is not found, all of the
    // settings below are skipped.
    this.miniChart = this.findViewById(R.id.mini_chart)
    this.miniChart?.apply {
        barType = ChartKeys.BID_ASK_TICK
        period = Period.TICK
        // The mini chart shows 50 ticks at a time, for the bid/ask tick bar type.
        numberOfDisplay = 50
        periodLabelFormat = ""
        chartGridColor = ColorFactory.fromString("9C9C9C")
        drawXSideBorder = true
        setBackgroundColor(Color.parseColor("#19191C"))
    }
}

/**
 * Apply the initial configuration & data to the ChartView's UI
 * @receiver ChartView instance
 * @param s TrChartUiState for the screen wide state configuration
 */
private fun ChartView.applyChartInitial(s: TrChartUiState) {
    // Initialize order screen UI
    this.isChartOrderScreenMode = s.orderUiState.visible
    // Every property is assigned without comparison. Currency pair and period are not set here;
    // applyChartDiff sets them the first time they differ from the view's own values.
    this.tempOrder = s.orderUiState.tempOrder

    // Initialize UI elements from state
    this.bidAsk = s.bidAsk
    this.isOnePlusTickView = s.isOnePlusTickVisible
    this.isLegendView = s.isLegendVisible
    this.isBidAskView = s.isRateVisible
    this.isFourPriceView = s.isOhlcVisible
    this.chartType = s.chartSettingsUiInfo.chartSettingsInfo.chartType
    this.isPositionSummaryLineView = s.isPositionLineAverageVisible
    this.isOrderHistoryAndPositionListLineView = s.isOrderLineVisible
    this.positionSummaryLineColor = s.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage
    this.orderHistoryLineColor = s.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine
    this.isPriceAxisAutoAdjust = s.isPriceAxisAutoAdjust
    this.isTrendLineMenuActive = s.isTrendLineMenuView
    this.candleStickColor = s.chartSettingsUiInfo.chartSettingsInfo.candlestick
    this.polyColor = s.chartSettingsUiInfo.chartSettingsInfo.line
    this.barColor = s.chartSettingsUiInfo.chartSettingsInfo.bar
    this.dotColor = s.chartSettingsUiInfo.chartSettingsInfo.dot
    this.averageCandlestickColor = s.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick

    // Setup indicator configuration UI elements
    this.isSelectSMA = s.isSmaVisible
    this.isSelectEMA = s.isEmaVisible
    this.isSelectPeakBottom = s.isPeakBottomVisible
    this.isSelectBollingerBands = s.isBollingerBandsVisible
    this.isSelectIchimoku = s.isIchimokuCloudVisible
    this.isSelectParabolic = s.isParabolicVisible
    this.isSelectMacd = s.isMacdVisible
    this.isSelectRsi = s.isRsiVisible
    this.isSelectStochastics = s.isStochasticsVisible
    this.isSelectSlowStochastics = s.isSlowStochasticsVisible
    this.isSelectDmi = s.isDmiVisible
    this.isSelectRci = s.isRciVisible

    // Configure indicator configuration settings
    this.smaConfig = s.chartSettingsUiInfo.chartSettingsInfo.sma
    this.emaConfig = s.chartSettingsUiInfo.chartSettingsInfo.ema
    this.peakBottomConfig = s.chartSettingsUiInfo.chartSettingsInfo.peakBottom
    this.bollingerBandsConfig = s.chartSettingsUiInfo.chartSettingsInfo.bollingerBands
    this.ichimokuConfig = s.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud
    this.parabolicConfig = s.chartSettingsUiInfo.chartSettingsInfo.parabolic
    this.macdConfig = s.chartSettingsUiInfo.chartSettingsInfo.macd
    this.rsiConfig = s.chartSettingsUiInfo.chartSettingsInfo.rsi
    this.stochasticsConfig = s.chartSettingsUiInfo.chartSettingsInfo.stochastics
    this.slowStochasticsConfig = s.chartSettingsUiInfo.chartSettingsInfo.slowStochastics
    this.dmiConfig = s.chartSettingsUiInfo.chartSettingsInfo.dmi
    this.rciConfig = s.chartSettingsUiInfo.chartSettingsInfo.rci
}

/**
 * Override and apply changed config parameters to a existing ChartView instance
 * @receiver ChartView instance
 * @param s TrChartUiState for the screen wide state configuration
 */
private fun ChartView.applyChartDiff(s: TrChartUiState) {
    // clear if cpc/period changed
    if (this.currencyPairCode != s.currencyPairCode || this.period != s.period) {
        // A new pair or period invalidates all drawn data: the view is cleared, the mini chart is
        // hidden until updateMiniChart shows it again, and the snapshot flag is reset so that only
        // a snapshot can draw next.
        this.clearData()

        this.miniChart?.visibility = View.GONE
        this.currencyPairCode = s.currencyPairCode
        this.period = s.period
        isAlreadyChartSnapshot = false
    }
    // From here on, each property is assigned only when it differs from the state. Setters are
    // therefore called only for values that changed.
    if (this.isChartOrderScreenMode != s.orderUiState.visible) {
        this.isChartOrderScreenMode = s.orderUiState.visible
    }
    if (this.tempOrder != s.orderUiState.tempOrder) {
        this.tempOrder = s.orderUiState.tempOrder
    }
    if (this.bidAsk != s.bidAsk) this.bidAsk = s.bidAsk
    if (this.isOnePlusTickView != s.isOnePlusTickVisible) this.isOnePlusTickView =
        s.isOnePlusTickVisible
    if (this.isLegendView != s.isLegendVisible) this.isLegendView = s.isLegendVisible
    if (this.isBidAskView != s.isRateVisible) this.isBidAskView = s.isRateVisible
    if (this.isFourPriceView != s.isOhlcVisible) this.isFourPriceView = s.isOhlcVisible
    if (this.isOrderHistoryAndPositionListLineView != s.isOrderLineVisible) {
        this.isOrderHistoryAndPositionListLineView = s.isOrderLineVisible
    }
    if (this.isPositionSummaryLineView != s.isPositionLineAverageVisible) {
        this.isPositionSummaryLineView = s.isPositionLineAverageVisible
    }
    if (this.positionSummaryLineColor != s.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage) {
        this.positionSummaryLineColor = s.chartSettingsUiInfo.chartSettingsInfo.positionLineAverage
    }
    if (this.orderHistoryLineColor != s.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine) {
        this.orderHistoryLineColor = s.chartSettingsUiInfo.chartSettingsInfo.orderPositionSingleLine
    }
    if (this.chartType != s.chartSettingsUiInfo.chartSettingsInfo.chartType) {
        this.chartType = s.chartSettingsUiInfo.chartSettingsInfo.chartType
    }
    if (this.isPriceAxisAutoAdjust != s.isPriceAxisAutoAdjust) {
        this.isPriceAxisAutoAdjust = s.isPriceAxisAutoAdjust
    }
    if (this.isTrendLineMenuActive != s.isTrendLineMenuView) {
        this.isTrendLineMenuActive = s.isTrendLineMenuView
    }
    if (this.candleStickColor != s.chartSettingsUiInfo.chartSettingsInfo.candlestick) {
        this.candleStickColor = s.chartSettingsUiInfo.chartSettingsInfo.candlestick
    }
    if (this.polyColor != s.chartSettingsUiInfo.chartSettingsInfo.line) {
        this.polyColor = s.chartSettingsUiInfo.chartSettingsInfo.line
    }
    if (this.barColor != s.chartSettingsUiInfo.chartSettingsInfo.bar) {
        this.barColor = s.chartSettingsUiInfo.chartSettingsInfo.bar
    }
    if (this.dotColor != s.chartSettingsUiInfo.chartSettingsInfo.dot) {
        this.dotColor = s.chartSettingsUiInfo.chartSettingsInfo.dot
    }
    if (this.averageCandlestickColor != s.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick) {
        this.averageCandlestickColor = s.chartSettingsUiInfo.chartSettingsInfo.averageCandlestick
    }

    // Indicator toggler
    if (this.isSelectSMA != s.isSmaVisible) {
        this.isSelectSMA = s.isSmaVisible
    }
    if (this.isSelectEMA != s.isEmaVisible) {
        this.isSelectEMA = s.isEmaVisible
    }
    if (this.isSelectPeakBottom != s.isPeakBottomVisible) {
        this.isSelectPeakBottom = s.isPeakBottomVisible
    }
    if (this.isSelectBollingerBands != s.isBollingerBandsVisible) {
        this.isSelectBollingerBands = s.isBollingerBandsVisible
    }
    if (this.isSelectIchimoku != s.isIchimokuCloudVisible) {
        this.isSelectIchimoku = s.isIchimokuCloudVisible
    }
    if (this.isSelectParabolic != s.isParabolicVisible) {
        this.isSelectParabolic = s.isParabolicVisible
    }
    if (this.isSelectMacd != s.isMacdVisible) {
        this.isSelectMacd = s.isMacdVisible
    }
    if (this.isSelectRsi != s.isRsiVisible) {
        this.isSelectRsi = s.isRsiVisible
    }
    if (this.isSelectStochastics != s.isStochasticsVisible) {
        this.isSelectStochastics = s.isStochasticsVisible
    }
    if (this.isSelectSlowStochastics != s.isSlowStochasticsVisible) {
        this.isSelectSlowStochastics = s.isSlowStochasticsVisible
    }
    if (this.isSelectDmi != s.isDmiVisible) {
        this.isSelectDmi = s.isDmiVisible
    }
    if (this.isSelectRci != s.isRciVisible) {
        this.isSelectRci = s.isRciVisible
    }

    // Update Indicator configuration
    if (this.smaConfig != s.chartSettingsUiInfo.chartSettingsInfo.sma) {
        this.smaConfig = s.chartSettingsUiInfo.chartSettingsInfo.sma
    }
    if (this.emaConfig != s.chartSettingsUiInfo.chartSettingsInfo.ema) {
        this.emaConfig = s.chartSettingsUiInfo.chartSettingsInfo.ema
    }
    if (this.peakBottomConfig != s.chartSettingsUiInfo.chartSettingsInfo.peakBottom) {
        this.peakBottomConfig = s.chartSettingsUiInfo.chartSettingsInfo.peakBottom
    }
    if (this.bollingerBandsConfig != s.chartSettingsUiInfo.chartSettingsInfo.bollingerBands) {
        this.bollingerBandsConfig = s.chartSettingsUiInfo.chartSettingsInfo.bollingerBands
    }
    if (this.ichimokuConfig != s.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud) {
        this.ichimokuConfig = s.chartSettingsUiInfo.chartSettingsInfo.ichimokuCloud
    }
    if (this.parabolicConfig != s.chartSettingsUiInfo.chartSettingsInfo.parabolic) {
        this.parabolicConfig = s.chartSettingsUiInfo.chartSettingsInfo.parabolic
    }
    if (this.macdConfig != s.chartSettingsUiInfo.chartSettingsInfo.macd) {
        this.macdConfig = s.chartSettingsUiInfo.chartSettingsInfo.macd
    }
    if (this.rsiConfig != s.chartSettingsUiInfo.chartSettingsInfo.rsi) {
        this.rsiConfig = s.chartSettingsUiInfo.chartSettingsInfo.rsi
    }
    if (this.stochasticsConfig != s.chartSettingsUiInfo.chartSettingsInfo.stochastics) {
        this.stochasticsConfig = s.chartSettingsUiInfo.chartSettingsInfo.stochastics
    }
    if (this.slowStochasticsConfig != s.chartSettingsUiInfo.chartSettingsInfo.slowStochastics) {
        this.slowStochasticsConfig = s.chartSettingsUiInfo.chartSettingsInfo.slowStochastics
    }
    if (this.dmiConfig != s.chartSettingsUiInfo.chartSettingsInfo.dmi) {
        this.dmiConfig = s.chartSettingsUiInfo.chartSettingsInfo.dmi
    }
    if (this.rciConfig != s.chartSettingsUiInfo.chartSettingsInfo.rci) {
        this.rciConfig = s.chartSettingsUiInfo.chartSettingsInfo.rci
    }
}

/**
 * Replace the ChartView data with a full snapshot of the OHLC data held by the chart data manager
 * @param chartView ChartView instance being update
 * @param chartData ChartDataManager holding the received data
 * @param currencyPairCode currencyPairCode ID for ChartView data being updated
 * @param period Period for the ChartView data being updated
 * @param bidAsk Bid/Ask type for the ChartView data being updated
 * @return Last OHLC of the snapshot, else NULL if the symbol is unknown or there is no data
 */
private fun updateChartSnapshot(
    chartView: ChartView,
    chartData: ChartDataManager,
    currencyPairCode: Int,
    period: Period,
    bidAsk: BidAsk,
    ): OHLC? {
    // An unknown currency pair code returns null and leaves the view untouched.
    val symbol: Symbol = Symbols.symbols[currencyPairCode]
        ?: return null

    val ohlcData = chartData.ohlcData(
        currencyPairCode = currencyPairCode,
        period = period
    )
    val chartCommonParameter = ChartCommonParameter(symbol.decimalDigits, period)
    // When the manager has no data for this pair and period, an empty list is passed, so the view
    // still receives an empty snapshot.
    val ohlcList = (ohlcData?.data(bidAsk) ?: emptyList())
    chartView.setSnapshot(chartCommonParameter, ohlcList)
    // Returns the newest candle of the snapshot, or null when the list is empty.
    return ohlcList.lastOrNull()
}

/**
 * Append a incremental OHLC update (updated or new candle data) to the ChartView instance
 * @param chartView ChartView instance being update
 * @param chartData ChartDataManager holding the received data
 * @param currencyPairCode currencyPairCode ID for ChartView data being updated
 * @param period Period for the ChartView data being updated
 * @param bidAsk Bid/Ask type for the ChartView data being updated
 * @return Last updated OHLC, else NULL if the symbol is unknown or nothing was updated
 */
fun updateChartIncremental(
    chartView: ChartView,
    chartData: ChartDataManager,
    currencyPairCode: Int,
    period: Period,
    bidAsk: BidAsk,
): OHLC? {
    // Stays null unless at least one candle is sent to the view.
    var last: OHLC? = null
    val symbol: Symbol = Symbols.symbols[currencyPairCode]
        ?: return null

    val ohlcData = chartData.updatedOHLCData(
        currencyPairCode = currencyPairCode,
        period = period
    )

    if (ohlcData != null) {
        val real = mutableListOf<OHLC>()
        // Indexes of changed candles are followed by those of new candles. For example, updated
        // [9] with new [10] sends candle 9 and then candle 10.
        val updatedIndexes = ohlcData.updated
        updatedIndexes.addAll(ohlcData.new)
        for (i in updatedIndexes) {
            var ohlc = ohlcData.data[i]
            // On the ASK side each candle goes through swappedOHLC before drawing. On the BID side
            // candles are sent as stored.
            if (bidAsk == BidAsk.ASK) {
                ohlc = ohlc.swappedOHLC()
            }
            real.add(ohlc)
        }
        // With nothing updated, the view is not called and null is returned.
        if (real.isNotEmpty()) {
            chartView.setReal(real)
            last = real.last()
        }
    }

    return last
}

/**
 * Append a 'onePlusTick' mini OHLC chart graph data update
 * @param chartView ChartView instance being update
 * @param chartData ChartDataManager holding the received data
 * @param currencyPairCode currencyPairCode ID for ChartView data being updated
 */
fun updateMiniChart(
    chartView: ChartView,
    chartData: ChartDataManager,
    currencyPairCode: Int,
) {
    // Without a known symbol or any tick data for the pair, the mini chart is left as it is.
    val symbol: Symbol = Symbols.symbols[currencyPairCode]
        ?: return

    val ohlcData = chartData.ohlcData(
        currencyPairCode = currencyPairCode,
        period = Period.TICK
    ) ?: return

    chartView.miniChart
        ?.apply {
            // The mini chart always draws BID data, whatever bid/ask side the main chart shows.
            val data = ohlcData.data(BidAsk.BID)
            decimalDigits = symbol.decimalDigits
            setData(data)
            // The mini chart becomes visible only after data has been set. applyChartDiff hides it
            // again on a pair or period change.
            visibility = View.VISIBLE
        }
}

/**
 * Manual update to the top OHLC data values in the chart view
 * @param chart ChartView instance being updated
 */
fun updateOHLCView(chart: ChartView) {
    // Delegates to the view's own method, which the data effect calls after each drawn update.
    chart.updateOHLCView()
}

/**
 * Preview that renders the screen on several screen sizes with a default TrChartUiState and its
 * color scheme.
 */
@Composable
@PreviewScreenSizes
fun TrChartScreenPreview() {
    val uiState = TrChartUiState()
    AppTheme(uiState.colorScheme) {
        Surface {
            // TrChartScreenPreviewContent returns a composable lambda, and it is invoked right
            // away inside the Surface.
            TrChartScreenPreviewContent(uiState)()
        }
    }
}
