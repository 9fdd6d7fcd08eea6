/*
 * Runs the circle meter screen for one currency pair: a meter of the day's open, high, low and
 * close, a mini chart, sell and buy buttons with spread-adjusted rates, order settings, a chart
 * form image, and tutorial, disclaimer and profit overlays. onViewCreated binds the views after
 * load restores saved state. onResume calls updateTarget, which restarts the multiband, chart,
 * daily and streaming feeds; onReceiveResult tells their results apart by invoke ID. One Handler
 * carries the delayed steps. Order requests arrive as EventBus events, go out through
 * doASStreamingOrder or doAllSettlement and end in orderComplete. circlemeterClosing stops the
 * feeds, clears the Handler and saves.
 */
package jp.co.ixriria.ispeedfx.screens

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.OrderParam
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed1
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed2
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed3
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed4
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed5
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed6
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed7
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.isPageShowed8
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage1
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage2
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage3
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage4
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage5
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage6
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage7
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialMessage8
import jp.co.ixriria.ispeedfx.CircleMeterTutorialFragment.Companion.tutorialTextView
import jp.co.ixriria.ispeedfx.Commander
import jp.co.ixriria.ispeedfx.CustomAdapter
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.WalkThroughType
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.ChartTechnicalUpdate
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.dialogs.PeriodSelectDialog
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.dialogs.SymbolSelectDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHM
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHMS
import jp.co.ixriria.ispeedfx.foundation.extension.toStringValueEMD
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIASStreamingOrder
import jp.co.ixriria.ispeedfx.fxapi.APIAllSettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.CircleMeterBuyOrderEvent
import jp.co.ixriria.ispeedfx.ng.CircleMeterSellOrderEvent
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.HorizontalCurrencyPairView
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.NG
import jp.co.ixriria.ispeedfx.ng.NGFXViews
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.Symbol
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.ViewState
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.ChartConfigEvent
import jp.co.ixriria.ispeedfx.order.model.ASStreamingOrder
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterItem
import jp.co.ixriria.ispeedfx.parts.chart.MiniChartConfigFragment
import jp.co.ixriria.ispeedfx.util.SiteCatalyst
import jp.co.welvevik.ispeed_fx.R
import kotlin.math.sqrt
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val TAG = "CircleScreen"

class CircleScreen : NGFragment() {

    /**
     * Side of the last execution as read by orderComplete: SELL or BUY from the execution message,
     * and ALL for anything else, including the empty message left by all-settlement.
     */
    enum class SettlementType {
        SELL,
        BUY,
        ALL
    }

    override val layoutID = R.layout.fragment_circle

    /**
     * Activity-scoped ViewModel fetched in onAttach, so it outlives this fragment. load takes the
     * pair from it, save writes the pair back and calls saveTarget, and its chartData holds the
     * mini-chart bars.
     */
    lateinit var model: ASSpeedModel
    lateinit var mainActivity: MainActivity

    lateinit var circle_meter_tutorial_view_pager: ViewPager
    /**
     * The same pager as circle_meter_tutorial_view_pager, looked up again and given its adapter in
     * setTutorial. The prev and next buttons use this reference, so setTutorial must have run
     * before they are pressed.
     */
    lateinit var circleMeterTutorialViewPager: ViewPager
    /**
     * Pair on screen; set from the model in load and afterwards only by updateTarget, which also
     * restarts the feeds for it.
     */
    var currencyPairCode: Int = 0
    var isDisclaimerChecked = false
    var isTutorialChecked = false

    lateinit var circleMeterView: CircleMeterView
    /**
     * Handles of the two chart requests started in startAPI, and stopAPI stops and nulls both.
     * chartDataAPI fetches the chosen period for the mini chart, and circleDataAPI fetches daily
     * bars for the meter.
     */
    var chartDataAPI: NGAPIGetChartData? = null
    private var circleDataAPI: NGAPIGetChartData? = null

    lateinit var performance_screen_over: FrameLayout
    lateinit var mini_chart: MiniChartView

    /**
     * Created anew on each getChartForm call; the background task only reads its url.
     */
    private var httpGet: HttpGet? = null
    private val URL_NAME = "CircleMeterChartFolio"
    /**
     * An AsyncTask can be executed once only, so getChartForm swaps in a fresh instance once this
     * one is running or finished. Its PENDING status also tells onReceiveResult that polling has
     * not started yet.
     */
    var chartFormAnalysisTask = ChartFormAnalysisTask()

    /**
     * Raw chart form response, written on the background thread and read on the main thread by
     * chartFormAnalysis from onPostExecute. A not-found response clears it; other failures keep
     * the previous body.
     */
    private var getChartFormJson = ""

    /**
     * Key of this screen's entry in App.orderParams: load reads it, save writes it, and
     * updateTarget removes it when the pair changes.
     */
    private val orderParamKey = ""
    /**
     * Shared by every delayed step of the fragment, so circlemeterClosing can drop all pending
     * callbacks with one removeCallbacksAndMessages(null).
     */
    private var handler = Handler()
    /**
     * Delay in milliseconds before the next chart form fetch, scheduled from onPostExecute.
     */
    private val GET_CHART_FORM_INTERVAL = 5000L
    /**
     * Holds the daily bars for the meter, kept apart from model.chartData so the mini chart's
     * period does not change the meter.
     */
    private val chartDataManager = ChartDataManager()
    /**
     * Floored pips at or above this value make orderComplete use the pattern vibration and start
     * the animation at profitAnimation2.
     */
    private val PERFORMANCE_CHANGE_BORDER_PL_PIPS = 300

    /**
     * IDs of the running mini-chart and daily chart requests, set back to 0 by stopAPI;
     * onReceiveResult compares api.invokeID against them.
     */
    private var chartInvokeID = 0
    private var circleInvokeID = 0

    /**
     * An execution rate label is hidden 3000 ms after orderComplete shows it.
     */
    private val EXECUTION_RATE_TEXT_GONE_TIME = 3000L
    /**
     * Length in milliseconds of the lock-look flash on the buttons after a fill.
     */
    private val ORDER_BUTTON_MOMENT_GRAYOUT_TIME = 200L

    /**
     * Bars requested by both chart calls in startAPI, read from Env.
     */
    private val NUMBER_OF_BARS = Env.int_("NumberOfMiniChartRequestBars")
    lateinit var chartPanel: ChartFragment
    lateinit var miniChart: MiniChartView

    lateinit var bid_ask_button: Button
    /**
     * Last bid close (c) and ask close (v4) of the mini-chart bars. updateTarget resets them to
     * NaN, and setRate does nothing until both are non-zero and not NaN again.
     */
    private var bid = Double.NaN
    private var ask = Double.NaN

    lateinit var closing_price_text: TextView
    lateinit var orderable_quantity_value_text: TextView
    lateinit var spread_value_text: TextView
    lateinit var circle_meter_disclaimer_agree: Button
    lateinit var circle_meter_disclaimer_disagree: Button

    lateinit var circleMeterSellButtonView: CircleMeterBuySellButtonView
    lateinit var circleMeterBuyButtonView: CircleMeterBuySellButtonView

    /**
     * While true, new highs or lows do not vibrate. It is set after a vibration and cleared 60000
     * ms later, so there is at most one high/low vibration per minute.
     */
    private var isRateUpdateVibratorLock = false
    private val RATE_UPDATE_VIBRATOR_LOCK_TIME = 60000L
    /**
     * Message of the last fill. orderComplete cuts the side character and the rate text out of it,
     * and doAllSettlement leaves it empty.
     */
    private var executionMessage = ""

    private var profitValue = ""
    private var plPipsValue = ""

    /**
     * Tutorial page index from 0 to 7, kept in step with the pager by onPageSelected and by the
     * prev and next buttons.
     */
    var currentViewPage = 0
    lateinit var tutorial_frame_over: LinearLayout
    lateinit var tutorial_start_button: Button
    lateinit var tutorial_skip_button: Button
    lateinit var tutorial_indicator: LinearLayout
    lateinit var disclaimer_frame_over: LinearLayout

    lateinit var profit_performance_switch: SwitchCompat
    lateinit var profitPerformanceSwitch: SwitchCompat
    lateinit var profit_performance_value: TextView

    /**
     * Startup values for the three switches, restored by load and applied in setPerformanceSwitch;
     * save reads the switches themselves, not these flags.
     */
    private var isProfitPerformanceChecked = false

    lateinit var symbol_button: Button
    lateinit var period_button: Button
    lateinit var prev_indicator_button: Button
    lateinit var next_indicator_button: Button
    lateinit var asspeed_image: ImageView
    lateinit var opening_price_text: TextView
    lateinit var low_price_text: TextView
    lateinit var high_price_text: TextView
    lateinit var miniChartConfigPanel: MiniChartConfigFragment
    lateinit var horizontalCurrencyPairView: HorizontalCurrencyPairView
    /**
     * Bid and ask open, high, low and close of the last daily bar. changeBidAskRate redisplays
     * them when the side flips, without waiting for new data.
     */
    private var openingPriceBid: Double = 0.0
    private var openingPriceAsk: Double = 0.0
    private var closingPriceBid: Double = 0.0
    private var closingPriceAsk: Double = 0.0
    /**
     * Running extremes per side since the last reset, used to spot a new high or low. 0.0 means
     * unset: the next update only seeds the value, so a fresh screen or a side switch does not
     * flash.
     */
    private var currentHighRateBid: Double = 0.0
    private var currentHighRateAsk: Double = 0.0
    private var currentLowRateBid: Double = 0.0
    private var currentLowRateAsk: Double = 0.0
    private var highPriceBid: Double = 0.0
    private var highPriceAsk: Double = 0.0
    private var lowPriceBid: Double = 0.0
    private var lowPriceAsk: Double = 0.0
    /**
     * Flashes done in the current high or low flash sequence; reset to 0 when the sequence ends.
     */
    private var lowTextFlashCounter = 0
    private var highTextFlashCounter = 0
    /**
     * Two flashes of 250 ms yellow and 250 ms white each, about one second per sequence.
     */
    private val LOW_TEXT_FLASH_COUNT = 2
    private val HIGH_TEXT_FLASH_COUNT = 2
    private val HIGH_LOW_TEXT_FLASH_TIME = 250L
    lateinit var order_setting_circle: Button
    lateinit var all_payments_button: Button
    lateinit var market_image: ImageView
    lateinit var time_text: TextView
    lateinit var disclaimer_title_text: TextView
    lateinit var disclaimer_message_text: TextView
    lateinit var day_text: TextView
    lateinit var orderable_quantity_text: TextView
    lateinit var order_quantity_text: TextView
    lateinit var order_quantity_display_text: TextView
    lateinit var high_low_notification_switch: SwitchCompat
    lateinit var highLowNotificationSwitch: SwitchCompat
    private var isHighLowNotificationChecked = false
    lateinit var profit_notification_switch: SwitchCompat
    lateinit var profitNotificationSwitch: SwitchCompat
    private var isProfitNotificationChecked = false
    lateinit var order_config_circle_frame: LinearLayout
    lateinit var order_config_circle_frame_over: LinearLayout
    lateinit var order_quantity_unit_button: Button
    lateinit var slippage_input: NumericInput
    lateinit var chart_form_text: TextView
    lateinit var order_config_circle_frame_close_text: TextView
    /**
     * NaN until load sets it from the saved order params, the pair's custom parameter or the 0.3
     * default.
     */
    private var slippageValue: Double = Double.NaN
    lateinit var chart_config_circle: ImageButton
    lateinit var chart_config_circle_frame: LinearLayout
    lateinit var chart_config_circle_frame_over: LinearLayout

    lateinit var chart_form_image: ImageView
    lateinit var chart_form_text_dummy: TextView
    lateinit var chart_form_image_dummy: ImageView
    lateinit var horizontalCurrencyPairViewDummy: HorizontalCurrencyPairView
    lateinit var chart_impossible_config_circle_frame: LinearLayout
    lateinit var chart_impossible_config_circle_frame_close_text: TextView

    private lateinit var positionInfoView: PositionInfoView

    private lateinit var streamingAllSettlementConfirmDialog: StreamingAllSettlementConfirmDialog

    /**
     * ID of the multiband setting feed whose rows fill multiBandInfo.
     */
    private var multiBandInfoInvokeID = 0
    /**
     * Whether quantity entry runs in steps of 1000 rather than 10000. It is derived from
     * quantityValue % 10000 and copied back from the input after each unit toggle.
     */
    private var is1000 = false
    /**
     * Per-pair margin from Symbols, the divisor in calculateOrderableQuantity.
     */
    private var margin = 0.0

    /**
     * Set when setMiniChartData finds no symbol for the pair; save then returns without writing
     * anything.
     */
    private var isActivityKill = false
    /**
     * Becomes true on the first mini-chart result with bars. It limits the track call to once and
     * decides whether circlemeterClosing stops the button arcs.
     */
    private var viewComplete = false
    protected var numberOfDisplay = Env.int_("NumberOfMyPageSmallChartBars")
    var period: Period = Period.DAY
    /**
     * Spread row chosen by setRate for the current pair and quantity. It keeps the old row when
     * MultiBand.getSpread returns null, and onReceiveResult adds its spreads to the raw rates.
     */
    private var multiBandRow: APIGetMultibandSetting.Row? = null
    /**
     * Rows of the latest multiband result, replaced whole on each result.
     */
    private var multiBandInfo: List<BaseRow> = ArrayList()

    private var orderQuantityInputTextSize = dpToPxFloat(7)

    private var bidAsk = BidAsk.BID
    private var orderableQuantity: Long = 0
    /**
     * Null only before load, which sets it on every path; the !! reads after load rely on that.
     */
    private var quantityValue: Int? = null
    private var streamingAPI: StreamingAPI? = null

    /**
     * Raw rates plus the multiband spreads, computed in onReceiveResult and passed to the position
     * view. They are NaN until the first chart result.
     */
    private var multiBandRateBid = Double.NaN
    private var multiBandRateAsk = Double.NaN
    private lateinit var slippageInput: NumericInput
    private lateinit var orderQuantityInput: NumericInput
    private lateinit var orderQuantityUnitButton: Button
    private lateinit var buyButton: CircleStreamingButton
    private lateinit var sellButton: CircleStreamingButton
    private lateinit var orderLock: ImageView

    /**
     * Runs one chart form fetch. It is posted by updateTarget, by early chart results and by
     * onPostExecute every 5 s.
     */
    private val getChartFormRunnable = Runnable { getChartForm() }

    /**
     * Hide the execution rate labels through the companion fields, so they act on whichever views
     * setCircleMeterAddOtherView bound last.
     */
    private val executionSellRateTextGONERunnable = Runnable {
        executionSellRateText!!.visibility = View.GONE
    }

    private val executionBuyRateTextGONERunnable = Runnable {
        executionBuyRateText!!.visibility = View.GONE
    }

    /**
     * Ends the 200 ms lock-look flash by restoring the unlocked button drawables.
     */
    private val orderButtonColorReturnRunnable = Runnable { buySellButtonColorChangeToUnLockColor() }

    /**
     * Ends the one-minute vibration lock.
     */
    private val rateUpdateVibratorUnLockRunnable = Runnable { isRateUpdateVibratorLock = false }

    // Flashes the high text yellow, alternating with highTextNoFlashRunnable
    private val highTextFlashRunnable: Runnable = Runnable {
        circleHighText!!.setTextColor(Color.YELLOW)
        // The counter rises once per yellow phase; highTextNoFlashRunnable compares it against
        // HIGH_TEXT_FLASH_COUNT.
        highTextFlashCounter++
        handler.removeCallbacksAndMessages(highTextNoFlashRunnable)
        handler.postDelayed(highTextNoFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
    }

    // Restores the high text to white and repeats until HIGH_TEXT_FLASH_COUNT flashes
    private val highTextNoFlashRunnable = Runnable {
        circleHighText!!.setTextColor(Color.WHITE)
        // Trace with a count of 2: yellow (counter 1), white, yellow (counter 2), white. Then 2 <
        // 2 fails and the counter returns to 0, giving two flashes over about one second.
        if (highTextFlashCounter < HIGH_TEXT_FLASH_COUNT) {
            handler.removeCallbacksAndMessages(highTextFlashRunnable)
            handler.postDelayed(highTextFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
        } else {
            highTextFlashCounter = 0
        }
    }

    // Flashes the low text yellow, alternating with lowTextNoFlashRunnable
    private val lowTextFlashRunnable: Runnable = Runnable {
        circleLowText!!.setTextColor(Color.YELLOW)
        lowTextFlashCounter++
        handler.removeCallbacksAndMessages(lowTextNoFlashRunnable)
        handler.postDelayed(lowTextNoFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
    }

    // Restores the low text to white and repeats until LOW_TEXT_FLASH_COUNT flashes
    private val lowTextNoFlashRunnable = Runnable {
        circleLowText!!.setTextColor(Color.WHITE)
        if (lowTextFlashCounter < LOW_TEXT_FLASH_COUNT) {
            handler.removeCallbacksAndMessages(lowTextFlashRunnable)
            handler.postDelayed(lowTextFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
        } else {
            lowTextFlashCounter = 0
        }
    }

    /**
     * Static, so shared by all instances of the screen. setCircleMeterAddOtherView reassigns the
     * views from the current layout, and the runnables and orderComplete reach them through these
     * fields.
     */
    companion object {
        private var circleHighText: TextView? = null
        private var circleLowText: TextView? = null
        private var executionBuyRateText: TextView? = null
        private var executionSellRateText: TextView? = null
        /**
         * Written by orderComplete and passed to profitAnimation1.
         */
        private var settlementType = SettlementType.SELL
    }


    /**
     * Binds the lateinit view fields from the inflated layout. onViewCreated calls it first
     * because nearly every later step touches these fields.
     */
    fun setView(view: View) {

        this.chart_config_circle = view.findViewById(R.id.chart_config_circle)
        this.market_image = view.findViewById(R.id.market_image)
        this.asspeed_image = view.findViewById(R.id.asspeed_image)
        this.mini_chart = view.findViewById(R.id.mini_chart)
        this.chart_config_circle_frame_over = view.findViewById(R.id.chart_config_circle_frame_over)
        this.chart_config_circle_frame = view.findViewById(R.id.chart_config_circle_frame)
        this.profit_performance_switch = view.findViewById(R.id.profit_performance_switch)
        this.profit_notification_switch = view.findViewById(R.id.profit_notification_switch)
        this.high_low_notification_switch = view.findViewById(R.id.high_low_notification_switch)
        this.order_quantity_display_text = view.findViewById(R.id.order_quantity_display_text)
        this.symbol_button = view.findViewById(R.id.symbol_button)
        this.bid_ask_button = view.findViewById(R.id.bid_ask_button)
        this.orderable_quantity_value_text = view.findViewById(R.id.orderable_quantity_value_text)
        this.day_text = view.findViewById(R.id.day_text)
        this.time_text = view.findViewById(R.id.time_text)
        this.opening_price_text = view.findViewById(R.id.opening_price_text)
        this.high_price_text = view.findViewById(R.id.high_price_text)
        this.low_price_text = view.findViewById(R.id.low_price_text)
        this.closing_price_text = view.findViewById(R.id.closing_price_text)
        this.order_quantity_text = view.findViewById(R.id.order_quantity_text)
        this.orderable_quantity_text = view.findViewById(R.id.orderable_quantity_text)
        this.period_button = view.findViewById(R.id.period_button)
        this.order_quantity_unit_button = view.findViewById(R.id.order_quantity_unit_button)

        this.chart_impossible_config_circle_frame =
            view.findViewById(R.id.chart_impossible_config_circle_frame)
        this.order_setting_circle = view.findViewById(R.id.order_setting_circle)
        this.order_config_circle_frame_over =
            view.findViewById(R.id.order_config_circle_frame_over)
        this.order_config_circle_frame = view.findViewById(R.id.order_config_circle_frame)
        this.all_payments_button = view.findViewById(R.id.all_payments_button)
        this.slippage_input = view.findViewById(R.id.slippage_input)
        this.chart_impossible_config_circle_frame_close_text =
            view.findViewById(R.id.chart_impossible_config_circle_frame_close_text)

        this.tutorial_start_button = view.findViewById(R.id.tutorial_start_button)
        this.tutorial_frame_over = view.findViewById(R.id.tutorial_frame_over)

        this.order_config_circle_frame_close_text =
            view.findViewById(R.id.order_config_circle_frame_close_text)

        this.performance_screen_over = view.findViewById(R.id.performance_screen_over)

        this.prev_indicator_button = view.findViewById(R.id.prev_indicator_button)
        this.next_indicator_button = view.findViewById(R.id.next_indicator_button)

        this.circle_meter_tutorial_view_pager =
            view.findViewById(R.id.circle_meter_tutorial_view_pager)
        this.tutorial_skip_button = view.findViewById(R.id.tutorial_skip_button)
        this.circle_meter_disclaimer_agree = view.findViewById(R.id.circle_meter_disclaimer_agree)
        this.disclaimer_frame_over = view.findViewById(R.id.disclaimer_frame_over)
        this.circle_meter_disclaimer_disagree =
            view.findViewById(R.id.circle_meter_disclaimer_disagree)
        this.tutorial_indicator = view.findViewById(R.id.tutorial_indicator)
        this.disclaimer_title_text = view.findViewById(R.id.disclaimer_title_text)
        this.disclaimer_message_text = view.findViewById(R.id.disclaimer_message_text)

        this.chart_form_image_dummy = view.findViewById(R.id.chart_form_image_dummy)
        this.chart_form_text_dummy = view.findViewById(R.id.chart_form_text_dummy)
        this.spread_value_text = view.findViewById(R.id.spread_value_text)

        this.profit_performance_value = view.findViewById(R.id.profit_performance_value)
        this.chart_form_image = view.findViewById(R.id.chart_form_image)
        this.chart_form_text = view.findViewById(R.id.chart_form_text)

    }

    /**
     * ViewModelProviders.of with the activity gives the instance shared by every fragment of that
     * activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        model = ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java)
    }

    /**
     * Order matters here. load needs model from onAttach and sets quantityValue, which
     * setOrderQuantity reads. setCircleMeterAddOtherView creates the meter and button views before
     * setMiniChartLayout reads the meter radius and setBuySellButtonOrderLock sets their
     * drawables. setOrderQuantity assigns orderQuantityInput before setOrderQuantityDisplay,
     * setTextSize and setClickListener use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mainActivity = context as MainActivity

        setView(view)
        load()

        setStatusBar()
        setWidthInset()

        setCircleMeterAddOtherView()
        setScreenTransitionImageColor()
        setPositionInfoView()
        setMiniChartLayout()
        setMiniChartData()
        setMiniChartSettingButton()

        setOrderLock()
        setBuySellButton()
        setBuySellButtonOrderLock()
        setPerformanceSwitch()
        setSlippage()
        setCurrencyPairCode()
        setBidAsk()
        setOrderQuantity()
        setOrderQuantityDisplay()
        setOrderableQuantity()
        setTextSize()
        setClickListener()
        setFristTimeRun()
    }

    /**
     * The pair passed equals the current one, so updateTarget keeps quantity and slippage and only
     * relocks the buttons, restarts the feeds and fetches the chart form.
     */
    override fun onResume() {
        super.onResume()

        //Orderable Quantity
        setOrderableQuantity()

        updateTarget(currencyPairCode, period, bidAsk)
    }

    /**
     * Stops the feeds, cancels pending work and saves whenever the screen leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        circlemeterClosing()
    }

    /**
     * Fullscreen is switched on here; the market, ASSpeed and disagree handlers clear it again
     * before leaving.
     */
    fun setStatusBar() {
        mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * From VANILLA_ICE_CREAM on, pads the left edge of fragment_circle_top by
     * App.displayCutoutTop; older versions keep the layout unchanged.
     */
    fun setWidthInset() {
        //ディセプレイカットへの対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val constraintLayout =
                requireView().findViewById<FrameLayout>(R.id.fragment_circle_top)

            constraintLayout.setPadding(App.displayCutoutTop, 0, 0, 0)
        }
    }

    //追加してほかのviewを設定する。
    @SuppressLint("ClickableViewAccessibility")
    fun setCircleMeterAddOtherView() {

        //各viewを初期する
        circleMeterView = CircleMeterView(context)
        // Two instances of one class; the buysellType set at the end of this method decides which
        // way each one sweeps its arc.
        circleMeterSellButtonView = CircleMeterBuySellButtonView(context)
        circleMeterBuyButtonView = CircleMeterBuySellButtonView(context)
        horizontalCurrencyPairView = HorizontalCurrencyPairView(requireContext())
        horizontalCurrencyPairViewDummy = HorizontalCurrencyPairView(requireContext())

        val circleLayout = requireView().findViewById<FrameLayout>(R.id.circle_frame)
        val buttonLayout1 = requireView().findViewById<FrameLayout>(R.id.button_frame1)
        val buttonLayout2 = requireView().findViewById<FrameLayout>(R.id.button_frame2)
        val frameLayout = requireView().findViewById<FrameLayout>(R.id.currency_pair_Frame)
        val frameLayoutDummy =
            requireView().findViewById<FrameLayout>(R.id.currency_pair_Frame_dummy)


        // The created views go into placeholder frames of the layout; the dummy pair view feeds
        // the disclaimer preview.
        circleLayout.addView(circleMeterView)
        buttonLayout1.addView(circleMeterSellButtonView)
        buttonLayout2.addView(circleMeterBuyButtonView)
        frameLayout.addView(horizontalCurrencyPairView)
        frameLayoutDummy.addView(horizontalCurrencyPairViewDummy)

        horizontalCurrencyPairView.isCallFromCircleMeter = true
        horizontalCurrencyPairView.isDisplayCountryName = false
        horizontalCurrencyPairViewDummy.isCallFromCircleMeter = true
        horizontalCurrencyPairViewDummy.isDisplayCountryName = false


        // Bring the high/low texts above the overlaying frames
        circleHighText = requireView().findViewById<TextView>(R.id.circle_high_text)
        circleHighText!!.bringToFront()

        circleLowText = requireView().findViewById<TextView>(R.id.circle_low_text)
        circleLowText!!.bringToFront()

        executionSellRateText =
            requireView().findViewById<TextView>(R.id.execution_sell_rate_text)
        // The execution rate labels start hidden; orderComplete shows one for 3000 ms after each
        // fill.
        executionSellRateText!!.visibility = View.GONE
        executionBuyRateText =
            requireView().findViewById<TextView>(R.id.execution_buy_rate_text)
        executionBuyRateText!!.visibility = View.GONE

        // SELL_BUTTON sweeps clockwise and BUY_BUTTON anticlockwise.
        circleMeterSellButtonView.buysellType = CircleMeterBuySellButtonView.BuySellType.SELL_BUTTON

        circleMeterBuyButtonView.buysellType = CircleMeterBuySellButtonView.BuySellType.BUY_BUTTON


    }

    /**
     * SRC_IN keeps each icon's shape and paints it in the toolbar tint.
     */
    fun setScreenTransitionImageColor() {
        this.chart_config_circle.setColorFilter(Skin.toolbarTint, PorterDuff.Mode.SRC_IN)
        this.market_image.setColorFilter(Skin.toolbarTint, PorterDuff.Mode.SRC_IN)
        this.asspeed_image.setColorFilter(Skin.toolbarTint, PorterDuff.Mode.SRC_IN)
    }

    /**
     * Clears the position panel; setPositionInfo refills it from streaming results.
     */
    fun setPositionInfoView() {
        positionInfoView = requireView().findViewById<PositionInfoView>(R.id.position_info)
        positionInfoView?.clear()
    }

    /**
     * Sizes the mini chart as a square from the meter radius, read right after the meter was
     * created. Example: sqrt(1.55) is about 1.245, so a radius of 200 px gives a side of 249 px.
     */
    fun setMiniChartLayout() {
        // Square mini chart sized from the circle meter radius
        val miniChartSize = sqrt(1.55) * circleMeterView.circleRadius
        miniChart = requireView().findViewById<MiniChartView>(R.id.mini_chart)
        mini_chart.bringToFront()
        miniChart.layoutParams.width = miniChartSize.toInt()
        miniChart.layoutParams.height = miniChartSize.toInt()
    }

    /**
     * Without a symbol for the pair, sets isActivityKill so that later saves are skipped, and
     * returns before configuring the chart.
     */
    fun setMiniChartData() {
        val s = (symbol(this.currencyPairCode)
            ?: // No currency pair. Exit...
            run {
                this.isActivityKill = true
                return
            })

        val miniChart = this.miniChart
        miniChart.period = miniChart.period
        miniChart.numberOfDisplay = miniChart.numberOfDisplay
        miniChart.drawXSideBorder = true


        // Digits follow the pair; candle bars with SMA are set before miniChartPreferencesLoad
        // runs.
        miniChart.decimalDigits = s.decimalDigits
        miniChart.barType = ChartKeys.CANDLE
        miniChart.technicalType = ChartKeys.SMA
        miniChart.miniChartPreferencesLoad()

    }

    fun setMiniChartSettingButton() {
        this.miniChartConfigPanel = MiniChartConfigFragment()
        // The panel is the child fragment in config_panel. closeView1 and closeView2 are the
        // overlay and frame that the chart_config_circle handler makes visible.
        this.miniChartConfigPanel = childFragmentManager.findFragmentById(R.id.config_panel) as MiniChartConfigFragment
        this.miniChartConfigPanel.chart = this.miniChart
        this.miniChartConfigPanel.closeView1 = this.chart_config_circle_frame_over
        this.miniChartConfigPanel.closeView2 = this.chart_config_circle_frame

        miniChartConfigPanel.setup(miniChart, false)


    }

    /**
     * The lock icon follows the app-wide App.isOrderLocked, which setOrderLockChange toggles.
     */
    fun setOrderLock() {
        orderLock = requireView().findViewById<ImageView>(R.id.streaming_order_lock_button)
        if (App.isOrderLocked) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
        } else {
            orderLock?.setImageResource(R.drawable.order_lock_off)
        }
    }

    /**
     * Fetches the streaming buttons whose rate fields the order events read, and raises them
     * within their parent.
     */
    fun setBuySellButton() {
        sellButton = requireView().findViewById<CircleStreamingButton>(R.id.sell_button)
        sellButton?.bringToFront()
        buyButton = requireView().findViewById<CircleStreamingButton>(R.id.buy_button)
        buyButton?.bringToFront()
    }

    /**
     * Applies the lock state to both drawn buttons and the all-settlement button at startup.
     */
    fun setBuySellButtonOrderLock() {
        if (App.isOrderLocked) {
            buySellAllSettlementButtonColorChangeToLockColor()
        } else {
            buySellAllSettlementButtonColorChangeToUnLockColor()
        }
    }

    /**
     * Restores the three switches from the flags that load read out of ViewState.
     */
    fun setPerformanceSwitch() {
        profit_performance_switch.setChecked(isProfitPerformanceChecked)
        profit_notification_switch.setChecked(isProfitNotificationChecked)
        high_low_notification_switch.setChecked(isHighLowNotificationChecked)

    }

    /**
     * The rule is set first, so the value is entered under slippageRule.
     */
    fun setSlippage() {
        slippageInput = requireView().findViewById(R.id.slippage_input)
        slippageInput?.rule = NumericRule.slippageRule()
        slippage_input.setValue(slippageValue)

    }

    /**
     * Sets up quantity entry with quantityRule, then the value from load. The input's own
     * 1000/10000 toggle is hidden; order_quantity_unit_button shows its label instead, and the
     * click handler in setClickListener does the switching.
     */
    fun setOrderQuantity() {
        orderQuantityInput = requireView().findViewById(R.id.order_quantity_input)

        orderQuantityUnitButton = requireView().findViewById(R.id.order_quantity_unit_button)


        orderQuantityInput!!.rule = NumericRule.quantityRule()
        orderQuantityUnitButton = orderQuantityInput!!.x1000OrX10000Button!!
        order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
        orderQuantityInput!!.x1000OrX10000Button!!.visibility = View.GONE
        // Example: quantityValue 15000 leaves 5000, so the input switches to is1000 while keeping
        // the value. A value of 10000 leaves 0, and the step stays as built.
        if (quantityValue!! % 10000 != 0) {
            orderQuantityInput?.setIs1000(is1000, keepValue = true, doInvokeListener = false)
            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
        }
        orderQuantityInput!!.value = quantityValue!!.toDouble()
    }

    /**
     * Locale.JAPAN with %,d groups thousands, so 15000 shows as 15,000.
     */
    fun setOrderQuantityDisplay() {
        val quantity = orderQuantityInput!!.value.toInt()
        order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", quantity)
    }

    fun setCurrencyPairCode() {
        // The symbol text shrinks between 2 and 24 px in 1 px steps to fit; unit 0 is
        // TypedValue.COMPLEX_UNIT_PX.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(symbol_button, 2, 24, 1, 0)

        val symbol = symbol(this.currencyPairCode)
        // Without a symbol, the button keeps its previous text.
        if (symbol != null) {
            symbol_button.text = symbol.name
        }

        horizontalCurrencyPairView.visibility = View.VISIBLE
        horizontalCurrencyPairView.currencyPairCode = this.currencyPairCode
    }

    fun setBidAsk() {
        bid_ask_button.text = bidAsk.labelString.toString()
    }

    /**
     * Called on resume, on login and after each streaming result, so margin and order power are
     * read fresh each time.
     */
    fun setOrderableQuantity() {
        margin = Symbols.getMargin(this.currencyPairCode)
        orderableQuantity = calculateOrderableQuantity(margin)
        if (this.orderableQuantity >= 0) {
            orderable_quantity_value_text.text =
                    String.format(Locale.JAPAN, "%,d", this.orderableQuantity)
        }
    }

    /**
     * Fixed sizes in dp: 11 for the info labels and 18 for the quantity value button.
     */
    fun setTextSize() {
        day_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        time_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        opening_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        high_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        low_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        closing_price_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        order_quantity_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        order_quantity_display_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        orderable_quantity_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        orderable_quantity_value_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11F)
        if (orderQuantityInput != null) {
            orderQuantityInput!!.valueButton!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        }
    }

    /**
     * Flips App.isOrderLocked. Unlocking needs a login: when logged out, the login dialog opens,
     * the flag goes back to true, and the icon and colours stay locked.
     */
    fun setOrderLockChange() {
        App.isOrderLocked = !App.isOrderLocked
        if (App.isOrderLocked) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
            buySellAllSettlementButtonColorChangeToLockColor()
        } else {
            if (!App.isLogin()) {
                App.showLoginDialog()
                App.isOrderLocked = true
                return
            }
            orderLock?.setImageResource(R.drawable.order_lock_off)
            buySellAllSettlementButtonColorChangeToUnLockColor()
        }
    }

    /**
     * Wires every control. It must run after setOrderQuantity because it uses orderQuantityInput
     * with !!.
     */
    fun setClickListener() {
        symbol_button?.setOnClickListener { _ -> SymbolSelectDialog.newInstance(currencyPairCode).show(childFragmentManager, "SymbolSelectDialog") }
        period_button.setOnClickListener { _ -> PeriodSelectDialog.newInstance(period).show(childFragmentManager, "PeriodSelectDialog") }
        // Flipping the side also clears the running highs and lows, so the next meter update
        // reseeds them instead of comparing bid values against ask values.
        bid_ask_button.setOnClickListener { _ ->
            switchBidAsk()
            resetCurrentHighLowRate()
        }

        orderLock?.setOnClickListener { _ -> setOrderLockChange() }

        // Before the market tab opens, closing stops the feeds and saves; then fullscreen is
        // cleared and the activity is forced to portrait.
        market_image.setOnClickListener {
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            mainActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            mainActivity.selectTab(NG.TAB_TAG_MARKET)
        }

        // The model.currencyPairCode used in the command was written by save inside
        // circlemeterClosing just before.
        asspeed_image.setOnClickListener {
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val commandString = "open ${NGFXViews.asSpeed} ${model.currencyPairCode} ${model.period} ${model.bidAsk}"
            Commander.runCommand(commandString)
        }

        // When the rule allows both steps, flips is1000 and resets the value to the step size
        // (1,000 or 10,000). It then calls the listener as user input would, so the display and
        // rates refresh. Afterwards the label, quantityValue and is1000 copy the input's state.
        order_quantity_unit_button?.setOnClickListener { _ ->
            if (orderQuantityInput?.rule!!.use1000Or10000) {
                orderQuantityInput?.apply { setIs1000(!is1000) }
                orderQuantityInput?.apply { value = (if (is1000) 1_000 else 10_000).toDouble() }
                orderQuantityInput?.listener?.onChangeValueByUserInput(orderQuantityInput!!)
            }
            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
            order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", orderQuantityInput!!.value.toInt())
            quantityValue = orderQuantityInput!!.value.toInt()
            is1000 = orderQuantityInput!!.is1000
        }

        // Quantity changes rerun setRate because the multiband spread row depends on the quantity.
        orderQuantityInput!!.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                order_quantity_display_text.text = String.format(Locale.JAPAN, "%,d", orderQuantityInput!!.value.toInt())
                order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text
                quantityValue = orderQuantityInput!!.value.toInt()
                setRate()
            }
        }

        // For TICK, chart_impossible_config_circle_frame replaces the chart settings panel.
        chart_config_circle?.setOnClickListener {
            if (period == Period.TICK) {
                chart_config_circle_frame_over.visibility = View.VISIBLE
                chart_impossible_config_circle_frame.visibility = View.VISIBLE
                chart_config_circle_frame.visibility = View.GONE
            } else {
                chart_config_circle_frame_over.visibility = View.VISIBLE
                chart_config_circle_frame.visibility = View.VISIBLE
                chart_impossible_config_circle_frame.visibility = View.GONE
            }
        }
        order_setting_circle?.setOnClickListener {
            order_config_circle_frame_over.visibility = View.VISIBLE
            order_config_circle_frame.visibility = View.VISIBLE
        }
        // All-settlement needs a login and an unlocked order lock. When locked, the user is asked
        // whether to unlock; otherwise a confirmation dialog runs doAllSettlement only on a
        // positive answer.
        all_payments_button?.setOnClickListener { it ->
            if (!App.isLogin()) {
                App.showLoginDialog()
            } else if (App.isOrderLocked) {
                confirmOrderLock()
            } else {
                SiteCatalyst.shared.track("order:circle:close:all:confirm", "order")
                App.showConfirmAllSettlement(requireContext(), currencyPairCode, true) {
                    if (it) doAllSettlement()
                }
            }
        }
        // slippageValue follows the input, so createOrder and save pick up the latest value.
        slippage_input.listener = object : NumericInput.Adapter() {
            override fun onChangeValueInNumericInputView(sender: NumericInput) {
                slippageValue = sender.value
            }
        }

        chart_impossible_config_circle_frame_close_text.setOnClickListener {
            chart_config_circle_frame_over.visibility = View.GONE
            chart_impossible_config_circle_frame.visibility = View.GONE
        }

        // Restarting the tutorial clears the shown flags first, so each page animates its message
        // again.
        tutorial_start_button.setOnClickListener {
            tutorial_frame_over.visibility = View.VISIBLE
            resetTutorial()
            setTutorial()
        }

        profit_performance_switch.setOnCheckedChangeListener { _, _ -> }
        profit_notification_switch.setOnCheckedChangeListener { _, _ -> }
        high_low_notification_switch.setOnCheckedChangeListener { _, _ -> }

        order_config_circle_frame_close_text.setOnClickListener {
            order_config_circle_frame_over.visibility = View.GONE
            order_config_circle_frame.visibility = View.GONE
        }

        // A tap on the profit overlay ends the animation early.
        performance_screen_over.setOnClickListener {
            profitAnimationClose()
        }

        // buttonCall tells the pager listener that the change came from a button, so
        // onPageSelected skips pageSelectedMessageSet and the idle callback skips the animation.
        // pageSelectedMessageShow sets the text at once and marks the page shown.
        prev_indicator_button.setOnClickListener {
            if (currentViewPage > 0) {
                currentViewPage--
                CircleMeterTutorialFragment.buttonCall = true
                pageSelectedMessageShow(currentViewPage)
                circleMeterTutorialViewPager.setCurrentItem(currentViewPage, true)
            }
        }
        // The index is raised before the check: from page 7 it becomes 8, which ends the tutorial,
        // saves isTutorialChecked and moves on to the disclaimer.
        next_indicator_button.setOnClickListener {
            currentViewPage++
            if (currentViewPage < 8) {
                // ＮＥＸＴボタン処理
                CircleMeterTutorialFragment.buttonCall = true
                pageSelectedMessageSet(currentViewPage)
                CircleMeterTutorialFragment.tutorialTextView.startAnimation()
                circleMeterTutorialViewPager.setCurrentItem(currentViewPage, true)
            } else {
                isTutorialChecked = true
                save()
                // チュートリアル画面閉じる
                tutorial_frame_over.visibility = View.GONE
                setDisclaimer()
            }
        }
        // Skip finishes the tutorial the same way as NEXT on the last page.
        tutorial_skip_button.setOnClickListener {
            isTutorialChecked = true
            save()
            // チュートリアル画面閉じる
            tutorial_frame_over.visibility = View.GONE
            setDisclaimer()
        }
        circle_meter_disclaimer_agree.setOnClickListener {
            // 免責事項、同意
            isDisclaimerChecked = true
            // Saving the agreement keeps setFristTimeRun from showing the disclaimer again.
            save()
            // 免責事項画面閉じる
            disclaimer_frame_over.visibility = View.GONE
        }
        circle_meter_disclaimer_disagree.setOnClickListener {
            // 免責事項、同意しない AsSpeedへ戻す
            circlemeterClosing()
            mainActivity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN)
            val commandString = "open ${NGFXViews.asSpeed} ${model.currencyPairCode} ${model.period} ${model.bidAsk}"
            Commander.runCommand(commandString)
        }
    }

    /**
     * On start the tutorial comes first. The disclaimer shows directly only when the tutorial was
     * finished earlier; otherwise the end of the tutorial calls setDisclaimer.
     */
    fun setFristTimeRun() {
        if (!isTutorialChecked) {
            // CircleMeterのチュートリアル表示
            setTutorial()
        } else if (!isDisclaimerChecked) {
            // CircleMeterの免責事項表示（初回のみ）
            setDisclaimer()
        }
    }

    /**
     * Rebuilds the tutorial from page 0. It clears the pager and dot row, sets a new adapter and
     * localized button labels, adds a page listener, and adds one dot per WalkThroughType value to
     * indicatorViewList, which the listener reads.
     */
    fun setTutorial() {
        tutorial_frame_over!!.visibility = View.VISIBLE
        currentViewPage = 0

        circle_meter_tutorial_view_pager!!.removeAllViews()
        tutorial_indicator!!.removeAllViews()
        val indicators = requireView().findViewById<LinearLayout>(R.id.tutorial_indicator)
        val indicatorViewList = ArrayList<View>()

        val adapter =
            CustomAdapter(
                childFragmentManager
            )
        circleMeterTutorialViewPager =
            requireView().findViewById<View>(R.id.circle_meter_tutorial_view_pager) as ViewPager
        circleMeterTutorialViewPager!!.adapter = adapter
        // set localized texts
        prev_indicator_button!!.text = getLocalized("TutorialPrev")
        next_indicator_button!!.text = getLocalized("TutorialNext")
        tutorial_skip_button!!.text = getLocalized("TutorialSkip")

        setPrevIndicatorButtonInActive()
        setNextIndicatorButtonActive()
        setSkipIndicatorButtonActive()

        circleMeterTutorialViewPager!!.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (!CircleMeterTutorialFragment.buttonCall) {
                        pageScrollStateChangedAnimation(currentViewPage)
                    }
                    // pageScrollStateChangedAnimation has no case for page 0, so page 0's shown
                    // flag is set here on every settled scroll. buttonCall is cleared once the
                    // scroll settles.
                    isPageShowed1 = true
                    CircleMeterTutorialFragment.buttonCall = false
                }
            }

            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (!CircleMeterTutorialFragment.buttonCall) {
                    pageSelectedMessageSet(position)
                }
                currentViewPage = position
                for (i in indicatorViewList.indices) {
                    if (i == position) {
                        indicatorViewList[i]
                            .setBackgroundResource(R.drawable.tutorial_indicator_selected_dot)
                    } else {
                        indicatorViewList[i]
                            .setBackgroundResource(R.drawable.tutorial_indicator_default_dot)
                    }
                }

                // Page 0 disables prev. The last page (size minus 1) relabels next as TutorialLast
                // and hides skip. Other pages restore both.
                if (position == 0) {
                    prev_indicator_button!!.isEnabled = false
                    setPrevIndicatorButtonInActive()
                } else {
                    if (position == indicatorViewList.size - 1) {
                        next_indicator_button!!.text = getLocalized("TutorialLast")
                        setSkipIndicatorButtonInActive()
                    } else {
                        prev_indicator_button!!.isEnabled = true
                        next_indicator_button!!.text = getLocalized("TutorialNext")
                        setSkipIndicatorButtonActive()
                        setPrevIndicatorButtonActive()
                    }
                }
            }

        })

        // One 20 dp dot per WalkThroughType value, with the first marked selected; the margins are
        // in pixels.
        for (i in    WalkThroughType.values().indices) {
            val dot = View(context)
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.tutorial_indicator_selected_dot)

                val width = dpToPx(20)
                val height = dpToPx(20)
                val param = LinearLayout.LayoutParams(width, height)
                param.gravity = Gravity.CENTER
                param.setMargins(10, 0, 10, 0)
                dot.layoutParams = param
            } else {
                dot.setBackgroundResource(R.drawable.tutorial_indicator_default_dot)

                val width = dpToPx(20)
                val height = dpToPx(20)
                val param = LinearLayout.LayoutParams(width, height)
                param.gravity = Gravity.CENTER
                param.setMargins(10, 0, 10, 0)
                dot.layoutParams = param
            }
            indicators.addView(dot)
            indicatorViewList.add(dot)
        }
    }

    /**
     * A page not yet shown gets its message through setShowText; a seen page gets the text set
     * directly. The shown flags are set in pageSelectedMessageShow or
     * pageScrollStateChangedAnimation, not here.
     */
    fun pageSelectedMessageSet(position: Int) {
        when (position) {
            0 ->
                if (!isPageShowed1) {
                    tutorialTextView!!.setShowText(tutorialMessage1)
                } else {
                    tutorialTextView!!.text = tutorialMessage1
                }

            1 ->
                if (!isPageShowed2) {
                    tutorialTextView!!.setShowText(tutorialMessage2)
                } else {
                    tutorialTextView!!.text = tutorialMessage2
                }

            2 ->
                if (!isPageShowed3) {
                    tutorialTextView!!.setShowText(tutorialMessage3)
                } else {
                    tutorialTextView!!.text = tutorialMessage3
                }

            3 ->
                if (!isPageShowed4) {
                    tutorialTextView!!.setShowText(tutorialMessage4)
                } else {
                    tutorialTextView!!.text = tutorialMessage4
                }

            4 ->
                if (!isPageShowed5) {
                    tutorialTextView!!.setShowText(tutorialMessage5)
                } else {
                    tutorialTextView!!.text = tutorialMessage5
                }

            5 ->
                if (!isPageShowed6) {
                    tutorialTextView!!.setShowText(tutorialMessage6)
                } else {
                    tutorialTextView!!.text = tutorialMessage6
                }

            6 ->
                if (!isPageShowed7) {
                    tutorialTextView!!.setShowText(tutorialMessage7)
                } else {
                    tutorialTextView!!.text = tutorialMessage7
                }

            7 ->
                if (!isPageShowed8) {
                    tutorialTextView!!.setShowText(tutorialMessage8)
                } else {
                    tutorialTextView!!.text = tutorialMessage8
                }
        }
    }

    /**
     * Button path: sets the message without animation and marks that page shown.
     */
    fun pageSelectedMessageShow(position: Int) {
        when (position) {
            0 -> {
                tutorialTextView!!.text = tutorialMessage1
                isPageShowed1 = true
            }
            1 -> {
                tutorialTextView!!.text = tutorialMessage2
                isPageShowed2 = true
            }
            2 -> {
                tutorialTextView!!.text = tutorialMessage3
                isPageShowed3 = true
            }
            3 -> {
                tutorialTextView!!.text = tutorialMessage4
                isPageShowed4 = true
            }
            4 -> {
                tutorialTextView!!.text = tutorialMessage5
                isPageShowed5 = true
            }
            5 -> {
                tutorialTextView!!.text = tutorialMessage6
                isPageShowed6 = true
            }
            6 -> {
                tutorialTextView!!.text = tutorialMessage7
                isPageShowed7 = true
            }
            7 -> {
                tutorialTextView!!.text = tutorialMessage8
                isPageShowed8 = true
            }
        }
    }

    /**
     * Swipe path: once the scroll settles on one of pages 1 to 7 that is not yet shown, starts the
     * text animation and marks the page shown.
     */
    fun pageScrollStateChangedAnimation(position: Int) {
        when (position) {
            1 -> if (!isPageShowed2) {
                tutorialTextView!!.startAnimation()
                isPageShowed2 = true
            }
            2 -> if (!isPageShowed3) {
                tutorialTextView!!.startAnimation()
                isPageShowed3 = true
            }
            3 -> if (!isPageShowed4) {
                tutorialTextView!!.startAnimation()
                isPageShowed4 = true
            }
            4 -> if (!isPageShowed5) {
                tutorialTextView!!.startAnimation()
                isPageShowed5 = true
            }
            5 -> if (!isPageShowed6) {
                tutorialTextView!!.startAnimation()
                isPageShowed6 = true
            }
            6 -> if (!isPageShowed7) {
                tutorialTextView!!.startAnimation()
                isPageShowed7 = true
            }
            7 -> if (!isPageShowed8) {
                tutorialTextView!!.startAnimation()
                isPageShowed8 = true
            }
        }
    }

    /**
     * The active and inactive styles differ in text colour and background drawable; the inactive
     * skip style hides the button instead.
     */
    fun setPrevIndicatorButtonActive() {
        prev_indicator_button!!.setTextColor(Color.parseColor("#FFFFFF"))
        prev_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
    }

    fun setPrevIndicatorButtonInActive() {
        prev_indicator_button!!.setTextColor(Color.parseColor("#f2f2f2"))
        prev_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_inactive)
    }

    fun setNextIndicatorButtonActive() {
        next_indicator_button!!.setTextColor(Color.parseColor("#FFFFFF"))
        next_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
    }

    fun setNextIndicatorButtonInActive() {
        next_indicator_button!!.setTextColor(Color.parseColor("#f2f2f2"))
        next_indicator_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_inactive)
    }

    fun setSkipIndicatorButtonActive() {
        tutorial_skip_button!!.visibility = View.VISIBLE
        tutorial_skip_button!!.setTextColor(Color.parseColor("#FFFFFF"))
        tutorial_skip_button!!.setBackgroundResource(R.drawable.circlemeter_tutorial_button_active)
    }

    fun setSkipIndicatorButtonInActive() {
        tutorial_skip_button!!.visibility = View.GONE
    }

    /**
     * Clears all eight shown flags. They live in the tutorial fragment's companion, so they
     * persist between screens until cleared here.
     */
    fun resetTutorial() {
        isPageShowed1 = false
        isPageShowed2 = false
        isPageShowed3 = false
        isPageShowed4 = false
        isPageShowed5 = false
        isPageShowed6 = false
        isPageShowed7 = false
        isPageShowed8 = false
    }

    /**
     * When not yet agreed, fills the disclaimer overlay with localized text and a sample preview:
     * the dummy pair view for the current pair, and the chartform11 image with its text.
     */
    fun setDisclaimer() {
        if (isDisclaimerChecked) {
            disclaimer_frame_over!!.visibility = View.GONE
        } else {
            disclaimer_title_text!!.text = getLocalized("CircleMeterDisclaimerTitle")
            disclaimer_message_text!!.text = getLocalized("CircleMeterDisclaimerMessage")
            horizontalCurrencyPairViewDummy!!.currencyPairCode = currencyPairCode
            chart_form_image_dummy!!.setImageResource(R.drawable.chartform11)
            chart_form_text_dummy!!.text = getLocalized("ChartFormText11")
            disclaimer_frame_over!!.visibility = View.VISIBLE
        }
    }

    /**
     * Restarts the feeds under the new session and refreshes the pair label and orderable
     * quantity.
     */
    override fun onLogin() {
        super.onLogin()
        startAPI()
        setCurrencyPairCode()
        setOrderableQuantity()
    }

    /*
   * Order
   * */

    @Subscribe
    fun onEvent(ev: CircleMeterSellOrderEvent) {
        // EventBus handler for a sell request. It needs a login, asks to unlock when locked, and
        // orders only while the sell button holds a usable rate (not 0, not NaN), which setRate
        // sets to the bid plus spread.
        if (!App.isLogin()) {
            App.showLoginDialog()
            return
        }
        if (App.isOrderLocked) {
            confirmOrderLock()
            return
        }
        if (sellButton!!.rate != 0.0 && !sellButton!!.rate.isNaN()) {
            doASStreamingOrder(BuySellCode.SELL, sellButton!!.rate)
        }
    }

    @Subscribe
    fun onEvent(ev: CircleMeterBuyOrderEvent) {
        // Buy counterpart; the buy button's rate is the ask plus spread.
        if (!App.isLogin()) {
            App.showLoginDialog()
            return
        }

        if (App.isOrderLocked) {
            confirmOrderLock()
            return
        }

        if (buyButton!!.rate != 0.0 && !buyButton!!.rate.isNaN()) {
            doASStreamingOrder(BuySellCode.BUY, buyButton!!.rate)
        }
    }

    /*
   * Dialog
   * */

    override fun onDialogResult(tag: String, result: Bundle?) {
        // A null result returns without tracking.
        super.onDialogResult(tag, result)
        if (result == null) return
        if (tag == "SymbolSelectDialog") {
            // Choosing a pair resets the running highs and lows even when it is the current pair;
            // only a different pair restarts the feeds.
            val newCurrencyPairCode = (result.getInt("result"))
            resetCurrentHighLowRate()

            if (newCurrencyPairCode != currencyPairCode) {
                updateTarget(newCurrencyPairCode, period, bidAsk)
            }
        } else if (tag == "PeriodSelectDialog") {
            // An unknown period code returns without tracking.
            val newPeriod = Period.init(result.getInt("result")) ?: return

            if (newPeriod != period) updateTarget(currencyPairCode, newPeriod, bidAsk)
        }
        track()
    }

    //Settings
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartConfigEvent) {
        // A settings change is persisted, the mini chart is redrawn from the model data, and the
        // change is tracked.
        save()
        updateMiniChart(model.chartData)
        track()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartParameterItem.Event) {
        // Passes one technical parameter change to the mini chart.
        miniChart.updateTechnicalParam(arrayOf<ChartTechnicalUpdate>(ev.data))
    }

    /**
     * Routes each API result by invoke ID: streaming first, then mini-chart bars, then daily bars
     * for the meter, then multiband rows. Exceptions inside are swallowed, so a bad result leaves
     * the screen as it was.
     */
    override fun onReceiveResult(api: API, result: APIResult) {

        try {
            // ストリーミングAPIの応答
            if ((streamingAPI?.isCallingAPI(api.invokeID) ?: false)) {
                // The streaming object claims the result when isCallingAPI matches; after it
                // absorbs the result, the position panel and orderable quantity refresh.
                streamingAPI?.onReceiveResult(api, result)
                setPositionInfo(streamingAPI!!)
                setOrderableQuantity()
            }

            // チャートデータの応答
            else if (api.invokeID == chartInvokeID) {

                // Mini-chart bars are appended to the model's data and redrawn.
                model.chartData.appendResult(result)

                updateMiniChart(model.chartData)

                // 日と時の更新
                val data = model.chartData.ohlcData(currencyPairCode, period)
                if (data?.data != null) {
                    // Bid is the last bar's close c and ask its v4, the same field the meter code
                    // uses as ask close.
                    bid = data.data.last().c
                    ask = data.data.last().v4
                    val day: String
                    val time: String
                    // Day, week and month bars show only the date; the hour and minute periods add
                    // the time from toStringHM, and TICK uses toStringHMS.
                    when (period) {
                        Period.MONTH, Period.WEEK, Period.DAY -> {
                            day = data.data.last().time.toStringValueEMD()
                            time = ""
                        }
                        Period.H8, Period.H4, Period.H2, Period.H1, Period.M30, Period.M15, Period.M10, Period.M5, Period.M4, Period.M3, Period.M2, Period.M1 -> {
                            day = data.data.last().time.toStringValueEMD()
                            time = data.data.last().time.toStringHM()
                        }
                        Period.TICK -> {
                            day = data.data.last().time.toStringValueEMD()
                            time = data.data.last().time.toStringHMS()
                        }
                    }
                    day_text.text = day
                    time_text.text = time

                    // rate setup
                    setRate()

                    // Uses the spread row from the last setRate, or the raw rates when there is
                    // none. Example: bid 150.100 with bidSpread 0.002 gives 150.102 on the sell
                    // button.
                    multiBandRateBid = bid + (multiBandRow?.bidSpread ?: 0.0)
                    multiBandRateAsk = ask + (multiBandRow?.askSpread ?: 0.0)

                    // スプレッドの表示
                    val symbol = symbol(currencyPairCode)
                    if (symbol != null) {
                        val spread = NGMath.calcSpread(symbol.decimalDigits, multiBandRateBid, multiBandRateAsk)
                        spread_value_text.text = spread.format(1)
                    }


                    // buttonに値を設定
                    sellButton!!.currencyPairCode = currencyPairCode
                    sellButton!!.rate = multiBandRateBid
                    buyButton!!.currencyPairCode = currencyPairCode
                    buyButton!!.rate = multiBandRateAsk

                    // チャートフォームを行っているかどうか
                    if (chartFormAnalysisTask.status == AsyncTask.Status.PENDING) {
                        // While the task has never been executed, each chart result schedules a
                        // chart form fetch 5 s later. Once it has run, onPostExecute keeps the
                        // polling going.
                        handler.removeCallbacksAndMessages(getChartFormRunnable)
                        handler.postDelayed(getChartFormRunnable, GET_CHART_FORM_INTERVAL)
                    }

                    // VIEWが表示されたかどうか
                    if (!viewComplete) {
                        track()
                    }
                    // Tracking happens only for the first result with bars. On every such result
                    // the buttons return to unlocked colours unless the order lock is on, undoing
                    // the lock look set by updateTarget.
                    viewComplete = true

                    // ロックを解除
                    if (!App.isOrderLocked) buySellButtonColorChangeToUnLockColor()
                }

            }

            // メーター用のチャートデータ
            else if (api.invokeID == circleInvokeID) {

                // Daily bars for the meter; without data the method returns quietly.
                chartDataManager.appendResult(result)
                val data = chartDataManager.ohlcData(currencyPairCode, Period.DAY)
                if (data?.data == null) return
                val symbol = symbol(currencyPairCode)!!
                circleMeterView.decimalDigits = symbol.decimalDigits
                // 小数点の設定
                val symbol2 = symbol(currencyPairCode)!!
                val decimalDigitsValue = symbol2.decimalDigits.toString()
                // The format string comes from the pair's digits. For example, 3 digits give %.3f,
                // so 150.1234 shows as 150.123.
                val format =  "%."+decimalDigitsValue+"f"
                openingPriceBid = data.data.last().o
                highPriceBid = data.data.last().h
                lowPriceBid = data.data.last().l
                closingPriceBid = data.data.last().c
                openingPriceAsk = data.data.last().v1
                highPriceAsk = data.data.last().v2
                lowPriceAsk = data.data.last().v3
                closingPriceAsk = data.data.last().v4
                // Shows the chosen side. The meter range runs from the day's low (startRate) to
                // its high (endRate), and the high/low check may flash and vibrate.
                if (bidAsk == BidAsk.BID) {
                    val o = String.format(Locale.JAPAN, format, openingPriceBid)
                    opening_price_text.text = "O $o"
                    val h = String.format(Locale.JAPAN, format, highPriceBid)
                    high_price_text.text = "H $h"
                    val l = String.format(Locale.JAPAN, format, lowPriceBid)
                    low_price_text.text = "L $l"
                    val c = String.format(Locale.JAPAN, format, closingPriceBid)
                    closing_price_text.text = "C $c"
                    circleMeterView.openingRate = openingPriceBid
                    circleMeterView.highRate = highPriceBid
                    circleMeterView.lowRate = lowPriceBid
                    circleMeterView.startRate = lowPriceBid
                    circleMeterView.endRate = highPriceBid
                    circleMeterView.currentRate = closingPriceBid
                    highLowRateUpdateAnimation(highPriceBid, lowPriceBid, bidAsk)
                } else {
                    val o = String.format(Locale.JAPAN, format, openingPriceAsk)
                    opening_price_text.text = "O $o"
                    val h = String.format(Locale.JAPAN, format, highPriceAsk)
                    high_price_text.text = "H $h"
                    val l = String.format(Locale.JAPAN, format, lowPriceAsk)
                    low_price_text.text = "L $l"
                    val c = String.format(Locale.JAPAN, format, closingPriceAsk)
                    closing_price_text.text = "C $c"
                    circleMeterView.openingRate = openingPriceAsk
                    circleMeterView.highRate = highPriceAsk
                    circleMeterView.lowRate = lowPriceAsk
                    circleMeterView.startRate = lowPriceAsk
                    circleMeterView.endRate = highPriceAsk
                    circleMeterView.currentRate = closingPriceAsk
                    highLowRateUpdateAnimation(highPriceAsk, lowPriceAsk, bidAsk)
                }
                // Set after all rates are in place, so the meter animates with the new values.
                circleMeterView.circleAnimationRun = true
            }

            // マルチバンド情報
            else if (api.invokeID == multiBandInfoInvokeID) {
                val rows = result.rows
                multiBandInfo = rows
            }
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Adds the multiband spread for the current quantity to the raw rates and pushes the results
     * to the buttons and the spread label. It does nothing while bid or ask is 0 or NaN. When
     * MultiBand.getSpread finds no row, it returns before assigning, so multiBandRow and the
     * buttons stay as they were.
     */
    fun setRate() {
        if (bid != 0.0 && !bid.isNaN() && ask != 0.0 && !ask.isNaN()) {

            multiBandRow = MultiBand.getSpread(multiBandInfo, currencyPairCode, quantityValue) ?: return
            val comment = "bid=$bid ask=$ask bidPlusSpread=${multiBandRow!!.bidSpread} askPlusSpread=${multiBandRow!!.askSpread}"
            // rateの表示
            val bidPlusSpread: Double
            val askPlusSpread: Double
            // With both spreads present they are added to bid and ask; otherwise the raw rates are
            // shown.
            if (multiBandRow?.bidSpread != null &&  multiBandRow?.askSpread != null){
                bidPlusSpread =  bid + multiBandRow!!.bidSpread
                askPlusSpread =  ask + multiBandRow!!.askSpread
            }else{
                bidPlusSpread = bid
                askPlusSpread = ask
            }
            // スプレッドの表示
            val symbol = symbol(currencyPairCode)
            if (symbol != null) {
                val spread = NGMath.calcSpread(symbol.decimalDigits, bidPlusSpread, askPlusSpread)
                spread_value_text.text = spread.format(1)
            }
            // buttonに値を設定
            sellButton!!.currencyPairCode = currencyPairCode
            sellButton!!.rate = bidPlusSpread
            buyButton!!.currencyPairCode = currencyPairCode
            buyButton!!.rate = askPlusSpread
        }
    }

    /**
     * Per side, compares the day's high and low with the running extremes. A larger high or
     * smaller low replaces the stored value, vibrates for 100 ms if the switch is on and the
     * one-minute lock is free, and restarts the matching text flash. Example: with a stored high
     * of 150.20, an update of 150.25 flashes and is stored; a second 150.25 does nothing.
     */
    fun highLowRateUpdateAnimation(highPrice: Double, lowPrice: Double, bidAsk: BidAsk){

        when(bidAsk){
            BidAsk.BID -> {
                // 0.0 means unset, so the first value seeds the high without a flash.
                if (currentHighRateBid == 0.0) currentHighRateBid = highPrice
                if(highPrice > currentHighRateBid) {
                    currentHighRateBid = highPrice

                    // バイブレーション通知
                    if(!isRateUpdateVibratorLock && high_low_notification_switch.isChecked) {
                        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrate(100)
                        isRateUpdateVibratorLock = true
                        handler.removeCallbacksAndMessages(rateUpdateVibratorUnLockRunnable)
                        handler.postDelayed(rateUpdateVibratorUnLockRunnable, RATE_UPDATE_VIBRATOR_LOCK_TIME)
                    }

                    // High Textの表示アニメーション
                    handler.removeCallbacks(highTextFlashRunnable)
                    // Pending flash steps are removed before the first one is posted again. The
                    // counter is left as it is, so a sequence restarted halfway ends after the
                    // flashes it has left.
                    handler.removeCallbacks(highTextNoFlashRunnable)
                    handler.postDelayed(highTextFlashRunnable, 0)
                }
                if (currentLowRateBid == 0.0) currentLowRateBid = lowPrice
                if(lowPrice < currentLowRateBid) {
                    currentLowRateBid = lowPrice

                    // バイブレーション通知
                    if(!isRateUpdateVibratorLock && high_low_notification_switch.isChecked) {
                        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrate(100)
                        isRateUpdateVibratorLock = true
                        handler.removeCallbacksAndMessages(rateUpdateVibratorUnLockRunnable)
                        handler.postDelayed(rateUpdateVibratorUnLockRunnable, RATE_UPDATE_VIBRATOR_LOCK_TIME)
                    }

                    // Low Textの表示アニメーション
                    handler.removeCallbacks(lowTextFlashRunnable)
                    handler.removeCallbacks(lowTextNoFlashRunnable)
                    handler.postDelayed(lowTextFlashRunnable, 0)
                }
            }
            // The ask branch mirrors the bid branch, using its own stored extremes.
            BidAsk.ASK -> {

                if (currentHighRateAsk == 0.0) currentHighRateAsk = highPrice
                if (highPrice > currentHighRateAsk) {
                    currentHighRateAsk = highPrice

                    // バイブレーション通知
                    if(!isRateUpdateVibratorLock && high_low_notification_switch.isChecked) {
                        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrate(100)
                        isRateUpdateVibratorLock = true
                        handler.removeCallbacksAndMessages(rateUpdateVibratorUnLockRunnable)
                        handler.postDelayed(rateUpdateVibratorUnLockRunnable, RATE_UPDATE_VIBRATOR_LOCK_TIME)
                    }

                    // High Textの表示アニメーション
                    handler.removeCallbacks(highTextFlashRunnable)
                    handler.removeCallbacks(highTextNoFlashRunnable)
                    handler.postDelayed(highTextFlashRunnable, 0)
                }
                if (currentLowRateAsk == 0.0) currentLowRateAsk = lowPrice
                if (lowPrice < currentLowRateAsk) {
                    currentLowRateAsk = lowPrice

                    // バイブレーション通知
                    if(!isRateUpdateVibratorLock && high_low_notification_switch.isChecked) {
                        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrate(100)
                        isRateUpdateVibratorLock = true
                        handler.removeCallbacksAndMessages(rateUpdateVibratorUnLockRunnable)
                        handler.postDelayed(rateUpdateVibratorUnLockRunnable, RATE_UPDATE_VIBRATOR_LOCK_TIME)
                    }

                    // Low Textの表示アニメーション
                    handler.removeCallbacks(lowTextFlashRunnable)
                    handler.removeCallbacks(lowTextNoFlashRunnable)
                    handler.postDelayed(lowTextFlashRunnable, 0)
                }

            }
        }
    }

    /**
     * OK on the lock message unlocks through setOrderLockChange, which still asks for a login when
     * logged out.
     */
    private fun confirmOrderLock() {
        val message = resources!!.getString(R.string.msg_order_lock)
        jp.co.ixriria.ispeedfx.App.showOkCancelMessage(context, "", message) { v ->
            if (v) {
                setOrderLockChange()
            }
        }
    }

    /**
     * Lots are order power divided by margin, rounded down by NGMath.roundDown, times the trade
     * unit, capped at maximumQuantity and floored at 0. Example: order power 1,000,000 and margin
     * 40,000 give 25 lots; with a trade unit of 1,000 that is 25,000. It returns 0 without a
     * symbol, without account margin info, or when margin is 0 or NaN.
     */
    fun calculateOrderableQuantity(margin: Double): Long {
        val symbol = symbol(currencyPairCode) ?: return 0

        val orderPower = App.accountMarginInfo?.orderPower ?: return 0

        return if ((margin == 0.0) || margin.isNaN()) {
            0
        } else {
            val orderableLot = NGMath.roundDown(orderPower / margin).toLong()

            Math.max(Math.min(symbol.maximumQuantity.toLong(), orderableLot * symbol.tradeUnit), 0L)
        }
    }

    /**
     * Sets the extremes to 0.0, which highLowRateUpdateAnimation treats as unset.
     */
    fun resetCurrentHighLowRate() {
        currentHighRateBid = 0.0
        currentHighRateAsk = 0.0
        currentLowRateBid = 0.0
        currentLowRateAsk = 0.0
    }

    /**
     * Restores the pair from the model, and the period, side and flags from ViewState. Order
     * settings come from the saved App.orderParams entry first, then the pair's custom parameter,
     * then defaults of 10000 and slippage 0.3.
     */
    fun load() {
        model.run {
            this@CircleScreen.currencyPairCode = this.currencyPairCode
        }
        period = ViewState.circleMeterPeriod
        bidAsk = ViewState.circleMeterBidAsk
        isTutorialChecked = ViewState.circleMeterTutorialChecked
        isDisclaimerChecked = ViewState.circleMeterDisclaimerChecked
        isProfitPerformanceChecked = ViewState.profitPerformanceChecked
        isProfitNotificationChecked = ViewState.profitNotificationChecked
        isHighLowNotificationChecked = ViewState.highLowNotificationChecked

        val orderParam = App.orderParams[orderParamKey]

        if (orderParam != null) {
            quantityValue = orderParam.quantity
            is1000 = orderParam.is1000
            slippageValue = orderParam.slippage
        } else {
            val custParam = Symbols.custParameter[currencyPairCode]
            if (custParam != null) {
                quantityValue = custParam.quantity
                // A custom quantity that is not a whole multiple of 10000, such as 5000, switches
                // entry to 1000 steps.
                is1000 = custParam.quantity % 10000 != 0
                slippageValue = custParam.slippage
            } else {
                quantityValue = 10000
                is1000 = false
                slippageValue = 0.3
            }
        }
    }

    /**
     * Does nothing once isActivityKill is set. Otherwise it writes the pair to the model; the
     * period, side, tutorial and disclaimer flags and switch states to ViewState; the mini chart
     * settings; and the order parameters under orderParamKey.
     */
    fun save() {
        if (isActivityKill) {
            return
        }
        model.run {
            currencyPairCode = this@CircleScreen.currencyPairCode
            saveTarget()
        }
        ViewState.run {
            circleMeterPeriod = this@CircleScreen.period
            circleMeterBidAsk = this@CircleScreen.bidAsk
            circleMeterTutorialChecked = this@CircleScreen.isTutorialChecked
            circleMeterDisclaimerChecked = this@CircleScreen.isDisclaimerChecked
            profitPerformanceChecked = this@CircleScreen.profit_performance_switch.isChecked
            profitNotificationChecked = this@CircleScreen.profit_notification_switch.isChecked
            highLowNotificationChecked = this@CircleScreen.high_low_notification_switch.isChecked
            save(requireContext())

        }
        miniChart.save()
        // Needs quantityValue set, as it is after load.
        App.orderParams[orderParamKey] = OrderParam(quantityValue!!, is1000, slippageValue)
    }

    /**
     * Refreshes the position panel with the spread-adjusted rates. With the flash preference on, a
     * positive buy-book P/L flashes the sell button and a positive sell-book P/L flashes the buy
     * button.
     */
    fun setPositionInfo(streamingAPI: StreamingAPI) {
        positionInfoView?.refreshData(streamingAPI, multiBandRateBid, multiBandRateAsk, streamingAllSettlementConfirmDialog)

        if (App.preferences.flashStreamingPanel) {
            if (0 < streamingAPI.buyBookPL) {
                sellButton!!.flash()
            }
            if (0 < streamingAPI.sellBookPL) {
                buyButton!!.flash()
            }
        }
    }

    /**
     * Lock look for the drawn buttons only; the AllSettlement variants below also restyle
     * all_payments_button.
     */
    fun buySellButtonColorChangeToLockColor() {
        circleMeterSellButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell_lock, null)
        circleMeterBuyButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy_lock, null)
    }

    fun buySellButtonColorChangeToUnLockColor() {
        circleMeterSellButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell, null)
        circleMeterBuyButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy, null)
    }

    fun buySellAllSettlementButtonColorChangeToLockColor() {
        circleMeterSellButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell_lock, null)
        circleMeterBuyButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy_lock, null)
        all_payments_button.setBackgroundResource(R.drawable.circlemeter_all_settlement_button_lock)
    }

    fun buySellAllSettlementButtonColorChangeToUnLockColor() {
        circleMeterSellButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell, null)
        circleMeterBuyButtonView.drawableImageBuySellButton = ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy, null)
        all_payments_button.setBackgroundResource(R.drawable.circlemeter_all_settlement_button_unlock)
    }

    /**
     * Flips the side, then redraws the mini chart, the OHLC labels and the meter from stored
     * values before tracking.
     */
    fun switchBidAsk() {
        bidAsk = bidAsk.switch_()
        bid_ask_button.text = bidAsk.labelString.toString()

        updateMiniChart(model.chartData)
        changeBidAskRate()
        track()
    }

    /**
     * Redraws the labels and meter from the stored OHLC of the chosen side; a missing symbol
     * throws at the !!.
     */
    fun changeBidAskRate() {
        if (bidAsk == BidAsk.BID) {
            val pf = symbol(currencyPairCode)!!
            val strFormat = "%." + pf.decimalDigits + "f"
            opening_price_text.text = "O " + String.format(Locale.JAPAN, strFormat, openingPriceBid)
            high_price_text.text = "H " + String.format(Locale.JAPAN, strFormat, highPriceBid)
            low_price_text.text = "L " + String.format(Locale.JAPAN, strFormat, lowPriceBid)
            closing_price_text.text = "C " + String.format(Locale.JAPAN, strFormat, closingPriceBid)
            circleMeterView.run {
                openingRate = openingPriceBid
                highRate = highPriceBid
                lowRate = lowPriceBid
                startRate = lowPriceBid
                endRate = highPriceBid
                currentRate = closingPriceBid
            }
        } else {
            val pf = symbol(currencyPairCode)!!
            val strFormat = "%." + pf.decimalDigits + "f"
            opening_price_text.text = "O " + String.format(Locale.JAPAN, strFormat, openingPriceAsk)
            high_price_text.text = "H " + String.format(Locale.JAPAN, strFormat, highPriceAsk)
            low_price_text.text = "L " + String.format(Locale.JAPAN, strFormat, lowPriceAsk)
            closing_price_text.text = "C " + String.format(Locale.JAPAN, strFormat, closingPriceAsk)
            circleMeterView.run {
                openingRate = openingPriceAsk
                highRate = highPriceAsk
                lowRate = lowPriceAsk
                startRate = lowPriceAsk
                endRate = highPriceAsk
                currentRate = closingPriceAsk
            }
        }
        circleMeterView.circleAnimationRun = true
    }

    /**
     * Returns silently without a symbol or without bars for the pair and period; otherwise shows
     * the chosen side's series.
     */
    fun updateMiniChart(chartData: ChartDataManager) {
        val symbol_ = Symbols.symbols[currencyPairCode] ?: return
        val ohlcData = chartData.ohlcData(currencyPairCode, period) ?: return
        val dataList = ohlcData.data(bidAsk)

        miniChart.run {
            decimalDigits = symbol_.decimalDigits
            setData(dataList)
            period = this@CircleScreen.period
            visibility = View.VISIBLE
        }
    }

    /**
     * Shared teardown for pause and navigation. It stops the feeds, turns off the button arcs once
     * data has been seen, cancels a started chart form task, drops every pending Handler callback,
     * clears the tutorial flags and saves.
     */
    fun circlemeterClosing() {

        stopAPI()

        if (viewComplete) {
            circleMeterSellButtonView.animation = false
            circleMeterBuyButtonView.animation = false
        }

        // A PENDING task never ran, so only a started one is cancelled; cancel(true) also
        // interrupts its thread.
        if (chartFormAnalysisTask.status != AsyncTask.Status.PENDING) {
            chartFormAnalysisTask.cancel(true)
        }
        handler.removeCallbacksAndMessages(null)

        resetTutorial()

        save()
    }

    /**
     * First phase of the profit animation. An alpha animation from 0 to 0 keeps view1 invisible
     * for one second; then the overlay appears and profitAnimation2 runs.
     */
    fun profitAnimation1(view1: View, view2: View, settlement: SettlementType) {
        val alpha01 = AlphaAnimation(0f, 0f)
        alpha01.duration = 1000
        alpha01.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                // 利益演出の画面を表示して次の演出へ進む
                performance_screen_over.visibility = View.VISIBLE
                profitAnimation2(performance_screen_over, view2)
            }
        })
        view1.startAnimation(alpha01)
    }

    /**
     * Second phase: view1 fades from full to 0.3 opacity over one second, view2 then zooms out,
     * and when that ends the overlay closes.
     */
    fun profitAnimation2(view1: View, view2: View) {
        val alpha05 = AlphaAnimation(1f, 0.3f)
        alpha05.duration = 1000
        alpha05.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                zoomoutAnimation(view2).setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}

                    override fun onAnimationRepeat(animation: Animation) {}

                    override fun onAnimationEnd(animation: Animation) {
                        profitAnimationClose()
                    }
                })
            }
        })
        view1.startAnimation(alpha05)
    }

    /**
     * Darkens the overlay to alpha 80 of 255 and writes the profit text. It then scales the view
     * from four times its size down to normal around its centre over 800 ms, keeping the end
     * state. The caller attaches its end listener to the returned animation.
     */
    fun zoomoutAnimation(view: View): ScaleAnimation {
        performance_screen_over.setBackgroundColor(Color.argb(80, 0, 0, 0))
        profit_performance_value.text = "PROFIT TAKING\n" + profitValue + "JPY"

        val anim = ScaleAnimation(4f, 1f, 4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 800
        anim.repeatCount = 0
        anim.fillAfter = true
        view.startAnimation(anim)

        return anim
    }

    /**
     * Hides the overlay and resets it: opaque black background, empty text and no running
     * animations.
     */
    fun profitAnimationClose() {
        performance_screen_over.visibility = View.GONE
        performance_screen_over.setBackgroundColor(Color.argb(255, 0, 0, 0))
        profit_performance_value.text = ""
        performance_screen_over.clearAnimation()
        profit_performance_value.clearAnimation()
    }

    /**
     * Calls stopAPI first, so repeated calls do not leave old feeds running. It then starts the
     * multiband setting feed with interval 1.0, mini-chart bars for the chosen period, daily bars
     * for the meter, and the streaming feed under listenerID.
     */
    fun startAPI() {
        stopAPI()

        // マルチバンド情報連続配信
        multiBandInfoInvokeID = invokeAPI(APIGetMultibandSetting(listOf(currencyPairCode)).apply {
            interval = 1.0
        })

        chartDataAPI = NGAPIGetChartData(mutableListOf(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, period.toHayabusaPeriodCode(), NUMBER_OF_BARS))).also{
            chartInvokeID = invokeAPI(it)
        }

        circleDataAPI = NGAPIGetChartData(mutableListOf(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, Period.DAY.toHayabusaPeriodCode(), NUMBER_OF_BARS))).also{
            circleInvokeID = invokeAPI(it)
        }

        // ストリーミング用クラスを作成
        streamingAPI = StreamingAPI(listenerID)
        streamingAPI?.start(currencyPairCode)
    }

    /**
     * Stops each feed and resets its ID to 0.
     */
    private fun stopAPI() {
        chartDataAPI?.stop()
        chartDataAPI = null
        stopAPI(chartInvokeID)
        chartInvokeID = 0
        circleDataAPI?.stop()
        circleDataAPI = null
        stopAPI(circleInvokeID)
        circleInvokeID = 0
        streamingAPI?.stop()
        streamingAPI = null
        stopAPI(listenerID)
        listenerID = 0
        stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0
    }

    /**
     * Switches to a pair, period and side. A new pair drops the saved order parameters and order
     * form, then reseeds quantity and slippage from the pair's custom parameter or from defaults
     * of 10000 and 0.3. Every call clears bid and ask, shows the locked button look until chart
     * data arrives, updates the labels, restarts the feeds and fetches the chart form at once.
     */
    fun updateTarget(currencyPairCode: Int, period: Period, bidAsk: BidAsk) {
        if (currencyPairCode != this.currencyPairCode) {
            // 注文 マイ新規・クイック 新規 (と同じモジュール同士)の共通設定を保持
            App.orderParams.remove(orderParamKey)
            App.savedOrderForm = App.Companion.OrderForm()

            // Example: a custom quantity of 5000 gives 5000 % 10000 = 5000, so is1000 becomes
            // true.
            quantityValue = custParameter(currencyPairCode)?.quantity ?: 10000

            // 1000通貨入力
            is1000 = (quantityValue!! % 10000 != 0)

            // 設定更新
            orderQuantityInput?.setIs1000(is1000,true,false)
            orderQuantityInput!!.setValue(quantityValue!!.toDouble())

            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text

            val param = custParameter(currencyPairCode)
            slippageValue = param?.slippage ?: 0.3
            slippage_input.setValue(slippageValue)

            horizontalCurrencyPairView.currencyPairCode = currencyPairCode
        }

        // NaN keeps setRate idle until the new target's first bars arrive.
        bid = Double.NaN
        ask = Double.NaN

        // ロック
        buySellButtonColorChangeToLockColor()

        this.currencyPairCode = currencyPairCode
        this.period = period
        this.bidAsk = bidAsk

        symbol_button.text = "${symbol(currencyPairCode)?.name}▼"
        period_button.text = "${period.labelString}▼"
        bid_ask_button.text = "${bidAsk.labelString}"

        startAPI()

        // フォーム表示
        handler.removeCallbacksAndMessages(getChartFormRunnable)
        // Posted with zero delay, so the chart form for the new target loads on the next Handler
        // turn.
        handler.postDelayed(getChartFormRunnable, 0)
    }

    /**
     * Places a streaming order at the given rate with the current quantity and slippage. A zero
     * quantity shows MSG_1504, a null execution API ends quietly, and App.isVillage shows
     * MSG_2100. Otherwise a sound plays, a progress overlay shows and the order runs
     * asynchronously.
     */
    fun doASStreamingOrder(buySell: BuySellCode, rate: Double) {
        try {
            val order = createOrder()
            order.buySellValue = buySell
            order.rate1Value = rate

            if (order.quantityValue == 0) {
                App.showErrorMessage(context, getLocalized("MSG_1504"))
                return
            }

            val newOrder = order.createExecutionOrderAPI() ?: return

            if (App.isVillage) {
                showErrorMessage(context, getLocalized("MSG_2100"))
                return
            }

            App.instance.playSound()
            App.showFullProgress(context)
            // The callback first tracks the order and hides the progress overlay. It reports a
            // message as an error or failed order, a missing row as a system error, and a FAILURE
            // flag with the row's message. Only a success counts the order and hands profit, pips
            // and message to orderComplete.
            newOrder.invoke { _, data, message ->
                SiteCatalyst.shared.track(
                    "order:circle:complete", "order",
                    mapOf(
                        "events" to "event8",
                        "products" to "circlemeter",
                        "r4" to currencyPairCode.toString(),
                        "r5" to (order.buySellValue?.codeString ?: "")
                    )
                )
                App.dismissFullProgress()
                if (message != null) {
                    if (data == null) {
                        App.showErrorMessage(context, message)
                    } else {
                        App.handleOrderFailed(context ?: App.context, data)
                    }
                    return@invoke
                }

                val row = data?.rows?.firstOrNull() as? APIASStreamingOrder.Row
                if (row == null) {
                    showSystemError(context)
                    return@invoke
                }

                if (row.resultFlag == OrderResultFlagCode.FAILURE) {
                    // 注文失敗
                    App.showMessage(context, "", row.message)
                    return@invoke // FAILURE の場合以下のエラーチェックはしない
                }

                App.countOrder()

                profitValue = row.profitOrLoss
                plPipsValue = row.plPips
                executionMessage = row.message

                // 注文完了
                orderComplete()
            }
        } catch (e: Exception) {
            e.toString()
        }
    }

    /**
     * Settles all positions of the pair. The callback follows doASStreamingOrder but leaves
     * executionMessage empty, so orderComplete treats it as ALL.
     */
    private fun doAllSettlement() {
        if (App.isVillage) {
            App.showErrorMessage(context, getLocalized("MSG_2100"))
            return
        }

        val order = APIAllSettleOrder(currencyPairCode)
        App.showFullProgress(context)
        order.invoke { _, data, message ->
            SiteCatalyst.shared.track(
                "order:circle:close:all:complete", "order",
                mapOf(
                    "events" to "event8",
                    "products" to "circlemeter:close:all",
                    "r4" to currencyPairCode.toString()
                )
            )
            App.dismissFullProgress()
            if (message != null) {
                if (data == null) {
                    App.showErrorMessage(context, message)
                } else {
                    App.handleOrderFailed(context ?: App.context, data)
                }
                return@invoke
            }

            val row = data?.rows?.firstOrNull() as? APIAllSettleOrder.Row
            if (row == null) {
                showSystemError(context)
                return@invoke
            }

            App.countOrder()

            profitValue = row.profitOrLoss
            plPipsValue = row.plPips
            executionMessage = ""

            // 注文完了
            orderComplete()
        }
    }

    /**
     * Reacts to a fill. It shows the execution rate for the side read from the message and briefly
     * shows the locked button look. For a profit, it vibrates and plays the overlay when the
     * switches allow.
     */
    fun orderComplete() {
        var systemExecutionMessage:String = ""
        var systemExecutionRate:String = ""

        // 全決済後にExecutionMessage が空で落ちてしまうので回避
        if (executionMessage.length != 0) {
            // Fixed positions: the character at index 3 gives the side, and indices 5 up to length
            // minus 8 give the rate text. For a 20-character message that is substring(5, 12).
            systemExecutionMessage = executionMessage.substring(3, 4)   // 売 or 買
            systemExecutionRate = executionMessage.substring(5, (executionMessage.length - 8))
        }

        // Sell shows its label and hides the buy label, and buy does the reverse; each label hides
        // after 3000 ms. Any other text counts as ALL and shows no label.
        when(systemExecutionMessage){
            "売" -> {
                settlementType = SettlementType.SELL
                executionBuyRateText!!.visibility = View.GONE
                executionSellRateText!!.setTextColor(Color.parseColor("#4191e1"))
                executionSellRateText!!.text = systemExecutionRate
                executionSellRateText!!.visibility = View.VISIBLE
                handler.removeCallbacks(executionSellRateTextGONERunnable)
                handler.postDelayed(executionSellRateTextGONERunnable, EXECUTION_RATE_TEXT_GONE_TIME)

                orderButtonMomentGrayout()
            }
            "買" -> {
                settlementType = SettlementType.BUY
                executionSellRateText!!.visibility = View.GONE
                executionBuyRateText!!.setTextColor(Color.parseColor("#dc143c"))
                executionBuyRateText!!.text = systemExecutionRate
                executionBuyRateText!!.visibility = View.VISIBLE
                handler.removeCallbacks(executionBuyRateTextGONERunnable)
                handler.postDelayed(executionBuyRateTextGONERunnable, EXECUTION_RATE_TEXT_GONE_TIME)

                orderButtonMomentGrayout()
            }
            else -> {
                settlementType = SettlementType.ALL
            }
        }

        if(profitValue != ""){

            // Only a positive profit gives feedback. Example: plPips 312.7 floors to 312, which is
            // not below 300, so the pattern vibration plays and the animation starts at
            // profitAnimation2. A value of 120.4 floors to 120 and gets a 200 ms vibration and
            // both phases.
            val plPipsInt = plPipsValue.toDouble()
            val profitInt = profitValue.toInt()
            val showingPips =  Math.floor(plPipsInt)

            if(0 < profitInt) {
                // 勝ちの場合
                if( showingPips  < PERFORMANCE_CHANGE_BORDER_PL_PIPS) {
                    // 300PIPS未満の通常差分
                    if(profit_notification_switch.isChecked) {
                        //バイブ
                        val vib = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vib.vibrate(200L)
                    }
                    if(profit_performance_switch.isChecked) {
                        // 演出
                        performance_screen_over.visibility = View.VISIBLE
                        App.dismissFullProgress()
                        profitAnimation1(performance_screen_over, profit_performance_value, settlementType)
                    }

                } else {
                    // 300PIPS以上のケース
                    if(profit_notification_switch.isChecked) {
                        //バイブ
                        var vd: LongArray = longArrayOf(0, 200, 200, 200, 200, 200, 200, 200)
                        // The pattern has no initial delay, then four 200 ms pulses separated by
                        // 200 ms pauses; -1 means no repeat.
                        val vib = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vib.vibrate(vd, -1)
                    }

                    if(profit_performance_switch.isChecked) {
                        // 演出
                        performance_screen_over.visibility = View.VISIBLE
                        App.dismissFullProgress()
                        profitAnimation2(performance_screen_over, profit_performance_value)
                    }
                }
            }
        }
    }

    /**
     * Shows the lock look for 200 ms after a fill; orderButtonColorReturnRunnable then restores
     * the unlocked drawables.
     */
    fun orderButtonMomentGrayout(){
        // ロック
        buySellButtonColorChangeToLockColor()
        handler.postDelayed(orderButtonColorReturnRunnable, ORDER_BUTTON_MOMENT_GRAYOUT_TIME)
    }

    /**
     * Starts one chart form fetch from the URL that App returns for CircleMeterChartFolio, which
     * the !! requires to exist. A PENDING task is executed. A RUNNING one is cancelled and
     * replaced, and a FINISHED one is replaced, because an AsyncTask runs only once.
     */
    fun getChartForm() {
        httpGet = HttpGet(App.instance.getURL(URL_NAME)!!)
        when(chartFormAnalysisTask.status) {
            AsyncTask.Status.PENDING ->{

                chartFormAnalysisTask.execute()
            }
            AsyncTask.Status.RUNNING->{

                chartFormAnalysisTask.cancel(true)
                chartFormAnalysisTask = ChartFormAnalysisTask().also{
                    it.execute()
                }
            }
            AsyncTask.Status.FINISHED ->{

                chartFormAnalysisTask = ChartFormAnalysisTask().also{
                    it.execute()
                }
            }
        }
    }

    /**
     * Hides the pair view for an empty chart form code and shows it for the current pair
     * otherwise.
     */
    fun currencyPairCodeImageView(chartFormCode:String){

        if (chartFormCode == ""){
            horizontalCurrencyPairView.visibility = View.INVISIBLE
        }else{
            horizontalCurrencyPairView.visibility = View.VISIBLE
            horizontalCurrencyPairView.currencyPairCode = currencyPairCode
        }
    }

    /**
     * Maps the period to its key in the chart form text and reads that key's code for the pair.
     * M4, M3, M2 and TICK have no key and get 990; missing data yields 999.
     */
    fun chartFormAnalysis(): String {
        var chartFormNum: String = "990"
        when (period) {
            Period.MONTH -> chartFormNum = jsonToChartFormNum("\"M\"")
            Period.WEEK -> chartFormNum = jsonToChartFormNum("\"W\"")
            Period.DAY -> chartFormNum = jsonToChartFormNum("\"D\"")
            Period.H8 -> chartFormNum = jsonToChartFormNum("\"h8\"")
            Period.H4 -> chartFormNum = jsonToChartFormNum("\"h4\"")
            Period.H2 -> chartFormNum = jsonToChartFormNum("\"h2\"")
            Period.H1 -> chartFormNum = jsonToChartFormNum("\"h1\"")
            Period.M30 -> chartFormNum = jsonToChartFormNum("\"m30\"")
            Period.M15 -> chartFormNum = jsonToChartFormNum("\"m15\"")
            Period.M10 -> chartFormNum = jsonToChartFormNum("\"m10\"")
            Period.M5 -> chartFormNum = jsonToChartFormNum("\"m5\"")
            Period.M4 -> chartFormNum = "990"
            Period.M3 -> chartFormNum = "990"
            Period.M2 -> chartFormNum = "990"
            Period.M1 -> chartFormNum = jsonToChartFormNum("\"m1\"")
            Period.TICK -> chartFormNum = "990"
            else -> chartFormNum = "999"
        }
        return chartFormNum
    }

    /**
     * Plain text search, not JSON parsing. It finds the first occurrence of the quoted period key,
     * scans up to 10000 characters forward to the first closing brace, and in that block finds the
     * pair code followed by a comma. The code is the two characters after a one-character gap: for
     * pair 3 the offsets fit text like 3,"12" and return 12, and for pair 12, 12,"34" returns 34.
     * No key or no pair gives 999.
     */
    fun jsonToChartFormNum(targetPeriod: String) : String {

        var mIndex: Int = getChartFormJson.indexOf(targetPeriod)
        if (mIndex == -1) {
            return "999"
        }
        // 対象期間のブロック終端 '}' を探し、通貨ペアコード直後の2文字を取り出す
        for (index: Int in 1..10000) {
            if ((getChartFormJson.get(mIndex + index)) == '}') {
                val periodStr: String = getChartFormJson.substring(mIndex, mIndex + index)

                var cPairIndex
                        = periodStr.indexOf(currencyPairCode.toString() + ",")
                if (cPairIndex == -1) {
                    return "999"
                }
                if (currencyPairCode < 10) {
                    return periodStr.substring(cPairIndex + 3, cPairIndex + 5)
                }
                else {
                    return periodStr.substring(cPairIndex + 4, cPairIndex + 6)
                }
            }
        }
        return "999"
    }

    /**
     * Shows the image and localized text for a chart form code. 990 and 999 show their image with
     * empty text. An empty code maps to -1 and, like unknown numbers, shows the 999 image. A
     * non-numeric code throws in parseInt and is ignored, leaving the display unchanged. Example:
     * "12" shows chartform12 with ChartFormText12.
     */
    fun chartFormImageSelect(chartFormCode: String) {
        try {
            when (if (chartFormCode == "") -1 else Integer.parseInt(chartFormCode)) {
                990 -> {
                    chart_form_image.setImageResource(R.drawable.chartform990)
                    chart_form_text.setText("")
                }
                999 -> {
                    chart_form_image.setImageResource(R.drawable.chartform999)
                    chart_form_text.setText("")
                }
                11 -> {
                    chart_form_image.setImageResource(R.drawable.chartform11)
                    chart_form_text.text = (getLocalized("ChartFormText11"))
                }
                12 -> {
                    chart_form_image.setImageResource(R.drawable.chartform12)
                    chart_form_text.text = (getLocalized("ChartFormText12"))
                }
                13 -> {
                    chart_form_image.setImageResource(R.drawable.chartform13)
                    chart_form_text.text = (getLocalized("ChartFormText13"))
                }
                14 -> {
                    chart_form_image.setImageResource(R.drawable.chartform14)
                    chart_form_text.text = (getLocalized("ChartFormText14"))
                }
                15 -> {
                    chart_form_image.setImageResource(R.drawable.chartform15)
                    chart_form_text.text = (getLocalized("ChartFormText15"))
                }
                21 -> {
                    chart_form_image.setImageResource(R.drawable.chartform21)
                    chart_form_text.text = (getLocalized("ChartFormText21"))
                }
                22 -> {
                    chart_form_image.setImageResource(R.drawable.chartform22)
                    chart_form_text.text = (getLocalized("ChartFormText22"))
                }
                23 -> {
                    chart_form_image.setImageResource(R.drawable.chartform23)
                    chart_form_text.text = (getLocalized("ChartFormText23"))
                }
                24 -> {
                    chart_form_image.setImageResource(R.drawable.chartform24)
                    chart_form_text.text = (getLocalized("ChartFormText24"))
                }
                25 -> {
                    chart_form_image.setImageResource(R.drawable.chartform25)
                    chart_form_text.text = (getLocalized("ChartFormText25"))
                }
                31 -> {
                    chart_form_image.setImageResource(R.drawable.chartform31)
                    chart_form_text.text = (getLocalized("ChartFormText31"))
                }
                32 -> {
                    chart_form_image.setImageResource(R.drawable.chartform32)
                    chart_form_text.text = (getLocalized("ChartFormText32"))
                }
                33 -> {
                    chart_form_image.setImageResource(R.drawable.chartform33)
                    chart_form_text.text = (getLocalized("ChartFormText33"))
                }
                34 -> {
                    chart_form_image.setImageResource(R.drawable.chartform34)
                    chart_form_text.text = (getLocalized("ChartFormText34"))
                }
                35 -> {
                    chart_form_image.setImageResource(R.drawable.chartform35)
                    chart_form_text.text = (getLocalized("ChartFormText35"))
                }
                41 -> {
                    chart_form_image.setImageResource(R.drawable.chartform41)
                    chart_form_text.text = (getLocalized("ChartFormText41"))
                }
                42 -> {
                    chart_form_image.setImageResource(R.drawable.chartform42)
                    chart_form_text.text = (getLocalized("ChartFormText42"))
                }
                43 -> {
                    chart_form_image.setImageResource(R.drawable.chartform43)
                    chart_form_text.text = (getLocalized("ChartFormText43"))
                }
                44 -> {
                    chart_form_image.setImageResource(R.drawable.chartform44)
                    chart_form_text.text = (getLocalized("ChartFormText44"))
                }
                45 -> {
                    chart_form_image.setImageResource(R.drawable.chartform45)
                    chart_form_text.text = (getLocalized("ChartFormText45"))
                }
                51 -> {
                    chart_form_image.setImageResource(R.drawable.chartform51)
                    chart_form_text.text = (getLocalized("ChartFormText51"))
                }
                52 -> {
                    chart_form_image.setImageResource(R.drawable.chartform52)
                    chart_form_text.text = (getLocalized("ChartFormText52"))
                }
                53 -> {
                    chart_form_image.setImageResource(R.drawable.chartform53)
                    chart_form_text.text = (getLocalized("ChartFormText53"))
                }
                54 -> {
                    chart_form_image.setImageResource(R.drawable.chartform54)
                    chart_form_text.text = (getLocalized("ChartFormText54"))
                }
                55 -> {
                    chart_form_image.setImageResource(R.drawable.chartform55)
                    chart_form_text.text = (getLocalized("ChartFormText55"))
                }
                else -> {
                    chart_form_image.setImageResource(R.drawable.chartform999)
                    chart_form_text.text = (""); }
            }
        }
        catch (e: Exception) {
        }
    }

    /**
     * Side and rate are left to the caller, doASStreamingOrder.
     */
    fun createOrder(): ASStreamingOrder {
        val order = ASStreamingOrder()
        order.currencyPairCode = currencyPairCode
        order.quantity = quantityValue
        order.slippage = slippageValue
        return order
    }

    /**
     * An inner class, so its callbacks reach the fragment's fields. doInBackground fetches the
     * chart form text. onPostExecute runs on the main thread, analyses the text, updates the image
     * and schedules the next fetch 5 s later, which forms the polling loop. onCancelled schedules
     * nothing.
     */
    inner class ChartFormAnalysisTask : AsyncTask<Void, Int, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            try {
                val url = URL(httpGet!!.url)
                val httpUrlConnection = url.openConnection() as HttpURLConnection
                try {
                    // Caching is off, so each poll reads the server afresh; both timeouts come
                    // from HttpGetClient.
                    httpUrlConnection.useCaches = false
                    httpUrlConnection.defaultUseCaches = false
                    httpUrlConnection.allowUserInteraction = false
                    httpUrlConnection.doInput = true
                    httpUrlConnection.requestMethod = "GET"
                    httpUrlConnection.connectTimeout = HttpGetClient.TIMEOUT_MILLIS
                    httpUrlConnection.readTimeout = HttpGetClient.TIMEOUT_MILLIS
                    httpUrlConnection.connect()
                    val inputStream = httpUrlConnection.inputStream
                    val bufferedReader = BufferedReader(InputStreamReader(inputStream))

                    // レスポンス読み込み
                    val stringBuilder = StringBuilder()
                    // Lines are joined without separators; use closes the reader after readLines.
                    for (line in bufferedReader.use { it.readLines() }) {
                        line ?: continue
                        stringBuilder.append(line)
                    }
                    bufferedReader.close()
                    getChartFormJson = stringBuilder.toString()
                } catch (fnfe: FileNotFoundException) {
                    // HttpURLConnection reports a 404 as FileNotFoundException when the input
                    // stream is read, and the previous text is then dropped. Other exceptions are
                    // caught below and keep it.
                    getChartFormJson = ""
                } finally {
                    httpUrlConnection.disconnect()
                }

            } catch (e: Exception) {
                val errMessage = e.toString()
            }
            return null
        }

        override fun onPreExecute() {}

        override fun onProgressUpdate(vararg params: Int?) {

            //進捗更新
        }

        override fun onPostExecute(result: Void?) {
            val chartFormNum = chartFormAnalysis()
            chartFormImageSelect(chartFormNum)
            handler.removeCallbacksAndMessages(getChartFormRunnable)
            handler.postDelayed(getChartFormRunnable, GET_CHART_FORM_INTERVAL)
        }

        override fun onCancelled() {
            //キャンセル時
            handler.removeCallbacksAndMessages(getChartFormRunnable)
        }
    }

    /**
     * Builds the analytics parameters. c16 and v16 carry the login prefix, pair, period and side;
     * c17 and v17 carry the prefix and technical names; r2 carries the bar type. Live logins get
     * [member], demo logins get [demo], and others get no prefix.
     */
    private fun getSiteCatalystParameter(): Map<String, String>? {
        val miniChart = miniChart ?: return null
        val prefix =
            when (App.loginStatus) {
                LoginStatus.LIVE -> "[member]"
                LoginStatus.DEMO -> "[demo]"
                else -> ""
            }
        val c16 = "$prefix$currencyPairCode:$period($bidAsk)"
        val c17 = prefix + getTechnicalNameForSiteCatalyst(miniChart.technicalType) + ":" + getTechnicalNameForSiteCatalyst("")
        return mapOf("c16" to c16, "v16" to c16, "c17" to c17, "v17" to c17, "r2" to miniChart.barType)
    }

    // テクニカル種別を SiteCatalyst 送信用の短い名前に変換
    private fun getTechnicalNameForSiteCatalyst(name: String): String {
        // Unknown keys map to none.
        return when(name){
            ChartKeys.SMA ->"sma"
            ChartKeys.EMA ->"ema"
            ChartKeys.ICHIMOKU ->"ichi"
            ChartKeys.PEAK_BOTTOM ->"peak"
            ChartKeys.BOLLINGER ->"boli"
            ChartKeys.PARABOLIC ->"para"
            ChartKeys.MACD ->"macd"
            ChartKeys.RSI ->"rsi"
            ChartKeys.STOCHASTICS ->"sto"
            ChartKeys.SLOW_STOCHASTICS ->"slsto"
            ChartKeys.DMI ->"dmi"
            ChartKeys.RCI ->"rci"
            ChartKeys.BID_ASK_TICK ->"bidask"
            else -> "none"
        }
    }

    /**
     * Sends the order:circle:input analytics event for the current selection. It is called after
     * dialog results, settings changes, side switches and the first chart data.
     */
    fun track(){
        val param = getSiteCatalystParameter() ?: return
        SiteCatalyst.shared.track("order:circle:input", "order", param)
    }
}
