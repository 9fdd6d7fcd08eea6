/*
 * Keeps a cache of OHLC series for each currency pair and period, built from chart API result
 * rows. appendResult groups consecutive rows by pair and period, creates a series the first time
 * its key appears, and commits each group. Series that changed are collected in updatedDataList,
 * which holds them until the next call, and the lookups read either from the cache or from that
 * list.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.isTick
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.toHayabusaPeriodCode

class ChartDataManager {

    /**
     * Capacities given to newly created series, so changing them affects only series created
     * afterwards.
     */
    var numberOfPeriod: Int = Env.int_("NumberOfBasicPeriodsInitialBars")
    var numberOfTickPeriods: Int = Env.int_("NumberOfTickInitialBars")

    var updatedDataList = mutableListOf<OHLCData>()
    private var data: MutableMap<String, OHLCData> = mutableMapOf()

    var useMultipleReceive = false

    fun appendResult(result: APIResult) {
        @Suppress("UNCHECKED_CAST")
        val rows = result.rows as? List<NGAPIGetChartData.Row> ?: return

        var ohlcData: OHLCData? = null
        var prev_cp: Int = 0
        var prev_period: PeriodCode = PeriodCode.D

        updatedDataList.clear()

        // A snapshot result replaces the whole cache unless multiple receive is on, in which case
        // snapshots merge into the existing series.
        if (!useMultipleReceive && result.isSnapshot) {
            clear()
        }

        for (row in rows) {
            // A new pair or period closes the current group, so its pending rows are committed
            // before switching series.
            if (row.currencyPairCode != prev_cp || row.period != prev_period) {

                //カレンシーペアやPeriodが変わった時
                prev_cp = row.currencyPairCode
                prev_period = row.period

                ohlcData?.commitAppend()
                ohlcData?.let {
                    if (it.hasUpdated) {
                        updatedDataList.add(it)
                    }
                }

                val keyString = keyString(prev_cp, prev_period)
                ohlcData = data.get(keyString)
                if (ohlcData == null) {
                    //存在しなければ新規で生成
                    val maxNumber = if (row.period.isTick()) numberOfTickPeriods else numberOfPeriod
                    ohlcData = OHLCData(maxNumber, prev_cp, prev_period)
                    data[keyString] = ohlcData
                }
            }

            ohlcData?.let {
                it.appendResultRow(row)
            }
        }
        ohlcData?.let {
            it.commitAppend()
            if (it.hasUpdated) {
                updatedDataList.add(it)
            }
        }
    }

    fun ohlcData(currencyPairCode: Int, period: Period): OHLCData? {
        val keyString = keyString(currencyPairCode, period.toHayabusaPeriodCode())
        return data.get(keyString)
    }

    /**
     * Finds a series only among those changed by the latest appendResult.
     */
    fun updatedOHLCData(currencyPairCode: Int, period: Period): OHLCData? {
        return updatedDataList.find {
            it.currencyPairCode == currencyPairCode && it.period == period.toHayabusaPeriodCode()
        }
    }

    fun clear() {
        data.clear()
    }

    private fun keyString(currencyPairCode: Int, period: PeriodCode): String {
        return "${currencyPairCode}_${period.codeString}"
    }

    /**
     * True only when the series exists and holds at least one entry.
     */
    fun contains(currencyPairCode: Int, period: Period): Boolean {
        val keyString = keyString(currencyPairCode, period.toHayabusaPeriodCode())
        val ohlc = data.get(keyString)
        if (ohlc == null) return false
        else {
            if (ohlc.data.size <= 0) return false
        }
        return true
    }

    /**
     * Copies map entries, so both managers share the same OHLCData objects afterwards.
     */
    fun replaceData(chartData: ChartDataManager) {
        this.data.clear()
        this.data.putAll(chartData.data)
    }

}
