package jp.co.ixriria.ispeedfx.screens

import android.graphics.Color
import android.os.AsyncTask
import android.os.Handler
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.util.Locale
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.App.Companion.OrderParam
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.CircleStreamingButton
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.PositionInfoView
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.ng.ViewState

class CircleScreen : NGFragment() {

    companion object

    private var positionInfoView: PositionInfoView? = null
    private var isDisclaimerChecked = false
    private var isTutorialChecked = false
    private lateinit var period: Period
    private var currencyPairCode = -1
    private var quantityValue: Int? = null
    private var is1000 = false
    private var viewComplete = false
    private var isActivityKill = false
    private var currentHighRateBid: Double = 0.toDouble()
    private var currentLowRateBid: Double = 0.toDouble()
    private var currentHighRateAsk: Double = 0.toDouble()
    private var currentLowRateAsk: Double = 0.toDouble()
    private lateinit var chartFormAnalysisTask: ChartFormAnalysisTask
    private lateinit var bidAsk: BidAsk
    lateinit var opening_price_text: TextView
    lateinit var high_price_text: TextView
    lateinit var low_price_text: TextView
    lateinit var closing_price_text: TextView
    private var closingPriceBid: Double = 0.toDouble()
    private var lowPriceBid: Double = 0.toDouble()
    private var highPriceBid: Double = 0.toDouble()
    private var openingPriceBid: Double = 0.toDouble()
    private var closingPriceAsk:Double = 0.toDouble()
    private var lowPriceAsk: Double = 0.toDouble()
    private var highPriceAsk:Double = 0.toDouble()
    private var openingPriceAsk:Double = 0.toDouble()
    private var multiBandRateBid = 0.0
    private var multiBandRateAsk = 0.0
    private lateinit var handler: Handler
    private var isProfitPerformanceChecked = false
    private var isProfitNotificationChecked = false
    private var isHighLowNotificationChecked = false
    private var slippageValue = 0.3
    private val orderParamKey = ""
    private var streamingAllSettlementConfirmDialog: StreamingAllSettlementConfirmDialog? = null

    private fun confirmOrderLock() {
        val message = resources!!.getString(R.string.msg_order_lock)
        jp.co.ixriria.ispeedfx.App.showOkCancelMessage(context, "", message) { v ->
            if (v) {
                setOrderLockChange()
            }
        }
    }

    /**
     * Returns 0 when the pair has no symbol, no margin info is loaded, or margin is 0 or NaN, so
     * the division below never runs on those values.
     */
    override fun calculateOrderableQuantity(margin: Double): Long {
        val symbol = symbol(currencyPairCode) ?: return 0

        val orderPower = App.accountMarginInfo?.orderPower ?: return 0

        return if ((margin == 0.0) || margin.isNaN()) {
            0
        } else {
            // Lots that orderPower covers at this margin. If roundDown gives 6 lots and tradeUnit
            // is 1000, the quantity is 6000.
            val orderableLot = NGMath.roundDown(orderPower / margin).toLong()

            // The result is capped at the symbol's maximumQuantity and floored at 0, so a negative
            // orderPower yields 0 rather than a negative quantity.
            Math.max(Math.min(symbol.maximumQuantity, orderableLot * symbol.tradeUnit), 0)
        }
    }

    fun resetCurrentHighLowRate() {
        currentHighRateBid = 0.0
        currentHighRateAsk = 0.0
        currentLowRateBid = 0.0
        currentLowRateAsk = 0.0
    }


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

        // Settings come from the first source that has them: the params stored by save(), then the
        // pair's custParameter, then fixed defaults.
        val orderParam = App.orderParams[orderParamKey]

        if (orderParam != null) {
            quantityValue = orderParam.quantity
            is1000 = orderParam.is1000
            slippageValue = orderParam.slippage
        } else {
            val custParam = Symbols.custParameter[currencyPairCode]
            if (custParam != null) {
                quantityValue = custParam.quantity
                // is1000 is true when the quantity is not a whole multiple of 10000. For example,
                // 15000 gives true and 20000 gives false.
                is1000 = custParam.quantity % 10000 != 0
                slippageValue = custParam.slippage
            } else {
                quantityValue = 10000
                is1000 = false
                slippageValue = 0.3
            }
        }
    }

    fun save() {
        // Nothing is written once isActivityKill is set, so the stored state keeps its last
        // values.
        if (isActivityKill) {
            return
        }
        model.run {
            // The pair code is written back to the model before saveTarget() runs, so that call
            // sees the current pair.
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
        // quantityValue is set only by load(), so save() must not run before load().
        App.orderParams[orderParamKey] = OrderParam(quantityValue!!, is1000, slippageValue)
    }

    private var sellButton: CircleStreamingButton? = null
    private var buyButton: CircleStreamingButton? = null

    fun setPositionInfo(streamingAPI: StreamingAPI) {
        positionInfoView?.refreshData(streamingAPI, multiBandRateBid, multiBandRateAsk, streamingAllSettlementConfirmDialog)

        if (App.preferences.flashStreamingPanel) {
            // The buttons are crossed on purpose: buy-side profit flashes the sell button, and
            // sell-side profit flashes the buy button. Both buttons must be assigned before this
            // runs, or the !! throws.
            if (0 < streamingAPI.buyBookPL) {
                sellButton!!.flash()
            }
            if (0 < streamingAPI.sellBookPL) {
                buyButton!!.flash()
            }
        }
    }

    fun buySellButtonColorChangeToLockColor() {
        circleMeterSellButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell_lock, null))
        circleMeterBuyButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy_lock, null))
    }

    fun buySellButtonColorChangeToUnLockColor() {
        circleMeterSellButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell, null))
        circleMeterBuyButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy, null))
    }

    fun buySellAllSettlementButtonColorChangeToLockColor() {
        circleMeterSellButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell_lock, null))
        circleMeterBuyButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy_lock, null))
        all_payments_button.setBackgroundResource(R.drawable.circlemeter_all_settlement_button_lock)
    }

    fun buySellAllSettlementButtonColorChangeToUnLockColor() {
        circleMeterSellButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_sell, null))
        circleMeterBuyButtonView.setDrawableImageBuySellButton(ResourcesCompat.getDrawable(resources, R.drawable.button_circle_buy, null))
        all_payments_button.setBackgroundResource(R.drawable.circlemeter_all_settlement_button_unlock)
    }

    fun switchBidAsk() {
        // bidAsk is switched first so the label, the mini chart and the rate texts below all read
        // the new side.
        bidAsk = bidAsk.switch()
        bid_ask_button.text = bidAsk.labelString.toString()

        updateMiniChart(model.chartData)
        changeBidAskRate()
        track()
    }

    fun changeBidAskRate() {
        if (bidAsk == BidAsk.BID) {
            // This throws if currencyPairCode has no symbol.
            val pf = symbol(currencyPairCode)!!
            // With 3 decimal digits the format is "%.3f", so 145.1234 shows as "O 145.123".
            // Locale.JAPAN keeps '.' as the decimal separator whatever the device locale.
            val strFormat = "%." + pf.decimalDigits + "f"
            opening_price_text.text = "O " + String.format(Locale.JAPAN, strFormat, openingPriceBid)
            high_price_text.text = "H " + String.format(Locale.JAPAN, strFormat, highPriceBid)
            low_price_text.text = "L " + String.format(Locale.JAPAN, strFormat, lowPriceBid)
            closing_price_text.text = "C " + String.format(Locale.JAPAN, strFormat, closingPriceBid)
            circleMeterView.run {
                setOpeningRate(openingPriceBid)
                setHighRate(highPriceBid)
                setLowRate(lowPriceBid)
                // The meter's scale runs from the low to the high, with the close as the current
                // position.
                setStartRate(lowPriceBid)
                setEndRate(highPriceBid)
                setCurrentRate(closingPriceBid)
            }
        } else {
            val pf = symbol(currencyPairCode)!!
            val strFormat = "%." + pf.decimalDigits + "f"
            opening_price_text.text = "O " + String.format(Locale.JAPAN, strFormat, openingPriceAsk)
            high_price_text.text = "H " + String.format(Locale.JAPAN, strFormat, highPriceAsk)
            low_price_text.text = "L " + String.format(Locale.JAPAN, strFormat, lowPriceAsk)
            closing_price_text.text = "C " + String.format(Locale.JAPAN, strFormat, closingPriceAsk)
            circleMeterView.run {
                setOpeningRate(openingPriceAsk)
                setHighRate(highPriceAsk)
                setLowRate(lowPriceAsk)
                setStartRate(lowPriceAsk)
                setEndRate(highPriceAsk)
                setCurrentRate(closingPriceAsk)
            }
        }
        circleMeterView.setCircleAnimationRun(true)
    }

    fun updateMiniChart(chartData: ChartDataManager) {
        // The chart is left untouched when the symbol or the OHLC data for the period is absent.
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

    fun circlemeterClosing() {

        stopAPI()

        // The button animations are touched only after the view has completed.
        if (viewComplete) {
            circleMeterSellButtonView.setAnimation(false)
            circleMeterBuyButtonView.setAnimation(false)
        }

        // A task still PENDING was never executed and is not cancelled. A running or finished one
        // is.
        if (chartFormAnalysisTask.status != AsyncTask.Status.PENDING) {
            chartFormAnalysisTask.cancel(true)
        }
        // A null token removes every pending callback and message posted to this handler.
        handler.removeCallbacksAndMessages(null)

        resetTutorial()

        // save() runs last, after streaming has stopped and the pending work is cleared.
        save()
    }

    fun profitAnimation1(view1: View, view2: View, settlement: SettlementType) {
        // Alpha stays at 0 for the whole second, so this works only as a one-second delay with
        // view1 hidden before the overlay appears.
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

    fun profitAnimation2(view1: View, view2: View) {
        // The overlay fades from opaque to 0.3 alpha. When that ends, view2 zooms in, and once the
        // zoom ends, everything is closed.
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

    fun zoomoutAnimation(view: View): ScaleAnimation {
        // A translucent background (alpha 80) is set while the profit text is shown.
        performance_screen_over.setBackgroundColor(Color.argb(80, 0, 0, 0))
        profit_performance_value.text = "PROFIT TAKING\n" + profitValue + "JPY"

        // The view shrinks from 4x to normal size around its own centre. fillAfter keeps it at the
        // final scale when the animation ends.
        val anim = ScaleAnimation(4f, 1f, 4f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 800
        anim.repeatCount = 0
        anim.fillAfter = true
        view.startAnimation(anim)

        return anim
    }

    fun profitAnimationClose() {
        performance_screen_over.visibility = View.GONE
        // The opaque black background is restored so the next run starts from the same state as
        // this one.
        performance_screen_over.setBackgroundColor(Color.argb(255, 0, 0, 0))
        profit_performance_value.text = ""
        performance_screen_over.clearAnimation()
        profit_performance_value.clearAnimation()
    }

    private var profitValue: String? = null

    enum class SettlementType {
        SELL, BUY, ALL
    }
}
