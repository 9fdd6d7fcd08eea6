package jp.co.ixriria.ispeedfx.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.ViewModelProviders

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.MainActivity
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.HorizontalCurrencyPairView
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.numeric.NumericRule
import jp.co.ixriria.ispeedfx.parts.chart.MiniChartConfigFragment
import kotlin.math.sqrt

/**
 * Views are bound in onViewCreated, so the lateinit fields below throw if read before setView has
 * run.
 */
class CircleScreen : NGFragment() {

    /**
     * These texts live on the class rather than the instance, so every instance shares one set,
     * pointing at the views of the most recently created screen.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var circleHighText: TextView? = null

        @SuppressLint("StaticFieldLeak")
        private var circleLowText: TextView? = null

        @SuppressLint("StaticFieldLeak")
        private var executionBuyRateText: TextView? = null

        @SuppressLint("StaticFieldLeak")
        private var executionSellRateText: TextView? = null


    }

    var positionInfoView: PositionInfoView? = null

    private var buyButton: CircleStreamingButton? = null
    private var sellButton: CircleStreamingButton? = null

    private var isProfitPerformanceChecked = true
    private var isProfitNotificationChecked = true
    private var isHighLowNotificationChecked = true
    private var slippageInput: NumericInput? = null
    private var slippageValue: Double = 0.0

    var currencyPairCode: Int = 0
    private var isActivityKill = false
    private var period: Period? = null
    var bidAsk: BidAsk? = null

    lateinit var chart_form_image: ImageView
    lateinit var chart_form_text: TextView
    lateinit var chart_form_image_dummy: ImageView
    lateinit var chart_form_text_dummy: TextView
    lateinit var spread_value_text: TextView

    lateinit var profit_performance_value: TextView
    var orderLock: ImageView? = null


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

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to the activity, so other fragments of the same activity get this same model
        // instance.
        setModel(ViewModelProviders.of(requireActivity()).get(ASSpeedModel::class.java))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws ClassCastException if the fragment is hosted by any other activity; setStatusBar
        // relies on this field.
        mainActivity = context as MainActivity

        setView(view)
        load()

        setStatusBar()
        setWidthInset()

        // Must run before setMiniChartLayout, which reads the radius from the circleMeterView
        // created here.
        setCircleMeterAddOtherView()
        setScreenTransitionImageColor()
        setPositionInfoView()
        // Must run before setMiniChartData and setMiniChartSettingButton, which both use the
        // miniChart assigned here.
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

    override fun onResume() {
        super.onResume()

        //Orderable Quantity
        setOrderableQuantity()

        // Period and bidAsk may still be null here; they are passed as they are.
        updateTarget(currencyPairCode, period, bidAsk)
    }

    override fun onPause() {
        super.onPause()
        // Runs every time the screen loses focus, not only when it is destroyed.
        circlemeterClosing()
    }

    fun setStatusBar() {
        mainActivity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun setWidthInset() {
        //ディセプレイカットへの対応
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val constraintLayout =
                requireView().findViewById<FrameLayout>(R.id.fragment_circle_top)

            // The cutout value from App is applied to the left edge only, with zero on the other
            // three sides.
            constraintLayout.setPadding(App.getDisplayCutoutTop(), 0, 0, 0)
        }
    }

    //追加してほかのviewを設定する。
    @SuppressLint("ClickableViewAccessibility")
    fun setCircleMeterAddOtherView() {

        //各viewを初期する
        circleMeterView = CircleMeterView(context)
        // Fresh views are created on each call, so calling this twice adds a second set to the
        // same frames.
        circleMeterSellButtonView = CircleMeterBuySellButtonView(context)
        circleMeterBuyButtonView = CircleMeterBuySellButtonView(context)
        horizontalCurrencyPairView = HorizontalCurrencyPairView(context)
        horizontalCurrencyPairViewDummy = HorizontalCurrencyPairView(context)

        val circleLayout = requireView().findViewById<FrameLayout>(R.id.circle_frame)
        val buttonLayout1 = requireView().findViewById<FrameLayout>(R.id.button_frame1)
        val buttonLayout2 = requireView().findViewById<FrameLayout>(R.id.button_frame2)
        val frameLayout = requireView().findViewById<FrameLayout>(R.id.currency_pair_Frame)
        val frameLayoutDummy =
            requireView().findViewById<FrameLayout>(R.id.currency_pair_Frame_dummy)


        circleLayout.addView(circleMeterView)
        // Sell goes into the first frame and buy into the second.
        buttonLayout1.addView(circleMeterSellButtonView)
        buttonLayout2.addView(circleMeterBuyButtonView)
        frameLayout.addView(horizontalCurrencyPairView)
        frameLayoutDummy.addView(horizontalCurrencyPairViewDummy)

        horizontalCurrencyPairView.setCallFromCircleMeter(true)
        horizontalCurrencyPairView.setDisplayCountryName(false)
        // The dummy is configured exactly like the real view so both render the same way.
        horizontalCurrencyPairViewDummy.setCallFromCircleMeter(true)
        horizontalCurrencyPairViewDummy.setDisplayCountryName(false)


        // Bring the high/low texts above the overlaying frames
        circleHighText = requireView().findViewById<TextView>(R.id.circle_high_text)
        circleHighText!!.bringToFront()

        circleLowText = requireView().findViewById<TextView>(R.id.circle_low_text)
        circleLowText!!.bringToFront()

        executionSellRateText =
            requireView().findViewById<TextView>(R.id.execution_sell_rate_text)
        // Execution rates start hidden.
        executionSellRateText!!.visibility = View.GONE
        executionBuyRateText =
            requireView().findViewById<TextView>(R.id.execution_buy_rate_text)
        executionBuyRateText!!.visibility = View.GONE

        circleMeterSellButtonView.setBuysellType(CircleMeterBuySellButtonView.BuySellType.SELL_BUTTON)

        circleMeterBuyButtonView.setBuysellType(CircleMeterBuySellButtonView.BuySellType.BUY_BUTTON)


    }


    fun setScreenTransitionImageColor() {
        this.chart_config_circle.setColorFilter(Skin.getToolbarTint(), PorterDuff.Mode.SRC_IN)
        this.market_image.setColorFilter(Skin.getToolbarTint(), PorterDuff.Mode.SRC_IN)
        this.asspeed_image.setColorFilter(Skin.getToolbarTint(), PorterDuff.Mode.SRC_IN)
    }

    fun setPositionInfoView() {
        positionInfoView = requireView().findViewById<PositionInfoView>(R.id.position_info)
        positionInfoView?.clear()
    }

    fun setMiniChartLayout() {
        // Square mini chart sized from the circle meter radius
        val miniChartSize = sqrt(1.55) * circleMeterView.getCircleRadius()
        miniChart = requireView().findViewById<MiniChartView>(R.id.mini_chart)
        mini_chart.bringToFront()
        miniChart.layoutParams.width = miniChartSize.toInt()
        miniChart.layoutParams.height = miniChartSize.toInt()
    }

    fun setMiniChartData() {
        // With no symbol for the code, the chart is left unconfigured and only the kill flag
        // records it.
        val s = (symbol(this.currencyPairCode)
            ?: // No currency pair. Exit...
            run {
                this.isActivityKill = true
                return
            })

        val miniChart = this.miniChart
        // The chart's current period and display count are passed back through their setters.
        miniChart.setPeriod(miniChart.period)
        miniChart.setNumberOfDisplay(miniChart.numberOfDisplay)
        miniChart.setDrawXSideBorder(true)


        miniChart.setDecimalDigits(s.decimalDigits)
        miniChart.setBarType(ChartKeys.CANDLE)
        miniChart.setTechnicalType(ChartKeys.SMA)
        // Loaded after the defaults above, so any value it sets replaces them.
        miniChart.miniChartPreferencesLoad()

    }

    fun setMiniChartSettingButton() {
        this.miniChartConfigPanel = MiniChartConfigFragment()
        // Throws if R.id.config_panel does not hold a MiniChartConfigFragment.
        this.miniChartConfigPanel = childFragmentManager.findFragmentById(R.id.config_panel) as MiniChartConfigFragment
        this.miniChartConfigPanel.setChart(this.miniChart)
        // Both overlay frames are handed over so the panel can close them.
        this.miniChartConfigPanel.setCloseView1(this.chart_config_circle_frame_over)
        this.miniChartConfigPanel.setCloseView2(this.chart_config_circle_frame)

        miniChartConfigPanel.setup(miniChart, false)


    }

    fun setOrderLock() {
        orderLock = requireView().findViewById<ImageView>(R.id.streaming_order_lock_button)
        // The icon reflects the lock state only when the view is created; onResume does not
        // refresh it.
        if (App.isOrderLocked()) {
            orderLock?.setImageResource(R.drawable.order_lock_on)
        } else {
            orderLock?.setImageResource(R.drawable.order_lock_off)
        }
    }

    fun setBuySellButton() {
        sellButton = requireView().findViewById<CircleStreamingButton>(R.id.sell_button)
        // Brought to front so the buttons draw above the frames filled in
        // setCircleMeterAddOtherView.
        sellButton?.bringToFront()
        buyButton = requireView().findViewById<CircleStreamingButton>(R.id.buy_button)
        buyButton?.bringToFront()
    }

    fun setBuySellButtonOrderLock() {
        if (App.isOrderLocked()) {
            buySellAllSettlementButtonColorChangeToLockColor()
        } else {
            buySellAllSettlementButtonColorChangeToUnLockColor()
        }
    }

    fun setPerformanceSwitch() {
        // The flags default to true and are only read here, so the switches start on unless the
        // flags change before the view is created.
        profit_performance_switch.setChecked(isProfitPerformanceChecked)
        profit_notification_switch.setChecked(isProfitNotificationChecked)
        high_low_notification_switch.setChecked(isHighLowNotificationChecked)

    }

    fun setSlippage() {
        // slippageInput and slippage_input are both found by R.id.slippage_input.
        slippageInput = requireView().findViewById(R.id.slippage_input)
        // The rule is set before the value is applied.
        slippageInput?.setRule(NumericRule.slippageRule())
        slippage_input.setValue(slippageValue)

    }

}
