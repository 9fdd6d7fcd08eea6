package jp.co.ixriria.ispeedfx.screens

import android.os.AsyncTask
import android.widget.TextView
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.http.HttpGet
import jp.co.ixriria.ispeedfx.http.HttpGetClient
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.order.model.ASStreamingOrder
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

class CircleScreen: NGFragment() {

    enum class SettlementType{ SELL, BUY, ALL }

    companion object {
        /**
         * These are companion members, so every CircleScreen instance shares these views and the
         * settlement type.
         */
        lateinit var settlementType: SettlementType
        var executionSellRateText: TextView? = null
        var executionBuyRateText: TextView? = null
        var circleHighText: TextView? = null
        var circleLowText: TextView? = null
    }
    lateinit var getChartFormJson: String
    private var currencyPairCode: Int = 0
    private lateinit var getChartFormRunnable: Runnable
    private lateinit var period: Period
    private lateinit var bidAsk: BidAsk
    private var quantityValue: Int? = null
    private var slippageValue: Double = 0.0

    var httpGet: HttpGet? = null

    fun chartFormAnalysis(): String {
        // "990" is used for periods that have no chart form data (M4, M3, M2, TICK). "999" means
        // the period or pair was not found in the JSON.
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
     * targetPeriod must include its surrounding quotes, for example "\"h4\"", so that the match is
     * against the quoted key in the JSON text.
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

                val str: String
                var cPairIndex
                        = periodStr.indexOf(currencyPairCode.toString() + ",")
                if (cPairIndex == -1) {
                    return "999"
                }
                // The two-character result starts one character past the comma. For code 5 at
                // index i, the comma is at i+1, so the result is i+3 until i+5. For a two-digit
                // code such as 12, it is i+4 until i+6. These offsets only fit one- and two-digit
                // codes.
                if (currencyPairCode < 10) {
                    str = periodStr.substring(cPairIndex + 3, cPairIndex + 5)
                    return str
                }
                else {
                    str = periodStr.substring(cPairIndex + 4, cPairIndex + 6)
                    return str
                }
            }
        }
        return "999"
    }

    fun chartFormImageSelect(chartFormCode: String) {
        try {
            // An empty code maps to -1 and falls through to the default image. A non-numeric code
            // throws NumberFormatException, which the catch below absorbs, leaving the views
            // unchanged.
            when (if (chartFormCode == "") -1 else Integer.parseInt(chartFormCode)) {
                // 990 and 999 both clear the caption, so no form text is shown when there is no
                // data or nothing matched.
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
    fun createOrder(): ASStreamingOrder {
        val order = ASStreamingOrder()
        order.setCurrencyPairCode(currencyPairCode)
        // quantityValue is nullable and is passed through as is. The order gets null if no
        // quantity was set.
        order.setQuantity(quantityValue)
        order.setSlippage(slippageValue)
        return order
    }

    inner class ChartFormAnalysisTask : AsyncTask<Void, Int, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            try {
                val url = URL(httpGet!!.url)
                val httpUrlConnection = url.openConnection() as HttpURLConnection
                try {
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
                    // Lines are joined without separators. The lookup only relies on character
                    // positions within a single period block.
                    for (line in bufferedReader.readLines()) {
                        line ?: continue
                        stringBuilder.append(line)
                    }
                    bufferedReader.close()
                    getChartFormJson = stringBuilder.toString()
                } catch (fnfe: FileNotFoundException) {
                    getChartFormJson = ""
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

        /**
         * Runs on the UI thread, so the views are updated here rather than in doInBackground.
         */
        override fun onPostExecute(result: Void?) {
            val chartFormNum = chartFormAnalysis()
            chartFormImageSelect(chartFormNum)
            handler.removeCallbacksAndMessages(getChartFormRunnable)
            // Posting the runnable again makes the fetch repeat every GET_CHART_FORM_INTERVAL for
            // as long as each run reaches onPostExecute.
            handler.postDelayed(getChartFormRunnable, GET_CHART_FORM_INTERVAL)
        }

        /**
         * On cancel, no next fetch is scheduled.
         */
        override fun onCancelled() {
            //キャンセル時
            handler.removeCallbacksAndMessages(getChartFormRunnable)
        }
    }

    private fun getSiteCatalystParameter(): Map<String, String>? {
        // Without a mini chart there is nothing to report, and track sends nothing.
        val miniChart = miniChart ?: return null
        val prefix =
            when (App.loginStatus) {
                LoginStatus.LIVE -> "[member]"
                LoginStatus.DEMO -> "[demo]"
                else -> ""
            }
        // Format is prefix, pair code, ":", period, then bidAsk in parentheses. The same value is
        // sent as both c16 and v16.
        val c16 = "$prefix$currencyPairCode:$period($bidAsk)"
        // The second technical name is looked up with an empty key, so it comes from the default
        // branch unless some ChartKeys constant is empty.
        val c17 = prefix + getTechnicalNameForSiteCatalyst(miniChart.technicalType) + ":" + getTechnicalNameForSiteCatalyst("")
        return mapOf("c16" to c16, "v16" to c16, "c17" to c17, "v17" to c17, "r2" to miniChart.barType)
    }

    // テクニカル種別を SiteCatalyst 送信用の短い名前に変換
    private fun getTechnicalNameForSiteCatalyst(name: String): String {
        // Any technical type not listed is reported as "none".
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

    fun track(){
        val param = getSiteCatalystParameter() ?: return
        SiteCatalyst.shared.track("order:circle:input", "order", param)
    }
}
