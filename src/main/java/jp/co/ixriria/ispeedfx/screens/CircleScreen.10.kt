package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.graphics.Color
import android.os.AsyncTask
import android.os.Handler
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIASStreamingOrder
import jp.co.ixriria.ispeedfx.fxapi.APIAllSettleOrder
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultibandSetting
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderResultFlagCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.custParameter
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class CircleScreen : NGFragment() {

    enum class SettlementType{
        SELL, BUY, ALL
    }

    private var currencyPairCode: Int = MainScreenInfo.currencyPairCode
    private var period: Period = MainScreenInfo.period
    private var bidAsk: BidAsk = MainScreenInfo.bidAsk

    private var bid: Double = 0.0
    private var ask: Double = 0.0
    private var slippageValue: Double = 0.0
    private var executionMessage: String = ""
    private var profitValue: String = ""
    private var plPipsValue: String = ""

    private val URL_NAME: String = "chartForm"
    private var httpGet: HttpGet? = null
    private val orderParamKey = MainScreenInfo.CIRCLE_ORDER_PARAM_KEY

    private var handler = Handler()
    private val PERFORMANCE_CHANGE_BORDER_PL_PIPS: Int = 300
    private val EXECUTION_RATE_TEXT_GONE_TIME = 5000L
    private val ORDER_BUTTON_MOMENT_GRAYOUT_TIME: Long = 200
    private val NUMBER_OF_BARS: Int = 100

    private var is1000 = false
    var quantityValue: Int? = null
    private var orderQuantityInput: NumericInput? = null
    lateinit var order_quantity_unit_button: Button

    /**
     * These are shared by every instance of the screen. The text views must be set before
     * orderComplete runs, or the !! accesses throw.
     */
    companion object {
        private var settlementType: SettlementType? = null
        private var executionBuyRateText: TextView? = null
        private var executionSellRateText: TextView? = null
    }

    private var chartDataAPI: NGAPIGetChartData? = null
    private var chartInvokeID: Int = 0
    private var circleDataAPI: NGAPIGetChartData? = null
    private var circleInvokeID: Int = 0
    private var multiBandInfoInvokeID: Int = 0

    private var streamingAPI: StreamingAPI? = null

    fun startAPI() {
        // Stopping first keeps repeated calls from leaving duplicate subscriptions running.
        stopAPI()

        // マルチバンド情報連続配信
        multiBandInfoInvokeID = invokeAPI(APIGetMultibandSetting(listOf(currencyPairCode)).apply {
            interval = 1.0
        })

        // This chart request uses the selected period with NUMBER_OF_BARS bars.
        chartDataAPI = NGAPIGetChartData(mutableListOf(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, period.toHayabusaPeriodCode(), NUMBER_OF_BARS))).also{
            chartInvokeID = invokeAPI(it)
        }

        // A second request always uses daily bars, whatever period is selected.
        circleDataAPI = NGAPIGetChartData(mutableListOf(NGAPIGetChartData.NGAPIGetChartDataParam(currencyPairCode, Period.DAY.toHayabusaPeriodCode(), NUMBER_OF_BARS))).also{
            circleInvokeID = invokeAPI(it)
        }

        // ストリーミング用クラスを作成
        streamingAPI = StreamingAPI(listenerID)
        streamingAPI?.start(currencyPairCode)
    }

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
        // IDs go back to 0 so a later stop on an already-stopped screen has nothing to stop.
        listenerID = 0
        stopAPI(multiBandInfoInvokeID)
        multiBandInfoInvokeID = 0
    }

    fun updateTarget(currencyPairCode: Int, period: Period, bidAsk: BidAsk) {
        if (currencyPairCode != this.currencyPairCode) {
            // 注文 マイ新規・クイック 新規 (と同じモジュール同士)の共通設定を保持
            App.orderParams.remove(orderParamKey)
            App.savedOrderForm = App.Companion.OrderForm()

            // Quantity and slippage are reset only when the pair changes, defaulting to 10000 and
            // 0.3.
            quantityValue = custParameter(currencyPairCode)?.quantity ?: 10000

            // 1000通貨入力
            is1000 = (quantityValue!! % 10000 != 0)

            // 設定更新
            orderQuantityInput?.setIs1000(is1000,true,false)
            orderQuantityInput!!.setValue(quantityValue!!)

            order_quantity_unit_button.text = orderQuantityInput!!.x1000OrX10000Button!!.text

            val param = custParameter(currencyPairCode)
            slippageValue = param?.slippage ?: 0.3
            slippage_input.setValue(slippageValue)

            horizontalCurrencyPairView.setCurrencyPairCode(currencyPairCode)
        }

        // Prices from the previous pair are cleared so none is used before the new stream
        // delivers.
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
        handler.postDelayed(getChartFormRunnable, 0)
    }

    private val getChartFormRunnable: Runnable = Runnable {
        getChartForm()
    }

    private var chartFormAnalysisTask = ChartFormAnalysisTask()

    fun doASStreamingOrder(buySell: BuySellCode, rate: Double) {
        try {
            val order = createOrder()
            order.buySellValue = buySell
            order.rate1Value = rate

            // A zero quantity is rejected before any request is built.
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
                // A message with data is handled as an order failure, and one without data as a
                // plain error.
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

                // A failed order does not count toward the order total and leaves the stored
                // profit values untouched.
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
            // Clearing the message sends orderComplete to the ALL branch without parsing a rate.
            executionMessage = ""

            // 注文完了
            orderComplete()
        }
    }

    fun orderComplete() {
        var systemExecutionMessage:String = ""
        var systemExecutionRate:String = ""

        // 全決済後にExecutionMessage が空で落ちてしまうので回避
        if (executionMessage.length != 0) {
            // Position 3 must hold 売 or 買 and the message must be at least 13 characters, or
            // substring throws. An empty message, as after settling everything, skips this and
            // falls to the ALL branch.
            systemExecutionMessage = executionMessage.substring(3, 4)   // 売 or 買
            // The rate is the text from index 5 up to 8 characters before the end. A 20-character
            // message gives indices 5 to 11.
            systemExecutionRate = executionMessage.substring(5, (executionMessage.length - 8))
        }

        when(systemExecutionMessage){
            "売" -> {
                settlementType = SettlementType.SELL
                executionBuyRateText!!.visibility = View.GONE
                executionSellRateText!!.setTextColor(Color.parseColor("#4191e1"))
                executionSellRateText!!.text = systemExecutionRate
                executionSellRateText!!.visibility = View.VISIBLE
                // Removing first restarts the 5000 ms hide timer when a new execution arrives
                // before the old one hides.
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

            val plPipsInt = plPipsValue.toDouble()
            // Only reached when profitValue is non-empty. It must parse as an integer and
            // plPipsValue as a decimal, or these calls throw.
            val profitInt = profitValue.toInt()
            // The pips are floored before comparing with the border, so 299.9 counts as 299 and
            // stays in the normal branch.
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
                        // The progress overlay is dismissed before the animation so it does not
                        // cover the effect.
                        App.dismissFullProgress()
                        profitAnimation1(performance_screen_over, profit_performance_value, settlementType)
                    }

                } else {
                    // 300PIPS以上のケース
                    if(profit_notification_switch.isChecked) {
                        //バイブ
                        var vd: LongArray = longArrayOf(0, 200, 200, 200, 200, 200, 200, 200)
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

    private val executionSellRateTextGONERunnable:Runnable = Runnable {
        executionSellRateText!!.visibility = View.GONE
    }

    private val executionBuyRateTextGONERunnable:Runnable = Runnable {
        executionBuyRateText!!.visibility = View.GONE
    }

    private val orderButtonColorReturnRunnable: Runnable = Runnable {
        //ロック解除
        sell_button.setBackgroundColor(Color.parseColor("#dcdcdc"))
        buy_button.setBackgroundColor(Color.parseColor("#dcdcdc"))
    }

    /**
     * The buttons show the lock colour for 200 ms, then orderButtonColorReturnRunnable restores
     * them.
     */
    fun orderButtonMomentGrayout(){
        // ロック
        buySellButtonColorChangeToLockColor()
        handler.postDelayed(orderButtonColorReturnRunnable, ORDER_BUTTON_MOMENT_GRAYOUT_TIME)
    }

    fun getChartForm() {
        httpGet = HttpGet(App.instance.getURL(URL_NAME)!!)
        // An AsyncTask can execute only once, so a finished or running task is replaced by a new
        // instance. A running one is cancelled first.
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
    fun currencyPairCodeImageView(chartFormCode:String){

        if (chartFormCode == ""){
            // INVISIBLE keeps the view's space in the layout, unlike GONE.
            horizontalCurrencyPairView.visibility = View.INVISIBLE
        }else{
            horizontalCurrencyPairView.visibility = View.VISIBLE
            horizontalCurrencyPairView.setCurrencyPairCode(currencyPairCode)
        }
    }

}
