package jp.co.ixriria.ispeedfx.screens

import android.graphics.Color
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.viewpager.widget.ViewPager
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.ng.BaseRow
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.HorizontalCurrencyPairView
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.parts.chart.ChartFragment
import jp.co.ixriria.ispeedfx.parts.chart.MiniChartConfigFragment

/**
 * Fragment whose layout is fragment_circle. The views it holds are lateinit or nullable, so they
 * must be bound before any of the runnables below run.
 */
class CircleScreen : NGFragment() {

    enum class SettlementType {
        SELL,
        BUY,
        ALL
    }

    override val layoutID = R.layout.fragment_circle

    lateinit var model: ASSpeedModel
    lateinit var mainActivity: MainActivity

    lateinit var circle_meter_tutorial_view_pager: ViewPager
    lateinit var circleMeterTutorialViewPager: ViewPager
    var currencyPairCode: Int = 0
    var isDisclaimerChecked = false
    var isTutorialChecked = false

    lateinit var circleMeterView: CircleMeterView
    var chartDataAPI: NGAPIGetChartData? = null
    private var circleDataAPI: NGAPIGetChartData? = null

    lateinit var performance_screen_over: FrameLayout
    lateinit var mini_chart: MiniChartView

    private var httpGet: HttpGet? = null
    private val URL_NAME = "CircleMeterChartFolio"
    var chartFormAnalysisTask = ChartFormAnalysisTask()

    private var getChartFormJson = ""

    private val orderParamKey = ""
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment. Every
     * runnable posted here touches views, so construction is expected on the main thread.
     */
    private var handler = Handler()
    private val GET_CHART_FORM_INTERVAL = 5000L
    private val chartDataManager = ChartDataManager()
    private val PERFORMANCE_CHANGE_BORDER_PL_PIPS = 100

    private var chartInvokeID = 0
    private var circleInvokeID = 0

    private val EXECUTION_RATE_TEXT_GONE_TIME = 3000L
    private val ORDER_BUTTON_MOMENT_GRAYOUT_TIME = 200L

    /**
     * Evaluated once when the fragment is constructed. Later changes to the Env value do not reach
     * this instance.
     */
    private val NUMBER_OF_BARS = Env.int_("NumberOfMiniChartRequestBars")
    lateinit var chartPanel: ChartFragment
    lateinit var miniChart: MiniChartView

    lateinit var bid_ask_button: Button
    /**
     * NaN marks a bid or ask that has not been received yet. Zero is not used for this because it
     * could be mistaken for a real price.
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

    private var isRateUpdateVibratorLock = false
    /**
     * While the vibrator lock is set, rate updates do not vibrate. The lock is cleared 60 s later
     * by rateUpdateVibratorUnLockRunnable.
     */
    private val RATE_UPDATE_VIBRATOR_LOCK_TIME = 60000L
    private var executionMessage = ""

    private var profitValue = ""
    private var plPipsValue = ""

    var currentViewPage = 0
    lateinit var tutorial_frame_over: LinearLayout
    lateinit var tutorial_start_button: Button
    lateinit var tutorial_skip_button: Button
    lateinit var tutorial_indicator: LinearLayout
    lateinit var disclaimer_frame_over: LinearLayout

    lateinit var profit_performance_switch: SwitchCompat
    lateinit var profitPerformanceSwitch: SwitchCompat
    lateinit var profit_performance_value: TextView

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
    private var openingPriceBid: Double = 0.0
    private var openingPriceAsk: Double = 0.0
    private var closingPriceBid: Double = 0.0
    private var closingPriceAsk: Double = 0.0
    private var currentHighRateBid: Double = 0.0
    private var currentHighRateAsk: Double = 0.0
    private var currentLowRateBid: Double = 0.0
    private var currentLowRateAsk: Double = 0.0
    private var highPriceBid: Double = 0.0
    private var highPriceAsk: Double = 0.0
    private var lowPriceBid: Double = 0.0
    private var lowPriceAsk: Double = 0.0
    private var lowTextFlashCounter = 0
    private var highTextFlashCounter = 0
    private val LOW_TEXT_FLASH_COUNT = 2
    private val HIGH_TEXT_FLASH_COUNT = 2
    /**
     * The flash steps are 250 ms apart. Starting at t=0: yellow at 0, white at 250, yellow at 500,
     * and the last white at 750.
     */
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
     * NaN means no slippage value is held yet.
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

    private var multiBandInfoInvokeID = 0
    private var is1000 = false
    private var margin = 0.0

    private var isActivityKill = false
    private var viewComplete = false
    protected var numberOfDisplay = Env.int_("NumberOfMyPageSmallChartBars")
    var period: Period = Period.DAY
    private var multiBandRow: APIGetMultibandSetting.Row? = null
    private var multiBandInfo: List<BaseRow> = ArrayList()

    private var orderQuantityInputTextSize = dpToPxFloat(7)

    private var bidAsk = BidAsk.BID
    private var orderableQuantity: Long = 0
    private var quantityValue: Int? = null
    private lateinit var streamingAPI: StreamingAPI

    private var multiBandRateBid = Double.NaN
    private var multiBandRateAsk = Double.NaN
    private lateinit var slippageInput: NumericInput
    private lateinit var orderQuantityInput: NumericInput
    private lateinit var orderQuantityUnitButton: Button
    private lateinit var buyButton: CircleStreamingButton
    private lateinit var sellButton: CircleStreamingButton
    private lateinit var orderLock: ImageView

    /**
     * Each runnable is kept as a single field instance so the same object can be posted and later
     * removed from the handler.
     */
    private val getChartFormRunnable = Runnable { getChartForm() }

    /**
     * The non-null assertion throws if the companion's view has been cleared to null by the time
     * this runs after its delay.
     */
    private val executionSellRateTextGONERunnable = Runnable {
        executionSellRateText!!.visibility = View.GONE
    }

    private val executionBuyRateTextGONERunnable = Runnable {
        executionBuyRateText!!.visibility = View.GONE
    }

    private val orderButtonColorReturnRunnable = Runnable { buySellButtonColorChangeToUnLockColor() }

    /**
     * This is the only place in this class that resets the vibrator lock.
     */
    private val rateUpdateVibratorUnLockRunnable = Runnable { isRateUpdateVibratorLock = false }

    // Flashes the high text yellow, alternating with highTextNoFlashRunnable
    private val highTextFlashRunnable = Runnable {
        circleHighText!!.setTextColor(Color.YELLOW)
        // The counter is raised on each yellow step, not each white one. With a limit of 2, the
        // sequence is yellow (1), white, yellow (2), white, then stop.
        highTextFlashCounter++
        handler.removeCallbacksAndMessages(highTextNoFlashRunnable)
        handler.postDelayed(highTextNoFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
    }

    // Restores the high text to white and repeats until HIGH_TEXT_FLASH_COUNT flashes
    private val highTextNoFlashRunnable = Runnable {
        circleHighText!!.setTextColor(Color.WHITE)
        if (highTextFlashCounter < HIGH_TEXT_FLASH_COUNT) {
            handler.removeCallbacksAndMessages(highTextFlashRunnable)
            handler.postDelayed(highTextFlashRunnable, HIGH_LOW_TEXT_FLASH_TIME)
        } else {
            // The counter is reset only once a cycle completes. A flash restarted mid-cycle
            // therefore continues from the current count and produces fewer than two new flashes.
            highTextFlashCounter = 0
        }
    }

    // Flashes the low text yellow, alternating with lowTextNoFlashRunnable
    private val lowTextFlashRunnable = Runnable {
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
     * These fields are shared by every CircleScreen instance. A newly created fragment overwrites
     * the views left by an earlier one. settlementType keeps its last value across fragment
     * recreation and starts as SELL only once per process.
     */
    companion object {
        private var circleHighText: TextView? = null
        private var circleLowText: TextView? = null
        private var executionBuyRateText: TextView? = null
        private var executionSellRateText: TextView? = null
        private var settlementType = SettlementType.SELL
    }

}
