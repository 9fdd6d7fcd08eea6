/*
 * Builds the chart-data request. The constructor merges the requested pair-and-period entries into
 * one per key and turns them into string maps held in cht. setParameter then flattens those maps
 * into indexed cht[i].* entries of the inherited parameter map and replaces cht with the array it
 * was given, which chartParameters exposes. NGAPIGetChartDataParam carries one request entry and
 * Row holds one bid/ask candle.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

class NGAPIGetChartData(paramList: List<NGAPIGetChartDataParam>) : API() {

    var cht: MutableList<MutableMap<String, String>> = ArrayList()

    override fun name(): String {
        return "NGAPIGetChartData "
    }

    init {
        // An empty list sets hasError, but construction still continues and yields no entries.
        if (paramList.isEmpty()) {
            print("paramList is empty")
            hasError = true
        }
        var paramsByKey = mutableMapOf<String, NGAPIGetChartDataParam>()
        var i = 0
        val len = paramList.count()
        while (i < len) {
            var targetParam = paramList[i]
            // Two requests for the same currency pair code and period code share this key and are
            // merged.
            val key = targetParam.tkt.toString() + "_" + targetParam.ynt.codeString

            // 重複があればcount数が大きい方を採用する
            val value = paramsByKey[key]
            if (value != null) {
                // For a duplicate key the larger cnt wins, so 100 then 300 keeps 300. On equal
                // counts the first entry stays, and a replaced key keeps its first insertion
                // position in the map.
                if (value.cnt < targetParam.cnt) {
                    paramsByKey.put(key, targetParam)
                }
            }else{
                paramsByKey.put(key, targetParam)
            }
            i++
        }


        paramsByKey.forEach {
            val records: MutableMap<String, String> = mutableMapOf()
            records.put("tkt",it.value.tkt.toString())
            records.put("ynt",it.value.ynt.codeString)
            records.put("cnt",it.value.cnt.toString())
            cht.add(records)
        }

        this.setParameter(cht.toTypedArray())
    }

    fun setParameter(list: Array<MutableMap<String, String>>) {
        for (i in list.indices) {
            val item = list[i]

            // Keys are indexed by array position, so the first item gives cht[0].tkt and
            // cht[0].ynt. A missing tkt or ynt is written as an empty string. yfd, ytd and cnt are
            // written only when present, and the constructor never supplies yfd or ytd.
            this.parameter["cht[" + i + "].tkt"] = item["tkt"] ?: ""
            this.parameter["cht[" + i + "].ynt"] = item["ynt"] ?: ""
            item["yfd"]?.let {
                this.parameter["cht[" + i + "].yfd"] = it
            }
            item["ytd"]?.let {
                this.parameter["cht[" + i + "].ytd"] = it
            }
            item["cnt"]?.let {
                this.parameter["cht[" + i + "].cnt"] = it
            }
        }
        // Replaces cht, so chartParameters returns the list from the last call.
        this.cht = list.toMutableList()
    }

    // The request entries before flattening (tkt, ynt, cnt per pair and period).
    val chartParameters: MutableList<MutableMap<String, String>>
        get() = this.cht

    class NGAPIGetChartDataParam(currencyPairCode: Int, period: PeriodCode, count: Int = 200) {
        /** 通貨ペアコード */
        var tkt: Int = currencyPairCode
        /** 取得する足の種類 */
        var ynt: PeriodCode = PeriodCode.M1
        /** 取得したいチャートデータ数 */
        var cnt: Int = count
        /**
         * The constructor's period always replaces the M1 default, and cnt is 200 when no count is
         * given.
         */
        init {
            ynt = period
        }
    }

    class Row : BaseRow() {

        /** 通貨ペアコード */
        var currencyPairCode: Int = 0

        /** 取得する足の種類 */
        var period: PeriodCode = PeriodCode.D

        /** 時点 */
        var time: Long = 0

        /** 始値(bid) */
        var bidOpen:Double =  0.0
        /** 始値(ask) */
        var askOpen:Double =  0.0
        /** 高値(bid) */
        var bidHigh:Double =  0.0
        /** 高値(ask) */
        var askHigh:Double =  0.0
        /** 安値(bid) */
        var bidLow:Double =  0.0
        /** 安値(ask) */
        var askLow:Double=  0.0
        /** 終値(bid) */
        var bidClose:Double =  0.0
        /** 終値(ask) */
        var askClose:Double =  0.0
    }

   override fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean {
        return true
    }

}
