/*
 * Sets up a small price chart on the order screen and keeps its display settings in a
 * MiniChartConfig, stored as JSON in App.globalStore. The constructor loads the stored config
 * first. It then applies either built-in defaults (candle bars with SMA) or the stored bar and
 * technical settings to the view, taking period and decimal digits from the ASSpeedModel. Later,
 * updateMiniChart feeds OHLC data and syncOrderDisplayMiniChartConfig copies the view's settings
 * back into the config. gotoOrderDisplayMiniChartConfig opens the editor with that config, and
 * reflectOrderDisplayMiniChartConfig applies the edited result to both config and view. Within
 * this class only saveToGlobalStore writes to the store.
 */
package jp.co.ixriria.ispeedfx.order

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.minichart.MiniChartView
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.ChartDataManager
import jp.co.ixriria.ispeedfx.ng.ChartItemConfigFragment
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.ng.StoreKeys
import jp.co.ixriria.ispeedfx.ng.Symbols
import jp.co.ixriria.ispeedfx.ng.symbol
import jp.co.ixriria.ispeedfx.screens.ASSpeedModel

/**
 * Holds one view and its config, and either may be null; the methods use safe calls, so a missing
 * view or config makes an update a no-op.
 */
class MiniChart {

    private var orderDisplayMiniChartView: MiniChartView? = null

    /**
     * Null until it is loaded from the store or created with defaults; it is set back to null when
     * the stored JSON fails to parse.
     */
    private var orderDisplayMiniChartConfig: MiniChartConfig? = null

    /**
     * Both arguments are nullable; without an ASSpeedModel the view keeps its own period and chart
     * settings.
     */
    constructor(orderDisplayMiniChartView: MiniChartView?, asSpeedModel: ASSpeedModel?) {
        setOrderDisplayMiniChartView(orderDisplayMiniChartView, asSpeedModel)
    }

    private fun setOrderDisplayMiniChartView(orderDisplayMiniChartView: MiniChartView?, asSpeedModel: ASSpeedModel?) {
        // Loading must come first, because the null check below chooses between default and stored
        // settings; a missing or unparsable entry leaves the config null.
        loadFromGlobalStore(StoreKeys.ORDER_DISPLAY_MINI_CHART_CONFIG)
        this.orderDisplayMiniChartView = orderDisplayMiniChartView
        if (orderDisplayMiniChartConfig == null) {
            // This default config lives only in memory and reaches the store only when
            // saveToGlobalStore is called.
            orderDisplayMiniChartConfig = MiniChartConfig()
            // デフォルトのテクニカル設定を取得
            val defaultMACDParameter = Env.any("PriceListChartDefaultTechnicalConfig") as Map<String, Any>
            // Specific Color
            val defaultMACDColor = mapOf("@sma_termShortColor" to ChartCommon.LINE1_COLOR,
                    "@sma_termMiddleColor" to ChartCommon.LINE2_COLOR,
                    "@sma_termLongColor" to ChartCommon.LINE3_COLOR)

            orderDisplayMiniChartView?.let {
                // An early return here or at the symbol lookup skips the rest of this setup.
                // The view field was already stored above, so later calls still reach it.
                val period = asSpeedModel?.period ?: return
                it.period = period // Override the period of the stored data

                // Both branches take the bar count from the NumberOfMyPageLargeChartBars
                // environment value.
                it.numberOfDisplay = Env.int_("NumberOfMyPageLargeChartBars")
                it.drawXSideBorder = true
                // Decimal digits follow the model's currency pair, so prices are drawn at that
                // pair's precision.
                val symbol = symbol(asSpeedModel.currencyPairCode) ?: return
                it.decimalDigits = symbol.decimalDigits
                // Defaults are candle bars with an SMA overlay, parameters from the
                // PriceListChartDefaultTechnicalConfig environment map, and the three fixed line
                // colors keyed by the @sma_term entries.
                it.barType = ChartKeys.CANDLE
                it.technicalType = ChartKeys.SMA
                it.technicalParameter = defaultMACDParameter
                it.technicalColor = defaultMACDColor
            }
        } else {
            // On the stored-config path, period and digits still come from the model, and the
            // config's own period and bidAsk are not applied to the view.
            orderDisplayMiniChartView?.let {
                val period = asSpeedModel?.period ?: return
                it.period = period // Override the period of the stored data

                it.numberOfDisplay = Env.int_("NumberOfMyPageLargeChartBars")
                it.drawXSideBorder = true
                val symbol = symbol(asSpeedModel.currencyPairCode) ?: return
                it.decimalDigits = symbol.decimalDigits
                // Bar type and technical settings are restored from the stored config.
                val config = this.orderDisplayMiniChartConfig ?: return
                it.barType = config.barType
                it.technicalType = config.technicalType
                it.technicalParameter = config.technicalParameter
                it.technicalColor = config.technicalColor
            }
        }

        // The view is stored again here after the lookups above.
        this.orderDisplayMiniChartView = orderDisplayMiniChartView
    }

    /**
     * Requires a non-empty updatedDataList, since first() throws on an empty list, and takes the
     * currency pair from its first entry rather than from the model. Returns without drawing when
     * the model or its period is null, when the pair is not in Symbols.symbols, or when no OHLC
     * series exists for that pair, period and bid/ask side.
     */
    fun updateMiniChart(chartData: ChartDataManager, asSpeedModel: ASSpeedModel?) {
        val currencyPairCode = chartData.updatedDataList.first().currencyPairCode
        val period = asSpeedModel?.period ?: return
        val bidAsk = asSpeedModel.bidAsk
        val symbol = Symbols.symbols[currencyPairCode] ?: return
        val lineData = chartData.ohlcData(currencyPairCode, period)?.data(bidAsk) ?: return
        this.orderDisplayMiniChartView?.decimalDigits = symbol.decimalDigits
        this.orderDisplayMiniChartView?.setData(lineData)
        this.orderDisplayMiniChartView?.period = period
    }

    /**
     * Shows or hides the chart together with both given buttons and, when the parent is an
     * OrderFragment, that fragment's own period and bid/ask buttons. Hidden views use GONE, so
     * they give up their layout space.
     */
    fun miniChartVisibility(isShowOrderDisplayMiniChart: Boolean, parentFragment: Fragment?,
                            periodButton: Button?, bidAskButton: Button?) {
        if (isShowOrderDisplayMiniChart) {
            this.orderDisplayMiniChartView?.visibility = View.VISIBLE
            periodButton?.visibility = View.VISIBLE
            bidAskButton?.visibility = View.VISIBLE
            if (parentFragment is OrderFragment) {
                parentFragment.periodButton?.visibility = View.VISIBLE
                parentFragment.bidAskButton?.visibility = View.VISIBLE
            }
            // When the first entry of App.displaySize is below 720 (for example 640), the order
            // power area becomes INVISIBLE, which keeps its space reserved. The size check avoids
            // indexing an empty displaySize.
            if (App.displaySize.size>0 && App.displaySize[0] < 720) {
                (parentFragment as? OrderFragment)?.orderPowerArea?.visibility = View.INVISIBLE
            }
        } else {
            this.orderDisplayMiniChartView?.visibility = View.GONE
            periodButton?.visibility = View.GONE
            bidAskButton?.visibility = View.GONE
            if (parentFragment is OrderFragment) {
                parentFragment.periodButton?.visibility = View.GONE
                parentFragment.bidAskButton?.visibility = View.GONE
            }

            // The power area is made visible again only when the bid/ask area is INVISIBLE;
            // otherwise it keeps its current visibility.
            if ((parentFragment as? OrderFragment)?.bidAskArea?.visibility == View.INVISIBLE) {
                (parentFragment as? OrderFragment)?.orderPowerArea?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Copies the view's current chart settings and the model's bid/ask and period into the config,
     * falling back to BID, DAY, CANDLE, SMA and the default parameters and colors. Does nothing
     * when there is no config and does not persist, so call saveToGlobalStore afterwards to keep
     * the result.
     */
    fun syncOrderDisplayMiniChartConfig(asSpeedModel: ASSpeedModel?) {
        // デフォルトのテクニカル設定を取得
        val defaultMACDParameter = Env.any("PriceListChartDefaultTechnicalConfig") as Map<String, Any>
        // Specific Color
        val defaultMACDColor = mapOf("@sma_termShortColor" to ChartCommon.LINE1_COLOR,
                "@sma_termMiddleColor" to ChartCommon.LINE2_COLOR,
                "@sma_termLongColor" to ChartCommon.LINE3_COLOR)

        this.orderDisplayMiniChartConfig?.bidAsk = asSpeedModel?.bidAsk ?: BidAsk.BID
        this.orderDisplayMiniChartConfig?.period = asSpeedModel?.period ?: Period.DAY
        this.orderDisplayMiniChartConfig?.barType = this.orderDisplayMiniChartView?.barType ?: ChartKeys.CANDLE
        this.orderDisplayMiniChartConfig?.technicalType = this.orderDisplayMiniChartView?.technicalType ?: ChartKeys.SMA
        this.orderDisplayMiniChartConfig?.technicalParameter = this.orderDisplayMiniChartView?.technicalParameter ?: defaultMACDParameter
        this.orderDisplayMiniChartConfig?.technicalColor = this.orderDisplayMiniChartView?.technicalColor ?: defaultMACDColor
    }

    /**
     * Builds an intent for RelayActivity aimed at the chart item config screen but does not start
     * it. The config is converted to a ChartItemConfigFragment.Config and passed as a JSON string
     * under ArgumentKeys.DATA. Returns null when the context or config is missing, so callers must
     * check the result.
     */
    fun gotoOrderDisplayMiniChartConfig(context: Context?): Intent? {
        context ?: return null
        val config = orderDisplayMiniChartConfig ?: return null
        val bundle = Bundle()
        val chartConfig = ChartItemConfigFragment.Config.fromOrderDisplayMiniChartConfig(config)
        bundle.putString(ArgumentKeys.DATA, chartConfig.toJSONString())
        val intent = RelayActivity.createIntent(context, RelayTarget.CHART_ITEM_CONFIG, bundle)
        return intent
    }

    /**
     * Updates the stored config through assignChartConfig and sets the bar and technical settings
     * on the view directly; the view is updated even when the config is null.
     */
    fun reflectOrderDisplayMiniChartConfig(config: ChartItemConfigFragment.Config) {
        // sync config
        this.orderDisplayMiniChartConfig?.assignChartConfig(config)

        this.orderDisplayMiniChartView?.barType = config.barType
        this.orderDisplayMiniChartView?.technicalType = config.technicalType
        this.orderDisplayMiniChartView?.technicalParameter = config.technicalParameter
        this.orderDisplayMiniChartView?.technicalColor = config.technicalColor
    }

    /**
     * Serializes the config with Gson and commits right away under the given name. The constructor
     * reads only ORDER_DISPLAY_MINI_CHART_CONFIG, so data saved under another name is not loaded
     * back here.
     */
    fun saveToGlobalStore(name: String) {
        App.globalStore.set(name, toJSONString())
        App.globalStore.commit()
    }

    private fun loadFromGlobalStore(name: String) {
        App.globalStore.string(name)?.let {
            assignFromJSONString(it)
        }
    }

    /**
     * A null config serializes to the JSON literal null, which reads back as null and so leads to
     * default settings.
     */
    private fun toJSONString(): String {
        return Gson().toJson(orderDisplayMiniChartConfig)
    }

    /**
     * Any parse failure clears the config instead of throwing, so a corrupt entry falls back to
     * default chart settings on construction.
     */
    private fun assignFromJSONString(json: String) {
        try {
            orderDisplayMiniChartConfig = Gson().fromJson(json, MiniChartConfig::class.java)
        } catch (e: Exception) {
            orderDisplayMiniChartConfig = null
        }
    }
}
