/*
 * Holds the list of mini-chart configurations for the multi-chart screen and turns it into
 * chart-data requests. The list is stored as Gson JSON, which is used for the global store and for
 * Parcel transport. Every load path that fails to parse falls back to restoreDefault, which builds
 * the configurations from Def.MULTICHART_DEFAULT_SYMBOLS. createAPI reads items in a ring from a
 * start offset, so it depends on the list already being filled by a constructor or a load.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.Gson

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.ChartCommon
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.def.Def
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig

class MultiChartModel : Parcelable {
    var items: MutableList<MiniChartConfig> = mutableListOf()

    constructor() {
        restoreDefault()
    }

    /**
     * The whole model travels as one JSON string, so this read must mirror writeToParcel; a null
     * string fails the !! before parsing.
     */
    constructor(parcel: Parcel) {
        assignFromJSONString(parcel.readString()!!)
    }

    fun toJSONString(): String {
        return Gson().toJson(this.items)
    }

    /**
     * Any exception from Gson or from converting the result replaces the current items with the
     * defaults, so callers never keep a half-parsed list.
     */
    fun assignFromJSONString(json: String) {
        try {
            this.items = Gson().fromJson(json, Array<MiniChartConfig>::class.java).toMutableList()
        } catch (e: Exception) {
            this.restoreDefault()
        }
    }

    /**
     * The commit right after set persists the value at once, so a later loadFromGlobalStore with
     * the same name reads it back.
     */
    fun saveToGlobalStore(name: String) {
        App.globalStore.set(name, this.toJSONString())
        App.globalStore.commit()
    }

    /**
     * When nothing is stored under the name, items keeps its current contents instead of being
     * reset.
     */
    fun loadFromGlobalStore(name: String) {
        App.globalStore.string(name)?.let { body ->
            this.assignFromJSONString(body)
        }
    }

    // The first four charts go into one request, the following eight into a second one.
    fun createAPI(startIndex: Int = 0): List<NGAPIGetChartData> {
        // The same bar count from Env applies to all twelve parameters.
        val bars = Env.int_("NumberOfMiniChartRequestBars")
        val firstRequestParams: MutableList<NGAPIGetChartData.NGAPIGetChartDataParam> = mutableListOf()
        val secondRequestParams: MutableList<NGAPIGetChartData.NGAPIGetChartDataParam> = mutableListOf()
        for (i in 0..3) {
            // The index wraps with modulo, so items must hold at least one entry; with 5 items and
            // startIndex 3 the first request uses items 3, 4, 0, 1 and the second uses 2, 3, 4, 0,
            // 1, 2, 3, 4, repeating charts when there are fewer than twelve.
            val item = items[(i + startIndex) % items.count()]
            firstRequestParams.add(NGAPIGetChartData.NGAPIGetChartDataParam(item.currencyPairCode, item.period.toHayabusaPeriodCode(), bars))
        }
        for (i in 4..11) {
            val item = items[(i + startIndex) % items.count()]
            secondRequestParams.add(NGAPIGetChartData.NGAPIGetChartDataParam(item.currencyPairCode, item.period.toHayabusaPeriodCode(), bars))
        }
        return listOf(
            NGAPIGetChartData(firstRequestParams),
            NGAPIGetChartData(secondRequestParams)
        )
    }

    fun restoreDefault() {
        val dists: MutableList<MiniChartConfig> = mutableListOf()

        // Every default configuration shares this same parameter map and the color map below.
        val parameter = Env.any("PriceListChartDefaultTechnicalConfig") as Map<String, Any>
        val color = mapOf(
            "@sma_termShortColor" to ChartCommon.LINE1_COLOR,
            "@sma_termMiddleColor" to ChartCommon.LINE2_COLOR,
            "@sma_termLongColor" to ChartCommon.LINE3_COLOR
        )

        for (line in Def.MULTICHART_DEFAULT_SYMBOLS) {
            // Each default line is read as currency pair code, bid/ask and period, separated by
            // commas.
            val cols = line.split(",")
            if (cols.count() != 3) {
                print("ignored line ${line}")
                return
            }
            val code = cols[0].toInt()
            val bidAsk = BidAsk.init(cols[1])
            val period = Period.init(cols[2])
            // Lines whose bid/ask or period is not recognised are dropped without an error.
            if (bidAsk != null && period != null) {
                dists.add(MiniChartConfig().also{
                    it.currencyPairCode = code
                    it.period = period
                    it.bidAsk = bidAsk
                    it.barType = ChartKeys.CANDLE
                    it.technicalType = ChartKeys.SMA
                    it.technicalParameter = parameter
                    it.technicalColor = color
                    it.chartForm = MiniChartConfig.ChartForm.HALF_CHART
                })
            }
        }
        // The list is swapped in only after all lines are processed, replacing whatever items held
        // before.
        this.items = dists
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(toJSONString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MultiChartModel> {
        override fun createFromParcel(parcel: Parcel): MultiChartModel {
            return MultiChartModel(parcel)
        }

        override fun newArray(size: Int): Array<MultiChartModel?> {
            return arrayOfNulls(size)
        }
    }
}
