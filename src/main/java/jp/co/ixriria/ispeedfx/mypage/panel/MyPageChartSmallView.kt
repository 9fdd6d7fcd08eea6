/*
 * Shows a compact price chart for one currency pair, with a one-line header naming the pair, the
 * price side and the period. setup binds the child views and fills parameters and colors with
 * environment defaults for keys not yet set. start then copies those settings into the mini chart
 * and asks the listener for bars, and setChartData passes each batch that arrives on to the chart.
 * start resets isFirst, so only the first batch after each start reaches the chart with true.
 */
package jp.co.ixriria.ispeedfx.mypage.panel

import android.content.Context
import android.util.AttributeSet
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.bar.DummyOHLC
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.foundation.extension.ColorFactory
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.mypage.MyPageItem
import jp.co.ixriria.ispeedfx.mypage.MyPageItemView
import jp.co.ixriria.ispeedfx.ng.CurrencyPairView
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.symbol

open class MyPageChartSmallView : MyPageItemView {
    var miniChart : MiniChartView? = null
    var currencyPairView : CurrencyPairView? = null
    /**
     * True until the first setChartData after each start; it is passed as the second argument of
     * the mini chart's setData.
     */
    var isFirst = true
    /**
     * Number of bars shown, read from Env once at construction; requestBarCount separately decides
     * how many bars are requested.
     */
    protected var numberOfDisplay = Env.int_("NumberOfMyPageSmallChartBars")

    class Item : MyPageItem() {
        override val title get() = getLocalized("MyPageChartSmall")
        override val siteCatalyst get() = "chartSmall"
        override val gxSize: Int get() = 1
        override val gySize: Int get() = 3
        override val layoutID: Int get() = R.layout.mypage_item_chart_small
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun setup() {
        super.setup()
        miniChart = findViewById(R.id.chart)
        currencyPairView = findViewById(R.id.currency_pair)
        currencyPairView?.isOneLineMode = true
        currencyPairView?.textColor = ColorFactory.fromString("ffffff")
        // Stored values win: a key already in parameters keeps its value, and only missing keys
        // take the default from Env.
        val defaults = Env.any("MyPageChartDefaultTechnicalConfig") as Map<String, Any>
        defaults.forEach {
            val key = it.key
            val value = parameters[key] ?: it.value
            parameters[key] = value
        }

        // The same merge for colors: existing colour entries are kept and only absent keys get the
        // default.
        val defaultsColor = Env.any("MyPageChartDefaultTechnicalConfigColor") as Map<String, Int>
        defaultsColor.forEach {
            val key = it.key
            val value = colors[key] ?: it.value
            colors[key] = value
        }
    }

    override fun updateSkin() {
        super.updateSkin()
        currencyPairView?.let {
            it.updateSkin()
       }
        miniChart?.updateSkin()
        currencyPairView?.setBackgroundColor(getSkinColor("MiniChartBackgroundColor"))
    }

    override fun start() {
        super.start()
        // Falls back to pair code 1; if symbol finds nothing for the code, start returns here, so
        // the chart is not configured and no data is requested.
        val code = currencyPairCode ?: 1

        val symbol = symbol(code) ?: return
        isFirst = true
        currencyPairView?.let {
            it.currencyPairCode = code
            it.optionText = " " + bidAsk.labelString + " " + period.labelString
        }
        miniChart?.let {
            // A missing or non-String stored value falls back to candle bars and SMA.
            it.barType = parameters[StoreKeys.BAR_TYPE] as? String ?: ChartKeys.CANDLE
            it.technicalType = parameters[StoreKeys.TECHNICAL_TYPE] as? String ?: ChartKeys.SMA
            it.technicalParameter = parameters
            it.technicalColor = colors
            it.period = period
            it.periodLabelFormat = ""
            it.decimalDigits = symbol.decimalDigits
            it.numberOfDisplay = numberOfDisplay
            // Bars come back later through setChartData; the count comes from requestBarCount,
            // which subclasses may override.
            listener?.onRequestChartData(this,  code, period, bidAsk, requestBarCount)
            if (API.isOffline) {
                // Offline, dummy bars go straight to the chart through the one-argument setData,
                // bypassing setChartData, so isFirst stays true.
                it.setData(DummyOHLC.data())
            }
        }
    }

    override fun setChartData(data:List<OHLC>) {
        miniChart?.setData(data, isFirst)
        isFirst = false
    }

    open val requestBarCount:Int get() = Env.int_("NumberOfMiniChartRequestBars")

    /**
     * A missing or non-Int stored value, or one Period.init turns into null, gives DAY; bidAsk
     * below falls back to BID in the same way.
     */
    val period:Period get() = Period.init((parameters[StoreKeys.PERIOD] as? Int)) ?: Period.DAY
    val bidAsk:BidAsk get() = BidAsk.init((parameters[StoreKeys.BID_ASK] as? Int)) ?: BidAsk.BID

    override fun useMiniChartConfig() = true

}
