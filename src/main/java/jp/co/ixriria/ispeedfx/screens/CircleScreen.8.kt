package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.os.AsyncTask
import android.os.Vibrator
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartTechnicalUpdate
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.NGMath
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHM
import jp.co.ixriria.ispeedfx.foundation.extension.toStringHMS
import jp.co.ixriria.ispeedfx.foundation.extension.toStringValueEMD
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.ng.MultiBand
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.parts.chart.ChartParameterItem
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

// This excerpt is part 7 of 10 of the CircleScreen class. It covers handling of API
// responses, the rate and high/low display updates, and the flashing and vibration
// feedback for rate changes. Members used here but declared in other parts:
//   val circleMeterView: CircleMeterView
//   val model: ASSpeedModel
//   val miniChart: MiniChartView
//   val high_low_notification_switch: SwitchCompat
//   val day_text: TextView
//   val time_text: TextView
//   val opening_price_text: TextView
//   val high_price_text: TextView
//   val low_price_text: TextView
//   val closing_price_text: TextView
//   val spread_value_text: TextView
//   fun setOrderableQuantity()
//   fun setPositionInfo(streamingAPI: StreamingAPI)
//   fun buySellButtonColorChangeToUnLockColor()
//   fun updateMiniChart(chartData: ChartDataManager)
//   fun track()
//   class ChartFormAnalysisTask : AsyncTask<Void, Int, Void>
class CircleScreen : NGFragment() {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartParameterItem.Event) {
        miniChart.updateTechnicalParam(arrayOf<ChartTechnicalUpdate>(ev.data))
    }


    override fun onReceiveResult(api: API, result: APIResult) {

        // Any exception in a branch, including a null hit by !! or last() on an empty bar list,
        // ends handling of this response here, so later steps in that branch are skipped for it.
        try {
            // ストリーミングAPIの応答
            if ((streamingAPI?.isCallingAPI(api.invokeID) ?: false)) {
                streamingAPI?.onReceiveResult(api, result)
                setPositionInfo(streamingAPI!!)
                setOrderableQuantity()
            }

            // チャートデータの応答
            else if (api.invokeID == chartInvokeID) {

                model.chartData.appendResult(result)

                updateMiniChart(model.chartData)

                // 日と時の更新
                val data = model.chartData.ohlcData(currencyPairCode, period)
                if (data?.data != null) {
                    // The latest bar supplies the current rates: its close c as bid and v4 as ask.
                    bid = data.data.last().c
                    ask = data.data.last().v4
                    val day: String
                    val time: String
                    // The day text is always set; the time is empty for day and longer periods,
                    // hours and minutes for intraday bars, and includes seconds for ticks.
                    when (period) {
                        Period.MONTH, Period.WEEK, Period.DAY -> {
                            day = toStringValueEMD(data.data.last().time)
                            time = ""
                        }
                        Period.H8, Period.H4, Period.H2, Period.H1, Period.M30, Period.M15, Period.M10, Period.M5, Period.M4, Period.M3, Period.M2, Period.M1 -> {
                            day = toStringValueEMD(data.data.last().time)
                            time = toStringHM(data.data.last().time)
                        }
                        Period.TICK -> {
                            day = toStringValueEMD(data.data.last().time)
                            time = toStringHMS(data.data.last().time)
                        }
                    }
                    day_text.text = day
                    time_text.text = time

                    // rate setup
                    setRate()

                    // For example, a bid of 150.120 with a bidSpread of 0.003 gives a
                    // multiBandRateBid of 150.123.
                    multiBandRateBid = bid + (multiBandRow!!.bidSpread)
                    multiBandRateAsk = ask + (multiBandRow!!.askSpread)

                    // スプレッドの表示
                    val symbol = symbol(currencyPairCode)
                    if (symbol != null) {
                        val spread = NGMath.calcSpread(symbol.decimalDigits, multiBandRateBid, multiBandRateAsk)
                        spread_value_text.text = spread.format(1)
                    }


                    // buttonに値を設定
                    sellButton!!.setCurrencyPairCode(currencyPairCode)
                    sellButton!!.setRate(multiBandRateBid)
                    buyButton!!.setCurrencyPairCode(currencyPairCode)
                    buyButton!!.setRate(multiBandRateAsk)

                    // チャートフォームを行っているかどうか
                    if (chartFormAnalysisTask.status == AsyncTask.Status.PENDING) {
                        handler.removeCallbacksAndMessages(getChartFormRunnable)
                        handler.postDelayed(getChartFormRunnable, GET_CHART_FORM_INTERVAL)
                    }

                    // VIEWが表示されたかどうか
                    if (!viewComplete) {
                        track()
                    }
                    viewComplete = true

                    // ロックを解除
                    if (!App.isOrderLocked()) buySellButtonColorChangeToUnLockColor()
                }

            }

            // メーター用のチャートデータ
            else if (api.invokeID == circleInvokeID) {

                // The meter keeps its own chart data and always reads the DAY period, so the last
                // bar holds today's open, high, low and close.
                chartDataManager.appendResult(result)
                val data = chartDataManager.ohlcData(currencyPairCode, Period.DAY)
                if (data?.data == null) return
                val symbol = symbol(currencyPairCode)!!
                circleMeterView.setDecimalDigits(symbol.decimalDigits)
                // 小数点の設定
                val symbol2 = symbol(currencyPairCode)!!
                val decimalDigitsValue = symbol2.decimalDigits.toString()
                // For example, 3 decimal digits give "%.3f", which shows 150.12345 as 150.123.
                val format =  "%."+decimalDigitsValue+"f"
                openingPriceBid = data.data.last().o
                highPriceBid = data.data.last().h
                lowPriceBid = data.data.last().l
                closingPriceBid = data.data.last().c
                openingPriceAsk = data.data.last().v1
                highPriceAsk = data.data.last().v2
                lowPriceAsk = data.data.last().v3
                closingPriceAsk = data.data.last().v4
                if (bidAsk == BidAsk.BID) {
                    val o = String.format(Locale.JAPAN, format, openingPriceBid)
                    opening_price_text.text = "O $o"
                    val h = String.format(Locale.JAPAN, format, highPriceBid)
                    high_price_text.text = "H $h"
                    val l = String.format(Locale.JAPAN, format, lowPriceBid)
                    low_price_text.text = "L $l"
                    val c = String.format(Locale.JAPAN, format, closingPriceBid)
                    closing_price_text.text = "C $c"
                    circleMeterView.setOpeningRate(openingPriceBid)
                    circleMeterView.setHighRate(highPriceBid)
                    circleMeterView.setLowRate(lowPriceBid)
                    // The meter's scale runs from the day's low to its high, with the close as the
                    // current position.
                    circleMeterView.setStartRate(lowPriceBid)
                    circleMeterView.setEndRate(highPriceBid)
                    circleMeterView.setCurrentRate(closingPriceBid)
                    highLowRateUpdateAnimation(highPriceBid, lowPriceBid, bidAsk)
                } else {
                    val o1 = String.format(Locale.JAPAN, format, openingPriceAsk)
                    opening_price_text.text = "O $o1"
                    val h = String.format(Locale.JAPAN, format, highPriceAsk)
                    high_price_text.text = "H $h"
                    val l = String.format(Locale.JAPAN, format, lowPriceAsk)
                    low_price_text.text = "L $l"
                    val c = String.format(Locale.JAPAN, format, closingPriceAsk)
                    closing_price_text.text = "C $c"
                    circleMeterView.setOpeningRate(openingPriceAsk)
                    circleMeterView.setHighRate(highPriceAsk)
                    circleMeterView.setLowRate(lowPriceAsk)
                    circleMeterView.setStartRate(lowPriceAsk)
                    circleMeterView.setEndRate(highPriceAsk)
                    circleMeterView.setCurrentRate(closingPriceAsk)
                    highLowRateUpdateAnimation(highPriceAsk, lowPriceAsk, bidAsk)
                }
                circleMeterView.setCircleAnimationRun(true)
            }

            // マルチバンド情報
            else if (api.invokeID == multiBandInfoInvokeID) {
                val rows = result.rows
                // Only stored here; setRate reads it the next time chart data arrives.
                multiBandInfo = rows
            }
        } catch (e: Exception) {
            // The exception is dropped, and nothing is shown to the user.
            e.toString()
        }
    }

    /**
     * Shows spread-adjusted rates on the buttons and in the spread text. It does nothing unless
     * both bid and ask are nonzero and not NaN.
     */
    fun setRate() {
        if (bid != 0.0 && !bid.isNaN() && ask != 0.0 && !ask.isNaN()) {

            // If getSpread returns null, the method returns before the assignment, so multiBandRow
            // keeps its old value.
            multiBandRow = MultiBand.getSpread(multiBandInfo, currencyPairCode, quantityValue) ?: return
            val comment = "bid=$bid ask=$ask bidPlusSpread=${multiBandRow!!.bidSpread} askPlusSpread=${multiBandRow!!.askSpread}"
            // rateの表示
            val bidPlusSpread: Double
            val askPlusSpread: Double
            // If either spread is missing, the raw bid and ask are shown.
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
            sellButton!!.setCurrencyPairCode(currencyPairCode)
            sellButton!!.setRate(bidPlusSpread)
            buyButton!!.setCurrencyPairCode(currencyPairCode)
            buyButton!!.setRate(askPlusSpread)
        }
    }

    /**
     * Tracks the highest high and lowest low seen for each side. A stored value of 0.0 means not
     * yet seen, so the first call only seeds the value and gives no feedback. Only a strictly
     * higher high or a strictly lower low triggers a flash and an optional vibration.
     */
    fun highLowRateUpdateAnimation(highPrice: Double, lowPrice: Double, bidAsk: BidAsk){

        when(bidAsk){
            BidAsk.BID -> {
                if (currentHighRateBid == 0.0) currentHighRateBid = highPrice
                if(highPrice > currentHighRateBid) {
                    currentHighRateBid = highPrice

                    // バイブレーション通知
                    if(!isRateUpdateVibratorLock && high_low_notification_switch.isChecked) {
                        // requireActivity throws if the fragment is detached. Called from
                        // onReceiveResult, that exception ends up in its catch.
                        val vibrator = requireActivity().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                        vibrator.vibrate(100)
                        isRateUpdateVibratorLock = true
                        handler.removeCallbacksAndMessages(rateUpdateVibratorUnLockRunnable)
                        handler.postDelayed(rateUpdateVibratorUnLockRunnable, RATE_UPDATE_VIBRATOR_LOCK_TIME)
                    }

                    // High Textの表示アニメーション
                    handler.removeCallbacksAndMessages(highTextFlashRunnable)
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
                    handler.removeCallbacksAndMessages(lowTextFlashRunnable)
                    handler.postDelayed(lowTextFlashRunnable, 0)
                }
            }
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
                    handler.removeCallbacksAndMessages(highTextFlashRunnable)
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
                    handler.removeCallbacksAndMessages(lowTextFlashRunnable)
                    handler.postDelayed(lowTextFlashRunnable, 0)
                }

            }
        }
    }
}
