package jp.co.ixriria.ispeedfx.parts.chart

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.chart.ChartCommonParameter
import jp.co.ixriria.ispeedfx.chart.NGChartView
import jp.co.ixriria.ispeedfx.foundation.isTick
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.SpeedPanel
import jp.co.ixriria.ispeedfx.ng.StreamingAPI
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.order.OrderFragment
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Tag for log output from this file.
 */
private const val TAG = "ChartFragment"

/**
 * Chart panel of the single chart and AS-speed screens: the chart, the speed panel below it and a
 * settings panel (ChartConfigFragment) that the screen's config button toggles. The chart's bar and
 * technicals are kept under the screen's persistent name ("data", the JSON of NGChartView.Data).
 * While started it asks for the model's pair and period (NGAPIGetChartData) and draws what arrives.
 */
class ChartFragment : Fragment(), APIInvokerListener {
    companion object {
        /** Set while a transaction-line info dialog hands over to another screen. */
        var transactionLineInfoExtra = false
    }

    lateinit var chart: NGChartView
    lateinit var speedPanel: SpeedPanel
    lateinit var configPanel: View
    private var persistentName = ""
    private var model: ChartModel? = null
    private var listenerID = 0
    private var chartInvokeID = 0
    /** Position info and order power of the speed panel's pair (APIGetASSpeedData). */
    private var streamingAPI: StreamingAPI? = null
    val configFragment: ChartConfigFragment?
        get() = childFragmentManager.findFragmentByTag("chart_config") as? ChartConfigFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_chart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        chart = view.findViewById(R.id.chart)
        speedPanel = view.findViewById(R.id.speed_panel)
        configPanel = view.findViewById(R.id.chart_config)
        if (configFragment == null) {
            childFragmentManager.beginTransaction().add(R.id.chart_config, ChartConfigFragment(), "chart_config").commit()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
        startData()
    }

    /** Asks for the chart of the model's target and, when the speed panel shows, its pair's prices and data. */
    private fun startData() {
        val model = model ?: return
        val count = if (model.period.isTick()) model.chartData.numberOfTickPeriods else model.chartData.numberOfPeriod
        listenerID = APIInvoker.shared.addListener(this)
        chartInvokeID = APIInvoker.shared.invoke(listenerID,
            NGAPIGetChartData(listOf(NGAPIGetChartData.NGAPIGetChartDataParam(model.currencyPairCode, model.period.toHayabusaPeriodCode(), count))))
        // The single chart hides its speed panel.
        if (speedPanel.visibility != View.VISIBLE) return
        speedPanel.start()
        streamingAPI = StreamingAPI(listenerID).apply {
            listener = object : StreamingAPI.Listener {
                override fun onUpdateStreamingData(sender: StreamingAPI) = speedPanel.refreshData(sender)
            }
            start(model.currencyPairCode)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        stopData()
    }

    private fun stopData() {
        APIInvoker.shared.stopAPI(chartInvokeID)
        APIInvoker.shared.removeListener(listenerID)
        chartInvokeID = 0
        streamingAPI?.stop()
        streamingAPI = null
        speedPanel.stop()
    }

    /** The first result draws the whole series, later ones the bars they changed. */
    override fun onReceiveResult(api: API, result: APIResult) {
        val model = model ?: return
        streamingAPI?.takeIf { it.isCallingAPI(api.invokeID) }?.let { it.onReceiveResult(api, result); return }
        if (api.invokeID != chartInvokeID) return
        model.chartData.appendResult(result)
        // The latest bar's close (bid) and v4 (ask) are the speed panel's prices.
        model.chartData.ohlcData(model.currencyPairCode, model.period)?.data?.lastOrNull()?.let { speedPanel.setRate(it.c, it.v4) }
        if (result.isSnapshot) {
            val decimalDigits = model.currencyPairCode.symbol()?.decimalDigits ?: 3
            val ohlcData = model.chartData.ohlcData(model.currencyPairCode, model.period)
            chart.setSnapshot(ChartCommonParameter(decimalDigits, model.period), ohlcData?.data(model.bidAsk) ?: emptyList())
        } else {
            model.chartData.updatedOHLCData(model.currencyPairCode, model.period)?.let { chart.setReal(it.data(model.bidAsk)) }
        }
    }

    override fun onError(api: API, error: String) {}

    /** A parameter changed in ChartParameterFragment redraws the chart's technical. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: ChartParameterItem.Event) {
        chart.updateTechnicalParam(arrayOf(ev.data), true)
    }

    /** The Trade tab's pickers (pair, period, bid/ask) change the speed screen's target: its chart and speed panel follow. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(ev: OrderFragment.TargetEvent) {
        val model = model as? ASSpeedModel ?: return
        ev.currencyPairCode?.let { model.currencyPairCode = it }
        ev.period?.let { model.period = it }
        ev.bidAsk?.let { model.bidAsk = it }
        stopData()
        setup(persistentName, model)
        startData()
    }

    /**
     * Restores the saved bar and technicals, then shows the model's data for its target.
     */
    fun setup(persistentName: String, model: ChartModel) {
        this.persistentName = persistentName
        this.model = model
        val json = requireContext().getSharedPreferences(persistentName, Context.MODE_PRIVATE).getString("data", null)
        val data = json?.let { Gson().fromJson(it, NGChartView.Data::class.java) } ?: NGChartView.Data()
        @Suppress("UNCHECKED_CAST")
        data.technicalConfigs.forEach { (name, config) -> (config as? Map<String, Any>)?.let { chart.core.technicalConfigs[name] = it } }
        val ohlcData = model.chartData.ohlcData(model.currencyPairCode, model.period)
        val decimalDigits = model.currencyPairCode.symbol()?.decimalDigits ?: 3
        chart.setSnapshot(ChartCommonParameter(decimalDigits, model.period), ohlcData?.data(model.bidAsk) ?: emptyList())
        if (!chart.isTick) {
            chart.setBar(data.bar)
            data.technicalNames.forEach { chart.addTechnical(it) }
        }
        if (model.isLegendView) chart.legendOn() else chart.legendOff()
        if (model.isPriceAxisAutoAdjust) chart.priceAxisAutoAdjustON() else chart.priceAxisAutoAdjustOFF()
        speedPanel.currencyPairCode = model.currencyPairCode
    }

    /** Shows or hides the settings panel; the bar and technicals are saved when it closes. */
    fun switchConfigPanel() {
        if (configPanel.visibility == View.VISIBLE) {
            configPanel.visibility = View.GONE
            save()
        } else {
            configPanel.visibility = View.VISIBLE
            model?.let { configFragment?.setup(chart, it.isPlusTick, it.isLegendView, it.isPriceAxisAutoAdjust,
                it.isOrderLineView, it.isPositionSummaryLineView, it.isPositionListLineView) }
        }
        chart.notifyResize()
    }

    private fun save() {
        if (persistentName.isEmpty() || chart.isTick) return
        val data = NGChartView.Data().apply {
            bar = chart.currentBar
            technicalNames = chart.currentTrends + chart.currentOscillators
            technicalConfigs = chart.core.technicalConfigs.toMap()
        }
        requireContext().getSharedPreferences(persistentName, Context.MODE_PRIVATE).edit()
            .putString("data", Gson().toJson(data)).apply()
        model?.saveTarget()
    }
}
