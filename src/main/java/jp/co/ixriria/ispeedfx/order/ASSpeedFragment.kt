/*
 * Shows a price chart with either a streaming speed-order panel (AS speed mode) or a plain single
 * chart, kept in step with a chosen currency pair, bid/ask side and period. onCreate picks the
 * target from saved view state, from arguments or from the app's view parameter. onStart then
 * calls setTarget, which persists the target, resets the panels and calls startAPI. startAPI
 * starts one chart-data request, whose results reach onReceiveResult and are routed by
 * chartInvokeID, and a streaming feed that refreshes the portrait and landscape speed panels.
 * setBottomAreaStatus sizes the chart area against a bottom strip that holds the streaming panel,
 * the config panel or nothing; toolbar taps, landscape buttons, EventBus events and rotation drive
 * it, while is1PlusTick adds a tick mini chart and restarts the requests.
 */
package jp.co.ixriria.ispeedfx.order

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.LandscapeEvent
import jp.co.ixriria.ispeedfx.PortraitEvent
import jp.co.ixriria.ispeedfx.VisitorReadyEvent
import jp.co.ixriria.ispeedfx.chart.ChartCommonParameter
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.NGChartListener
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.chart.bar.DummyOHLC
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getIntOrNull
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHM
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHMS
import jp.co.ixriria.ispeedfx.foundation.extension.toStringValueEMD
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.removeFromParent
import jp.co.ixriria.ispeedfx.foundation.extension.setSize
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.BaseEvent
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.Device
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NGEventType
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.SpeedPanel
import jp.co.ixriria.ispeedfx.ng.SpeedPanelLandscape
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.TargetSelectorFragment
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.price_label.SimplePriceLabel
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.ixriria.ispeedfx.v4.feature.trchart.ChartView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * AS速のチャート、またはシングルチャートを表示する
 */
class ASSpeedFragment: NGFragment(), NGChartListener {

    companion object {

        /**
         * Read from ArgumentKeys.MODE in onCreate; any value other than MODE_SINGLE_CHART is
         * treated as AS speed mode.
         */
        val MODE_ASSPEED = 0
        val MODE_SINGLE_CHART = 1

        /**
         * Height given to the mini chart when is1PlusTick turns on; the mini chart drops to 0 when
         * the flag turns off.
         */
        val BID_ASK_CHART_HEIGHT = dpToPx(120)
        /**
         * Inside the class an unqualified EXPANDED_BOTTOM_HEIGHT resolves to the
         * orientation-dependent instance property declared further down, because the instance's
         * members are searched before the companion's; this fixed value is reached only by
         * qualifying it with the companion.
         */
        val EXPANDED_BOTTOM_HEIGHT = dpToPx(258)
    }

    /**
     * Which content fills the bottom strip under the chart; NONE collapses the strip to zero
     * height.
     */
    enum class BottomAreaStatus(val code: Int) {

        NONE(0),
        CHART_CONFIG(1),
        STREAMING(2),
    }

    /**
     * Posted on the default EventBus by setTarget each time the displayed target changes, carrying
     * the new pair code, side and period.
     */
    data class ASSpeedTargetEvent(
        val currencyPairCode: Int,
        val bidAsk: BidAsk,
        val period: Period,
    ) : BaseEvent(NGEventType.ASSPEED_TARGET)

    /**
     * Set only in onCreate from ArgumentKeys.MODE. It decides which ViewState fields store the
     * target, whether the header and the toolbar order button exist, and which strip content
     * counts as the default.
     */
    var isSingleChart = false
    var currencyPairCode = 1
    var bidAsk = BidAsk.BID
    var period = Period.DAY
    /**
     * Shared by the portrait and landscape speed panels; whichever panel the user edits copies its
     * value into the other through the listener set up in onViewCreated.
     */
    var quantity = 1000
    var slippage = 3.0
    /**
     * Milliseconds timestamp shared by the landscape order and config buttons, so a tap on either
     * within 500 ms of the last accepted tap on either is ignored.
     */
    var landscapeButtonLastTappedTime: Long = 0
    /**
     * Receives the chart view in onViewCreated; onStart reads its is1Tick flag to initialise
     * is1PlusTick.
     */
    val model = ChartModel()

    /**
     * Filled in onViewCreated; the label fields point into the parent OrderFragment in AS speed
     * mode and into this fragment's own header in single chart mode.
     */
    var rootLayout: LinearLayout? = null
    var header: LinearLayout? = null
    var targetButton: Button? = null
    var bidLabel: SimplePriceLabel? = null
    var askLabel: SimplePriceLabel? = null
    var dateLabel: TextView? = null
    var openTitleLabel: TextView? = null
    var openLabel: TextView? = null
    var highTitleLabel: TextView? = null
    var highLabel: TextView? = null
    var lowTitleLabel: TextView? = null
    var lowLabel: TextView? = null
    var closeTitleLabel: TextView? = null
    var closeLabel: TextView? = null
    var landscapeConfigButton: ImageButton? = null
    var landscapeOrderButton: Button? = null
    var speedPanelLandscape: SpeedPanelLandscape? = null
    var bottomArea: FrameLayout? = null
    var configPanel: FrameLayout? = null
    var speedPanel: SpeedPanel? = null
    var chartArea: LinearLayout? = null
    var miniChart: MiniChartView? = null
    var chart: NGChartView? = null

    /**
     * setBottomAreaStatus updates this before animating, so a toggle tapped during an animation
     * already compares against the new status.
     */
    var bottomAreaStatus = BottomAreaStatus.NONE
    /**
     * ID returned by invokeAPI for the active chart-data request, or 0 when none runs;
     * onReceiveResult matches results against it and stopAPI cancels by it.
     */
    var chartInvokeID: Int = 0
    var streamingAPI: StreamingAPI? = null
    /**
     * Property initialisers run in declaration order, so chartDataManager must stay above the two
     * bar counts read from it.
     */
    private val chartDataManager = ChartDataManager()
    val numberOfBasicPeriodsInitialBars = chartDataManager.numberOfPeriod
    val numberOfTickInitialBars = chartDataManager.numberOfTickPeriods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The mode and saved target are read on every creation; argument and view-parameter
        // overrides apply only on first creation.
        if (arguments != null) {
            val args = arguments
            if (args != null) {
                val mode = args.getInt(ArgumentKeys.MODE, MODE_ASSPEED)
                if (mode == MODE_SINGLE_CHART) {
                    isSingleChart = true
                    currencyPairCode = ViewState.singleChartCurrencyPairCode
                    bidAsk = ViewState.singleChartBidAsk
                    period = ViewState.singleChartPeriod
                }else {
                    isSingleChart = false
                    currencyPairCode = ViewState.asSpeedCurrencyPairCode
                    bidAsk = ViewState.asSpeedBidAsk
                    period = ViewState.asSpeedPeriod
                }

                // override by parameter
                val cp = args.getIntOrNull(ArgumentKeys.CURRENCY_PAIR_CODE)
                // BidAsk.init and Period.init receive possibly null codes; the argument override
                // applies only on first creation and only when pair, side and period are all
                // present.
                val ba = BidAsk.init(args.getIntOrNull(ArgumentKeys.BID_ASK))
                val pp = Period.init(args.getIntOrNull(ArgumentKeys.PERIOD))
                if (savedInstanceState == null && cp != null && ba != null && pp != null) {
                    currencyPairCode = cp
                    bidAsk = ba
                    period = pp
                }else if (savedInstanceState == null) {
                    // set target by view parameter
                    val p = App.viewParameter
                    // The view parameter is either a bare pair code or an array whose layout
                    // depends on its length: one element is pair, two are pair then side, three
                    // are pair, period, then side. Example: an array of 5 and BidAsk.ASK selects
                    // pair 5 on the ask side and keeps the saved period. Elements of the wrong
                    // type are skipped one by one.
                    if (p is Int) {
                        currencyPairCode = p
                    }else if (p is Array<*>) {
                        val count = p.size
                        if (count == 1) {
                            (p.getOrNull(0) as? Int)?.let {
                                currencyPairCode = it
                            }
                        }else if (count == 2) {
                            (p.getOrNull(0) as? Int)?.let {
                                currencyPairCode = it
                            }
                            (p.getOrNull(1) as? BidAsk)?.let {
                                bidAsk = it
                            }
                        }else if (count == 3) {
                            (p.getOrNull(0) as? Int)?.let {
                                currencyPairCode = it
                            }
                            (p.getOrNull(1) as? Period)?.let {
                                period = it
                            }
                            (p.getOrNull(2) as? BidAsk)?.let {
                                bidAsk = it
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The base class inflates this layout; its root must be a LinearLayout, otherwise rootLayout
     * stays null and setBottomAreaStatus returns without doing anything.
     */
    override val layoutID: Int get() {
        return R.layout.fragment_asspeed_old
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        rootLayout = view as? LinearLayout
        header = view.findViewById(R.id.header)
        bottomArea = view.findViewById(R.id.bottom_area)
        configPanel = view.findViewById(R.id.chart_config)

        chartArea = view.findViewById(R.id.chart_area)
        miniChart = view.findViewById(R.id.mini_chart)
        chart = view.findViewById(R.id.chart)
        // The model holds the same chart so that onStart can read its 1-tick setting.
        model.chart = chart

        // Changes to the bar under the chart's cursor come back through onChangeDisplayOHLC and
        // fill the price legends.
        chart?.setChartListener(this)

        speedPanel = view.findViewById(R.id.speed_panel)
        speedPanel?.listener = object: SpeedPanel.Listener {

            override fun onTapBuy(panel: SpeedPanel, entryPrice: Double) {
            }

            override fun onTapSell(panel: SpeedPanel, entryPrice: Double) {
            }

            override fun onTapOrderParam(panel: SpeedPanel) {

                // Showing or hiding the order parameters changes the wanted strip height. The
                // current status is reapplied with force set because calling with an unchanged
                // status would otherwise return early.
                setBottomAreaStatus(bottomAreaStatus, true, false, true)
            }

            override fun onTapAllSettlement(panel: SpeedPanel) {
            }

            override fun onChangeQuantity(panel: SpeedPanel) {

                // Copies the edited quantity and its 1000-unit flag into the other orientation's
                // panel so both show the same value; the comparison with speedPanel decides which
                // panel is the other one.
                quantity = panel.quantity
                if (panel == speedPanel) {
                    speedPanelLandscape?.updateQuantity(quantity, panel.quantityInput?.is1000 == true)
                }else {
                    speedPanel?.updateQuantity(quantity, panel.quantityInput?.is1000 == true)
                }
            }

            override fun onChangeSlippage(panel: SpeedPanel) {

                // Keeps slippage in step between the two panels in the same way as quantity.
                slippage = panel.slippage
                if (panel == speedPanel) {
                    speedPanelLandscape?.updateSlippage(slippage)
                }else {
                    speedPanel?.updateSlippage(slippage)
                }
            }
        }

        speedPanelLandscape = view.findViewById(R.id.speed_panel_landscape)
        // Both panels share one listener object, which is why its methods compare the sending
        // panel with speedPanel.
        speedPanelLandscape?.listener = speedPanel?.listener

        // Only the panel for the current orientation is shown; INVISIBLE keeps the other panel's
        // layout space.
        if (isLandscape) {
            speedPanelLandscape?.visibility = View.VISIBLE
            speedPanel?.visibility = View.INVISIBLE
        }else {
            speedPanelLandscape?.visibility = View.INVISIBLE
            speedPanel?.visibility = View.VISIBLE
        }

        // Single chart mode uses its own header with target selector, legends and order button; AS
        // speed mode removes the header and borrows the parent's controls.
        if (isSingleChart) {
            targetButton = view.findViewById(R.id.target)
            bidLabel = view.findViewById(R.id.bid)
            askLabel = view.findViewById(R.id.ask)
            dateLabel = view.findViewById(R.id.date)
            openTitleLabel = view.findViewById(R.id.open_title)
            openLabel = view.findViewById(R.id.open)
            highTitleLabel = view.findViewById(R.id.high_title)
            highLabel = view.findViewById(R.id.high)
            lowTitleLabel = view.findViewById(R.id.low_title)
            lowLabel = view.findViewById(R.id.low)
            closeTitleLabel = view.findViewById(R.id.close_title)
            closeLabel = view.findViewById(R.id.close)
            landscapeOrderButton = view.findViewById(R.id.landscape_order)

            landscapeConfigButton?.visibility = View.GONE
            landscapeOrderButton?.visibility = View.GONE

        }else {

            // static header
            header?.removeFromParent()

            // 親のOrderFragmentのラベルとボタンを使う
            val parent = parentFragment as? OrderFragment
            // Without an OrderFragment parent the label and button fields stay null, and every
            // later access to them is a null-checked no-op.
            if (parent != null) {
                bidLabel = parent.bidLabel
                askLabel = parent.askLabel
                dateLabel = parent.dateLabel
                openTitleLabel = parent.openTitleLabel
                openLabel = parent.openLabel
                highTitleLabel = parent.highTitleLabel
                highLabel = parent.highLabel
                lowTitleLabel = parent.lowTitleLabel
                lowLabel = parent.lowLabel
                closeTitleLabel = parent.closeTitleLabel
                closeLabel = parent.closeLabel
                landscapeConfigButton = parent.landscapeConfigButton
                landscapeOrderButton = parent.landscapeOrderButton
            }
        }

        // SRC_IN paints the config icon in the skin's toolbar tint while keeping the icon's shape.
        val filter = PorterDuffColorFilter(Skin.toolbarTint, PorterDuff.Mode.SRC_IN)
        landscapeConfigButton?.setColorFilter(filter)
        landscapeOrderButton?.text = "MenuOrder".getLocalized()
        landscapeOrderButton?.setTextColor(0xffff0000.toInt())
        targetButton?.apply {
            setOnClickListener {
                val fragment = childFragmentManager.findFragmentByTag("target")
                // The "target" tag stops a second selector from opening while one is already
                // shown; the chosen target comes back through onDialogResult.
                if (fragment != null) {

                }else {
                    val newFragment = TargetSelectorFragment()
                    val target = TargetSelectorFragment.Target()
                    // The selector offers side and period choices including the tick period, and
                    // starts from the current target.
                    val config = TargetSelectorFragment.Config()
                    config.apply {
                        bidAskVisible = true
                        includeTickPeriod = true
                        periodVisible = true
                    }
                    target.apply {
                        currencyPairCode = this@ASSpeedFragment.currencyPairCode
                        bidAsk = this@ASSpeedFragment.bidAsk
                        period = this@ASSpeedFragment.period
                    }
                    val args = Bundle()
                    args.putParcelable(ArgumentKeys.TARGET, target)
                    args.putParcelable(ArgumentKeys.CONFIG, config)
                    newFragment.arguments = args
                    showDialogFragment(newFragment, "target")
                }
            }
        }

        landscapeOrderButton?.setOnClickListener {
            val newTime = System.currentTimeMillis()
            // Example: after an accepted tap at 10,000 ms, a tap at 10,400 ms returns here
            // (difference 400), while one at 10,600 ms is accepted; a rejected tap does not move
            // the timestamp.
            if (newTime - landscapeButtonLastTappedTime <= 500) {
                return@setOnClickListener
            }
            landscapeButtonLastTappedTime = newTime
            // The order button toggles between the streaming panel and an empty strip.
            when (bottomAreaStatus) {
                BottomAreaStatus.STREAMING -> setBottomAreaStatus(BottomAreaStatus.NONE, false, false, true)
                else -> setBottomAreaStatus(BottomAreaStatus.STREAMING, false, false, true)
            }
        }

        landscapeConfigButton?.setOnClickListener {
            val newTime = System.currentTimeMillis()
            if (newTime - landscapeButtonLastTappedTime <= 500) {
                return@setOnClickListener
            }
            landscapeButtonLastTappedTime = newTime
            // The config button toggles between the config panel and an empty strip in either
            // mode.
            when (bottomAreaStatus) {
                BottomAreaStatus.CHART_CONFIG -> setBottomAreaStatus(BottomAreaStatus.NONE, false, false, true)
                else -> setBottomAreaStatus(BottomAreaStatus.CHART_CONFIG, false, false, true)
            }
        }

        // 設定パネル
        childFragmentManager.beginTransaction().let {
            // Each view creation adds a ChartConfigFragment into the chart_config container under
            // the "chart_config" tag.
            it.add(R.id.chart_config, ChartConfigFragment(), "chart_config")
            it.commit()
        }

        // Posted so it runs after the first layout pass, when view.height, which
        // setBottomAreaStatus uses to size the chart area, has been measured. The initial status
        // is forced and not animated: an empty strip for single chart, the streaming panel for AS
        // speed.
        rootLayout?.post {
            bottomArea?.setSize(height = BOTTOM_HEIGHT)
            speedPanel?.setSize(height = EXPANDED_BOTTOM_HEIGHT)
            if (isSingleChart) {
                setBottomAreaStatus(BottomAreaStatus.NONE, true, false, false)
            }else {
                setBottomAreaStatus(BottomAreaStatus.STREAMING, true, false, false)
            }
        }

        // The mini chart always plots the bid/ask tick series; its height stays 0 until
        // is1PlusTick turns on.
        miniChart?.apply {
            barType = ChartKeys.BID_ASK_TICK
            period = Period.TICK
            numberOfDisplay = numberOfTickInitialBars
            periodLabelFormat = ""
            drawXSideBorder = true
        }
    }

    override fun onStart() {
        super.onStart()

        // 画面の回転を許可する
        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // Starting in portrait while the landscape buttons are still visible means the landscape
        // layout is still in place, so the portrait layout is applied again.
        if (Device.isPortrait(context)) {
            if (landscapeConfigButton?.visibility == View.VISIBLE) {
                onEvent(PortraitEvent())
            }
        }

        // The setter resizes the mini chart and restarts the requests only when the value actually
        // changes.
        is1PlusTick = model.is1Tick

        // Offline mode shows dummy candles with 3 decimal digits on the 10-minute period after 100
        // ms. It returns before setTarget, so no request or streaming feed starts.
        if (API.isOffline) {
            Handler().postDelayed({
                chart?.setSnapshot(ChartCommonParameter(3, Period.M10), DummyOHLC.data())
                if (is1PlusTick) {
                    miniChart?.decimalDigits = 3
                    miniChart?.setData(DummyOHLC.data())
                }
            }, 100)
            return
        }

        // AS速モードの場合はストリーミングパネルを表示する
        if (!isSingleChart && bottomAreaStatus == BottomAreaStatus.NONE) {
            // The post runs after onStart returns, so setTarget below starts the requests before
            // the streaming strip opens.
            Handler().post {
                setBottomAreaStatus(BottomAreaStatus.STREAMING, true, false, false)
            }
        }

        // setTarget ends in startAPI, which first stops any requests started by the is1PlusTick
        // assignment above and then starts fresh ones.
        setTarget(currencyPairCode, bidAsk, period)
    }

    /**
     * Chart requests and streaming stop while the fragment is not started, and the activity is
     * locked back to portrait after onStart allowed rotation.
     */
    override fun onStop() {
        super.onStop()

        stopAPI()

        (context as? Activity)?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    /**
     * Only the value labels follow Skin.basic here; the title labels keep their colours.
     */
    override fun onUpdateSkin() {
        super.onUpdateSkin()

        speedPanel?.updateSkin()
        miniChart?.updateSkin()

        openLabel?.setTextColor(Skin.basic)
        highLabel?.setTextColor(Skin.basic)
        lowLabel?.setTextColor(Skin.basic)
        closeLabel?.setTextColor(Skin.basic)
        dateLabel?.setTextColor(Skin.basic)
    }

    /**
     * Applies only the fields the selector filled in, and null fields keep the current value.
     * setTarget then restarts the requests even when nothing changed.
     */
    override fun onDialogResult(tag: String, result: Bundle?) {
        super.onDialogResult(tag, result)

        result ?: return
        val target = result.getParcelable<TargetSelectorFragment.Target>(ArgumentKeys.TARGET) ?: return

        target.currencyPairCode?.let {
            if (currencyPairCode != it) {
                App.orderParams.remove("")
            }
            currencyPairCode = it
        }

        target.bidAsk?.let {
            bidAsk = it
        }

        target.period?.let {
            period = it
        }

        setTarget(currencyPairCode, bidAsk, period)
    }

    /**
     * Moves the bottom strip to status. It sets the strip height, resizes the chart area to what
     * remains and switches which panel is visible. force reapplies an unchanged status;
     * forExpaneded runs the change as if the strip were opening from NONE; animated spreads the
     * resize over 300 ms. Each branch below builds an animationHandler that takes progress from 0
     * to 1 and a finalHandler that runs once at the end.
     */
    fun setBottomAreaStatus(status: BottomAreaStatus, force: Boolean = false, forExpaneded: Boolean = false, animated: Boolean = false, completionHandler: (()->Void)? = null) {

        // Returns without touching bottomAreaStatus when the speed panel, root or chart area is
        // missing, as before onViewCreated.
        val speedPanel = speedPanel ?: return
        rootLayout ?: return
        val _chartArea = chartArea ?: return

        var fromStatus = bottomAreaStatus

        // 強制モードでない場合、現在のモードと同じならば何もしない
        if (!force && status == fromStatus) {
            return
        }

        // Stored before any layout work, so later reads of bottomAreaStatus see the target status
        // while the animation is still running.
        bottomAreaStatus = status

        var toHeight: Int
        val animationHandler: ((Float)->Unit)?
        var finalHandler: (()->Unit)? = null
        val needVisible = status != BottomAreaStatus.NONE
        val isLandscape = this.isLandscape
        val sep = dpToPx(30)
        // Strip height table. NONE is 0. STREAMING with the portrait panel's order parameters
        // shown is EXPANDED_BOTTOM_HEIGHT. In landscape, STREAMING with the landscape panel's
        // parameters shown adds 30 dp to that, plain STREAMING is BOTTOM_HEIGHT, and CHART_CONFIG
        // is BOTTOM_HEIGHT plus 30 dp. Everything else, including portrait CHART_CONFIG, is
        // BOTTOM_HEIGHT.
        toHeight = when (needVisible) {
            false -> {
                0
            }
            true -> {
                if (speedPanel.isOrderParamVisible && status == BottomAreaStatus.STREAMING) {
                    EXPANDED_BOTTOM_HEIGHT
                }else if (isLandscape && speedPanelLandscape != null && speedPanelLandscape!!.isOrderParamVisible && status == BottomAreaStatus.STREAMING) {
                    EXPANDED_BOTTOM_HEIGHT + sep
                }else if (isLandscape && status == BottomAreaStatus.STREAMING) {
                    BOTTOM_HEIGHT
                }else if (isLandscape && status == BottomAreaStatus.CHART_CONFIG) {
                    BOTTOM_HEIGHT + sep
                }else {
                    BOTTOM_HEIGHT
                }
            }
        }
        bottomArea?.let {
            val params = it.layoutParams
            (params as? LinearLayout.LayoutParams)?.let { p ->
                p.height = toHeight
                bottomArea?.layoutParams = p
            }
        }

        // The chart area gets the fragment's height minus the strip and, in single chart mode,
        // minus 50 dp for the header. Example: with a 1800 px view, dpToPx(50) at 150 and toHeight
        // at 534, the chart area targets 1116 px.
        val bottomHeight = view?.height ?: 0
        var chartAreaHeight = bottomHeight

        if (isSingleChart) {
            // シングルチャートの場合は上部の領域分を差し引く
            val RESERVED = dpToPx(50)
            chartAreaHeight -= RESERVED
        }
        chartAreaHeight -= toHeight

        // When collapsing, the strip stays visible during the shrink; the NONE branch's
        // finalHandler hides it afterwards.
        if (!needVisible) {
            bottomArea?.visibility = View.VISIBLE
        }
        // Makes the opening branch below run even when the strip already showed other content.
        if (forExpaneded) {
            fromStatus = BottomAreaStatus.NONE
        }

        // バーを上げる場合
        if (fromStatus == BottomAreaStatus.NONE && status != BottomAreaStatus.NONE) {

            // When opening from NONE, the chosen panel is shown at once and the other is hidden,
            // and then the chart area shrinks to make room.
            bottomArea?.visibility = View.VISIBLE
            if (status == BottomAreaStatus.STREAMING) {
                if (isLandscape) {
                    speedPanelLandscape?.visibility = View.VISIBLE
                } else {
                    speedPanel.visibility = View.VISIBLE
                }
                configPanel?.visibility = View.INVISIBLE
            } else {
                speedPanel.visibility = View.INVISIBLE
                speedPanelLandscape?.visibility = View.INVISIBLE
                configPanel?.visibility = View.VISIBLE
            }

            val from = _chartArea.height

            // Progress p moves the height linearly. Example: from 1000 px toward 700 px, p = 0.5
            // gives 1000 + (700 - 1000) * 0.5 = 850. Progress 0 is skipped, so the first frame
            // does not resize.
            animationHandler = { it: Float ->
                if (0f < it) {
                    _chartArea.setSize(height = from + ((chartAreaHeight - from) * it).toInt())
                }
            }
            // At the end, the visible speed panel's own height inside the strip's FrameLayout is
            // set to 300 dp.
            finalHandler = {
                val params = if (isLandscape) {
                    speedPanelLandscape?.layoutParams
                }else {
                    speedPanel.layoutParams
                }
                (params as? FrameLayout.LayoutParams)?.let { p ->
                    p.height = dpToPx(300)
                    if (isLandscape) {
                        speedPanelLandscape?.layoutParams = p
                    }else {
                        speedPanel.layoutParams = p
                    }
                }
                configPanel?.requestLayout()
            }
        }
        else if (status == BottomAreaStatus.NONE) {
            // When collapsing, the chart area grows back over the strip; bottomArea becomes
            // INVISIBLE only after the resize is done.
            val from = _chartArea.height
            animationHandler = { it: Float ->
                if (0f < it) {
                    _chartArea.setSize(height = from + ((chartAreaHeight - from) * it).toInt())
                }
            }
            finalHandler = {
                bottomArea?.visibility = View.INVISIBLE
            }
        }
        // コンフィグパネル表示の場合
        else if (status == BottomAreaStatus.CHART_CONFIG) {

            // When switching to config from a visible strip, the config panel fades in from alpha
            // 0 on top of the speed panel. The speed panels are hidden only once the change
            // finishes.
            configPanel?.let {

                it.alpha = 0f
                it.visibility = View.VISIBLE
                it.bringToFront()
            }

            val from = _chartArea.height
            // Unlike the other branches, this one also resizes at progress 0 and drives the config
            // panel's alpha with the same progress.
            animationHandler = { it: Float ->
                configPanel?.alpha = it
                _chartArea.setSize(height = from + ((chartAreaHeight - from) * it).toInt())
            }
            finalHandler = {
                speedPanel.visibility = View.INVISIBLE
                speedPanelLandscape?.visibility = View.INVISIBLE
                configPanel?.requestLayout()
            }
        }
        else if (status == BottomAreaStatus.STREAMING) {

            val isLandscape = this.isLandscape

            // 表示モードが変わった場合
            if (force || fromStatus != BottomAreaStatus.STREAMING) {
                // On a forced call or a switch from config, the speed panel starts at alpha 0 and
                // is raised above the config panel. Each animation frame then sets the current
                // orientation's panel alpha to 1.
                speedPanel.alpha = 0f
                if (isLandscape) {
                    speedPanelLandscape?.visibility = View.VISIBLE
                } else {
                    speedPanel.visibility = View.VISIBLE
                }
                speedPanel.bringToFront()
            }

            bottomArea?.visibility = View.VISIBLE

            val from = _chartArea.height
            animationHandler = { it: Float ->
                if (isLandscape) {
                    speedPanelLandscape?.alpha = 1f
                }else {
                    speedPanel.alpha = 1f
                }
                _chartArea.setSize(height = from + ((chartAreaHeight - from) * it).toInt())
            }
            // The config panel is hidden only after the change, so it stays underneath while the
            // speed panel covers it.
            finalHandler = {
                configPanel?.visibility = View.INVISIBLE
            }
        }else {
            // do nothing
            animationHandler = null
        }

        // Without animation, both handlers and the completion run synchronously before returning,
        // and both speed panels are asked to lay out again.
        if (!animated) {
            animationHandler?.invoke(1f)
            speedPanel.requestLayout()
            speedPanelLandscape?.requestLayout()
            finalHandler?.invoke()
            completionHandler?.invoke()
        }else {

            // The 300 ms animator feeds progress from 0 to 1 into animationHandler; finalHandler
            // and then completionHandler run from onAnimationEnd.
            val animator = ValueAnimator.ofFloat(0f, 1f)
            animator.addUpdateListener {
                val value = it.animatedValue as Float
                animationHandler?.invoke(value)
            }
            animator.addListener(object: Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {

                }

                override fun onAnimationEnd(animation: Animator) {
                    finalHandler?.invoke()
                    completionHandler?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {

                }

                override fun onAnimationRepeat(animation: Animator) {

                }

            })
            animator.duration = 300
            animator.start()
        }
    }

    /**
     * Recomputed from the current orientation on each read: 104 dp in landscape, 178 dp in
     * portrait.
     */
    val BOTTOM_HEIGHT: Int
        get() = dpToPx(if (isLandscape) 104 else 178)

    /**
     * Uses the same per-read orientation check, giving 154 dp in landscape and 258 dp in portrait;
     * inside this class this property is what the unqualified name refers to.
     */
    val EXPANDED_BOTTOM_HEIGHT: Int
        get() = dpToPx(if (isLandscape) 154 else 258)

    /**
     * Stops whatever is running, then starts one chart-data request and one streaming feed for the
     * current target. The bar count depends on the period: numberOfTickInitialBars for TICK,
     * numberOfBasicPeriodsInitialBars otherwise.
     */
    fun startAPI() {

        stopAPI()

        val periodCode = if (period == Period.TICK) numberOfTickInitialBars else numberOfBasicPeriodsInitialBars
        val chartDataParam = NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, period.toHayabusaPeriodCode(), periodCode)

        val paramList = mutableListOf<NGAPIGetChartData.NGAPIGetChartDataParam>()

        // The first parameter is the main series; with is1PlusTick on, a tick series for the same
        // pair is appended for the mini chart.
        paramList.add(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, period.toHayabusaPeriodCode(), periodCode))
        if (is1PlusTick) {
            paramList.add(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, PeriodCode.T, numberOfTickInitialBars))
        }
        val chartAPI = NGAPIGetChartData(paramList)
        chartAPI.interval = 1.0
        // Clearing before the request keeps data of the previous target from being merged into the
        // new results.
        chartDataManager.clear()
        // The returned ID sends this request's results to the chart branch of onReceiveResult.
        chartInvokeID = invokeAPI(chartAPI)

        // Streaming results also arrive through onReceiveResult, which passes them back to
        // streamingAPI; streamingAPI then calls onUpdateStreamingData to refresh both panels.
        streamingAPI = StreamingAPI(listenerID)
        streamingAPI?.listener = object: StreamingAPI.Listener {

            override fun onUpdateStreamingData(sender: StreamingAPI) {

                speedPanel?.refreshData(sender)
                speedPanelLandscape?.refreshData(sender)
            }
        }
        streamingAPI?.start(currencyPairCode)

        speedPanel?.start()
        speedPanelLandscape?.start()
    }

    /**
     * Also runs when nothing is active: an ID of 0 skips the cancel, and the streaming reference
     * is simply cleared.
     */
    fun stopAPI() {

        if (chartInvokeID > 0) {
            stopAPI(chartInvokeID)
            chartInvokeID = 0
        }

        streamingAPI?.stop()
        streamingAPI = null

        speedPanel?.stop()
        speedPanelLandscape?.stop()
    }

    /**
     * Results are routed by invoke ID, streaming first and then the chart request; results with
     * other IDs go only to the base class.
     */
    override fun onReceiveResult(api: API, result: APIResult) {
        super.onReceiveResult(api, result)

        val portrait = Device.isPortrait(context)

        val streamingAPI = streamingAPI
        if (streamingAPI != null && streamingAPI.isCallingAPI(api.invokeID)) {
            streamingAPI.onReceiveResult(api, result)
        }else if (api.invokeID == chartInvokeID) {
            chartDataManager.appendResult(result)
            // An unknown pair code ends handling here, after the result has already been stored in
            // the manager.
            val symbol = symbol(currencyPairCode) ?: return
            // A snapshot replaces the chart's data with the whole series for the selected side and
            // seeds both panels from the last bar. setRate takes the bid first: on a BID series
            // that is c with v4 as the ask, and on an ASK series the two arguments are swapped.
            if (result.isSnapshot) {
                val ohlcData = chartDataManager.ohlcData(currencyPairCode, period) ?: return
                val list = ohlcData.data(bidAsk)
                chart?.setSnapshot(ChartCommonParameter(symbol.decimalDigits, period), list)

                val latest = list.lastOrNull()
                if (latest != null) {
                    if (bidAsk == BidAsk.BID) {
                        speedPanel?.setRate(latest.c, latest.v4)
                        speedPanelLandscape?.setRate(latest.c, latest.v4)
                    } else {
                        speedPanel?.setRate(latest.v4, latest.c)
                        speedPanelLandscape?.setRate(latest.v4, latest.c)
                    }
                }
                // Each snapshot is reported to SiteCatalyst, with the flag telling landscape from
                // portrait.
                track(!portrait)
            }else {
                // Incremental results carry indices of changed bars and then of added bars. Those
                // bars go to the chart in that order, and on the ask side each bar is passed
                // through swappedOHLC first.
                val ohlcUpdatedData = chartDataManager.updatedOHLCData(currencyPairCode, period)
                if (ohlcUpdatedData != null) {
                    val addIndexList = ohlcUpdatedData.updated
                    addIndexList.addAll(ohlcUpdatedData.new)
                    val addList = mutableListOf<OHLC>()
                    addIndexList.forEach {
                        val ohlc = ohlcUpdatedData.data[it.toInt()]
                        if (bidAsk == BidAsk.ASK) {
                            addList.add(ohlc.swappedOHLC())
                        }else {
                            addList.add(ohlc)
                        }
                    }

                    if (addList.isNotEmpty()) {
                        chart?.setReal(addList)

                        // The last bar sent sets the rates, bid first; in single chart mode the
                        // portrait panel is not updated here.
                        val latest = addList.last()
                        if (bidAsk == BidAsk.BID) {
                            if (!isSingleChart) {
                                speedPanel?.setRate(latest.c, latest.v4)
                            }
                            speedPanelLandscape?.setRate(latest.c, latest.v4)
                        } else {
                            if (!isSingleChart) {
                                speedPanel?.setRate(latest.v4, latest.c)
                            }
                            speedPanelLandscape?.setRate(latest.v4, latest.c)
                        }
                    }
                }
            }
            // The mini chart gets the whole bid tick series after snapshots and updates alike,
            // drawn with the pair's decimal digits.
            if (is1PlusTick) {
                val ohlcData = chartDataManager.ohlcData(currencyPairCode, Period.TICK) ?: return
                val tickData = ohlcData.data(BidAsk.BID) ?: return
                miniChart?.decimalDigits = symbol.decimalDigits
                miniChart?.setData(tickData)
            }
        }
    }

    /**
     * A single config icon; onTapLeftBarButton ignores the index.
     */
    override fun leftBarButtons(): List<NGFragment.BarButtonDefinition> {

        return listOf(
                NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMAGE, R.drawable.btn_config)
        )
    }

    /**
     * Only single chart mode gets the order text button.
     */
    override fun rightBarButtons(): List<NGFragment.BarButtonDefinition>? {

        if (isSingleChart) {
            return listOf(
                    NGFragment.BarButtonDefinition(NGToolbar.BarButtonType.IMPORTANT_TEXT, "MenuOrder".getLocalized()),
            )
        }else {
            return null
        }
    }

    /**
     * Toggles the config panel. Closing it returns to the mode's default: an empty strip for
     * single chart, the streaming panel for AS speed.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        if (bottomAreaStatus == BottomAreaStatus.CHART_CONFIG) {
            if (isSingleChart) {
                setBottomAreaStatus(BottomAreaStatus.NONE, false, false, true)
            }else {
                setBottomAreaStatus(BottomAreaStatus.STREAMING, false, false, true)
            }
        }else {
            setBottomAreaStatus(BottomAreaStatus.CHART_CONFIG, false, false, true)
        }
    }

    /**
     * Opens the view saved in ViewState.order with the pair code. When that value is empty or is
     * the AS speed view itself, it opens AS speed with the pair code, period and side as command
     * arguments.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {

        if (ViewState.order != NGFXViews.asSpeed && ViewState.order != "") {
            Commander.runCommand("open ${ViewState.order} $currencyPairCode")
        }else {
            Commander.runCommand("open ${NGFXViews.asSpeed} $currencyPairCode ${period} ${bidAsk}")
        }
    }

    /**
     * Every target change goes through here. It stores the target in this fragment and in the
     * mode's ViewState fields, and saves ViewState when a context exists. It then blanks the
     * panels' rates with NaN until data arrives, relabels the target button, posts
     * ASSpeedTargetEvent and restarts the requests.
     */
    fun setTarget(currencyPairCode: Int, bidAsk: BidAsk, period: Period) {

        this.currencyPairCode = currencyPairCode
        this.bidAsk = bidAsk
        this.period = period

        if (isSingleChart) {
            ViewState.singleChartCurrencyPairCode = currencyPairCode
            ViewState.singleChartBidAsk = bidAsk
            ViewState.singleChartPeriod = period
        }else {
            ViewState.asSpeedCurrencyPairCode = currencyPairCode
            ViewState.asSpeedBidAsk = bidAsk
            ViewState.asSpeedPeriod = period
        }
        context?.let { context -> ViewState.save(context) }

        speedPanel?.currencyPairCode = currencyPairCode
        speedPanelLandscape?.currencyPairCode = currencyPairCode

        speedPanel?.setRate(Double.NaN, Double.NaN)
        speedPanelLandscape?.setRate(Double.NaN, Double.NaN)

        if (targetButton != null) {
            val symbol = symbol(currencyPairCode)
            // The button label stays unchanged when the pair code has no symbol.
            symbol?.let {
                targetButton?.text = "${it.name} ${bidAsk.labelString} ${period.labelString} ▼"
            }
        }

        EventBus.getDefault().post(ASSpeedTargetEvent(currencyPairCode, bidAsk, period))

        startAPI()
    }

    // 即時注文 - チャート - ターゲット
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderFragment.TargetEvent) {

        // An event with any of the three fields null is ignored, so a partial target never reaches
        // setTarget.
        ev.currencyPairCode ?: return
        ev.bidAsk ?: return
        ev.period ?: return

        this.setTarget(ev.currencyPairCode!!, ev.bidAsk!!, ev.period!!)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartConfigFragment.ConfigCloseEvent) {

        // Closing the config panel returns to the mode's default strip and tells the chart to
        // recompute its size.
        when (isSingleChart) {
            true -> {
                setBottomAreaStatus(BottomAreaStatus.NONE, false, false, true)
                chart?.notifyResize()
            }
            else -> {
                setBottomAreaStatus(BottomAreaStatus.STREAMING, false, false, true)
                chart?.notifyResize()
            }
        }
    }

    // 即時注文 - チャート - チャート設定
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartConfigEvent) {

        // Setting is1PlusTick restarts the requests only on an actual change; other event types
        // are ignored.
        when (ev.type) {
            ChartConfigEvent.CHART_NORMAL -> {
                is1PlusTick = false
            }
            ChartConfigEvent.CHART_1TICK -> {
                is1PlusTick = true
            }
            else -> {}
        }
    }

    // PortraitEventを受け取ると縦向きの表示レイアウトに変更する。
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: PortraitEvent) {

        // 親フラグメントのツールバー
        (parentFragment as? NGFragment)?.toolbar?.layoutParams?.also {
            // The parent toolbar gets 44 dp again after the landscape layout collapsed it to 0.
            it.height = dpToPx(44)
        }
        // Order parameters are hidden on both panels, so the strip goes back to its normal height.
        speedPanel?.isOrderParamVisible = false
        speedPanelLandscape?.isOrderParamVisible = false

        landscapeConfigButton?.visibility = View.GONE
        landscapeOrderButton?.visibility = View.GONE
        speedPanelLandscape?.visibility = View.INVISIBLE

        // The portrait streaming panel takes the app's current order lock.
        speedPanel?.streamingPanel?.isOrderLocked = App.isOrderLocked

        // After 200 ms the strip is reapplied with force, because the status is unchanged. Single
        // chart mode does not keep the streaming panel in portrait, so that status falls back to
        // NONE first.
        Handler().postDelayed({
            if (isSingleChart && bottomAreaStatus == BottomAreaStatus.STREAMING) {
                bottomAreaStatus = BottomAreaStatus.NONE
            }
            setBottomAreaStatus(bottomAreaStatus, true)

            chart?.notifyResize()
            miniChart?.invalidate()
        }, 200)

        // Reports a portrait view to SiteCatalyst.
        track(false)
    }

    // LandscapeEventを受け取ると横向きの表示レイアウトに変更する。
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: LandscapeEvent) {

        // 親フラグメントのツールバー
        (parentFragment as? NGFragment)?.toolbar?.layoutParams?.also {
            // Height 0 collapses the parent toolbar; the landscape config and order buttons are
            // shown instead.
            it.height = 0
        }
        speedPanel?.isOrderParamVisible = false
        speedPanelLandscape?.isOrderParamVisible = false

        speedPanel?.visibility = View.INVISIBLE

        landscapeConfigButton?.visibility = View.VISIBLE
        landscapeOrderButton?.visibility = View.VISIBLE

        speedPanelLandscape?.streamingPanel?.isOrderLocked = App.isOrderLocked

        // After 200 ms the current status is reapplied with force so the landscape heights and
        // panel are used, and then both charts are resized and redrawn.
        Handler().postDelayed({
            setBottomAreaStatus(bottomAreaStatus, true)
            chart?.notifyResize()
            miniChart?.invalidate()
        }, 200)

        track(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: VisitorReadyEvent) {
        // Restarts everything for the unchanged target.
        setTarget(currencyPairCode, bidAsk, period)
    }

    //<editor-fold desc="SiteCatalyst計測">

    /**
     * isLandScape : 縦or横の識別用
     */
    fun track(isLandScape:Boolean = false) {
        // Nothing is sent without a chart. Otherwise the page name is picked from orientation and
        // mode, in the chart section for single chart and the order section for AS speed.
        getSiteCatalystParameter()?.let { map ->
            if (isLandScape) {
                if (isSingleChart) {
                    SiteCatalyst.shared.track("chart:single:width", "chart", map)
                }else {
                    SiteCatalyst.shared.track("order:as-chart:width:input", "order", map)
                }
            }else {
                if (isSingleChart) {
                    SiteCatalyst.shared.track("chart:single:height", "chart", map)
                }else {
                    SiteCatalyst.shared.track("order:as-chart:height:input", "order", map)
                }
            }
        }
    }

    /**
     * SiteCatalystに送信するパラメータを取得
     */
    private fun getSiteCatalystParameter(): Map<String, String>? {

        // eventLog joins the login tag, pair code, period and side. technical lists every trend
        // slot up to TRENDS_MAX, each followed by ':', and then every oscillator slot up to
        // OSCILLATORS_MAX, joined by ':' with no trailing separator.
        val chart = this.chart ?: return null
        // LIVE gives [member], DEMO gives [demo], and any other status adds nothing.
        val asLoginStatusString = if (App.loginStatus == LoginStatus.LIVE) "[member]" else if (App.loginStatus == LoginStatus.DEMO) "[demo]" else ""

        val eventLog = "$asLoginStatusString$currencyPairCode:$period($bidAsk)"

        // The login tag also prefixes the technical string.
        var technical = asLoginStatusString

        val barMode = chart.currentBar

        // テクニカル指標をSiteCatalystのテクニカル指標名に変換
        val trends = chart.currentTrends
        // Slots beyond the chart's active trends are filled by mapping an empty name, so the slot
        // count stays fixed. Example with two slots, only SMA active and a LIVE login:
        // "[member]sma:" followed by the filler name and ':'.
        for (index in 0..<ChartModel.TRENDS_MAX) {
            technical += (if (index < trends.size) {
                getTechnicalNameForSiteCatalyst(trends[index])
            }
            else{
                getTechnicalNameForSiteCatalyst("")
            })
            technical += ":"
        }

        val oscillators = chart.currentOscillators
        for (index in 0..<ChartModel.OSCILLATORS_MAX) {
            var tmp: String

            if (index < oscillators.size) {
                tmp = getTechnicalNameForSiteCatalyst(oscillators[index])
            }
            else{
                tmp = getTechnicalNameForSiteCatalyst("")
            }

            // Only the last oscillator slot goes without a separator.
            if (index == ChartModel.OSCILLATORS_MAX - 1) {
                technical += tmp
            } else {
                tmp += ":"
                technical += tmp
            }
        }

        // Each custom field and its paired variable carry the same string; r2 carries the chart's
        // current bar mode.
        return mapOf(
            "c16" to eventLog,
            "v16" to eventLog,
            "c17" to technical,
            "v17" to technical,
            "r2"  to barMode
        )
    }

    /**
     * Maps chart keys to short tracking names; unrecognised names map to "none".
     */
    private fun getTechnicalNameForSiteCatalyst(name: String): String {
        return when (name) {
            ChartKeys.SMA           -> "sma"        // 移動平均
            ChartKeys.EMA           -> "ema"
            ChartKeys.ICHIMOKU      -> "ichi"
            ChartKeys.PEAK_BOTTOM   -> "peak"
            ChartKeys.BOLLINGER     -> "boli"
            ChartKeys.PARABOLIC     -> "para"
            ChartKeys.MACD          -> "macd"
            ChartKeys.RSI           -> "rsi"
            ChartKeys.STOCHASTICS   -> "sto"
            ChartKeys.SLOW_STOCHASTICS  -> "slsto"
            ChartKeys.DMI           -> "dmi"
            ChartKeys.RCI           -> "rci"
            ChartKeys.BID_ASK_TICK  -> "bidask"
            else -> "none"   // 表示無し
        }
    }

    //</editor-fold>

    // region - NGChartListener

    override fun onChangeDisplayOHLC(chart: NGChartView, ohlc: OHLC?) {

        // A null bar leaves the legends as they are.
        ohlc?.let { displayOHLC(it) }
    }

    /**
     * Callbacks from the other chart view type are ignored.
     */
    override fun onChangeDisplayOHLC(chart: ChartView, ohlc: OHLC?) {
    }

    /**
     * Blanks every legend: an empty date, the placeholder text for the OHLC values and NaN for
     * both price labels.
     */
    private fun clearLegends() {

        dateLabel?.text = ""
        highLabel?.text = illegalValueString
        lowLabel?.text = illegalValueString
        openLabel?.text = illegalValueString
        closeLabel?.text = illegalValueString
        bidLabel?.setPrice(Double.NaN)
        askLabel?.setPrice(Double.NaN)
    }

    /**
     * Fills the legends from one bar of the current series, and prices that are zero or negative
     * show the placeholder. The bid label takes c on a BID series and v4 on an ASK series; the ask
     * label takes the opposite.
     */
    private fun displayOHLC(ohlc: OHLC) {

        val symbol = symbol(currencyPairCode)
        if (symbol == null) {
            clearLegends()
            return
        }
        // Local copies keep the side and period fixed for the whole update.
        val bidAsk = bidAsk
        val period = period

        val o = ohlc.o
        val h = ohlc.h
        val l = ohlc.l
        val c = ohlc.c
        val bid = if (bidAsk == BidAsk.BID) ohlc.c else ohlc.v4
        val ask = if (bidAsk == BidAsk.ASK) ohlc.c else ohlc.v4

        openLabel?.text = if (0.0 < o) symbol.formatPrice(o).toString() else illegalValueString
        highLabel?.text = if (0.0 < h) symbol.formatPrice(h).toString() else illegalValueString
        lowLabel?.text = if (0.0 < l) symbol.formatPrice(l).toString() else illegalValueString
        closeLabel?.text = if (0.0 < c) symbol.formatPrice(c).toString() else illegalValueString
        bidLabel?.decimalDigits = symbol.decimalDigits
        askLabel?.decimalDigits = symbol.decimalDigits
        bidLabel?.setPrice(if (0.0 < bid) bid else Double.NaN)
        askLabel?.setPrice(if (0.0 < ask) ask else Double.NaN)

        // Invalid bars show the placeholder. Valid bars show the date plus a suffix chosen by
        // period: nothing for DAY, WEEK and MONTH, hours-minutes-seconds for TICK, and
        // hours-minutes for every other period.
        if (ohlc.isValid()) {
            dateLabel?.text = "${ohlc.time.toStringValueEMD()} " + when (period) {
                Period.MONTH -> { "" }
                Period.WEEK -> { "" }
                Period.DAY -> { "" }
                Period.TICK -> { ohlc.time.toStringHMS() }
                else -> { ohlc.time.toStringHM() }
            }
        }else {
            dateLabel?.text = illegalValueString
        }
    }

    // endregion

    // region - var is1PlusTick: Boolean

    var is1PlusTick: Boolean = false
        set(value) {

            // The backing field is written before the comparison, so the value is stored even when
            // unchanged; the false set at declaration does not run this setter.
            val v = field
            field = value
            if (v == value) {
                return
            }

            // ミニチャートの高さをセットする
            val params = miniChart?.layoutParams
            (params as? LinearLayout.LayoutParams)?.let { p ->
                val height = if (value) BID_ASK_CHART_HEIGHT else 0
                // The mini chart is BID_ASK_CHART_HEIGHT tall when on and 0 when off; the layout
                // params are assigned back so the new height takes effect.
                p.height = height
                miniChart?.layoutParams = p
            }

            // Requests restart so the extra tick series is added or dropped. Before onViewCreated,
            // miniChart is null and the resize is skipped, but startAPI still runs.
            startAPI()
        }

    // endregion
}
