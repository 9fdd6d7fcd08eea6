/*
 * Requests one OHLC bar message per valid chart parameter over the shared socket connector and
 * passes the bars on to the chart listener, grouped by currency pair and period. start registers
 * this object as a connector listener and records the unique number returned for each request.
 * onReceiveDenbun accepts only results carrying one of those numbers, turns their rows into chart
 * rows and stores them under a pair_period key. Nothing is sent until every request has a key: the
 * first delivery merges all keys as a snapshot, and each later one sends only the newest result's
 * rows. stop cancels every recorded request, resets the state and unregisters.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunOHLC

/**
 * ソケットの足電文を受信し、チャートデータとして配信する
 *
 * APIパラメータの各要素（"tkt"・"ynt"・"cnt"）ごとに足電文をリクエストする
 */
class SocketChartDataSupplier : ChartDataSupplier(), SocketConnector.Listener {

    /**
     * Backing value for pseudoInvokeID, set in start and handed back unchanged.
     */
    var _pseudoInvokeID: Int = 0
    /** 取得種類のユニークNo */
    private var ohlcUniqueNos = mutableListOf<Int>()
    /** スナップショット配信前か */
    private var isSnapshot: Boolean = true
    /** チャートのデータ
     * Keyは通貨ペア_タイムスパン
     * valueはリアルタイムに更新されるチャートデータ
     */
    private var chartData: MutableMap<String, MutableList<NGAPIGetChartData.Row>> = mutableMapOf()

    override val pseudoInvokeID: Int
        get() = _pseudoInvokeID

    /**
     * チャートデータを配信開始する
     * @param    api              リクエストパラメータ
     * @param    pseudoInvokeID   呼び出し元のinvokeID
     */
    override fun start(api: NGAPIGetChartData, pseudoInvokeID: Int) {
        // A start while requests are active is ignored; if no parameter was valid the list stays
        // empty, so a later start runs again.
        if (ohlcUniqueNos.isNotEmpty()) return
        SocketConnector.shared.addListener(this)
        // Drops the chart data of an earlier run and returns to the snapshot phase.
        clear()
        _pseudoInvokeID = pseudoInvokeID
        api.chartParameters.forEach { param ->

            val tkt = param["tkt"]?.toIntOrNull()
            val ynt = PeriodCode.fromCodeString(param["ynt"])
            val cnt = param["cnt"]?.toIntOrNull()

            // A parameter with a missing or non-numeric tkt or cnt, or an ynt that PeriodCode
            // cannot parse, is skipped, so the completeness check counts only requests actually
            // made.
            if (tkt != null && ynt != null && cnt != null) {
                val req = DenbunOHLC.Request(tkt, ynt, cnt)
                val uniqueNo = SocketConnector.shared.requestDenbun(req)
                ohlcUniqueNos.add(uniqueNo)
            }
        }

    }

    /**
     * チャートデータの配信を停止する
     */
    override fun stop() {
        ohlcUniqueNos.forEach { uniqueNo ->
            SocketConnector.shared.stopDenbun(uniqueNo)
        }
        clear()
        SocketConnector.shared.removeListener(this)
    }

    private fun clear() {
        ohlcUniqueNos.clear()
        chartData = mutableMapOf()
        isSnapshot = true
    }

    /**
     * APIの電文を受信
     *
     * @param    denbun   受信データ
     */
    override fun onReceiveDenbun(connector: SocketConnector, denbun: DenbunResult) {
        // The connector is shared, so results for requests this object did not make are dropped
        // here.
        if (!ohlcUniqueNos.contains(denbun.uniqueNo)) return

        // 足データの配列を受け取る
        if (denbun is DenbunOHLC.Result) {

            val rows = mutableListOf<NGAPIGetChartData.Row>()
            var previousRow: NGAPIGetChartData.Row? = null
            // The key comes from the first row; an empty result yields the key "".
            val key = getKey(denbun.rows)
            val resRows = denbun.rows
            // 先頭の価格なしの足は読み飛ばし、以降は前の足で欠損値を補完する
            for (resRow in resRows) {
                // Leading rows with both closes at 0 are dropped; e.g. closes 0, 0, 110.5, 0 keep
                // the last two, and the final 0 is filled from 110.5.
                if (previousRow == null &&
                        resRow.bidClose == 0.0 &&
                        resRow.askClose == 0.0) continue

                val row = NGAPIGetChartData.Row()

                row.updateWithOHLCRow(resRow, previousRow)

                rows.add(row)
                previousRow = row
            }


            // During the snapshot phase a repeat result for a known key is merged by time; after
            // it, each result replaces the key's whole list.
            if (isSnapshot && chartData[key] != null) {
                updateSnapshotData(key, rows)
            } else {
                // 未受信のキー　または　リアルタイム更新時
                chartData.put(key, rows)
            }


            // 全種類のデータが揃ったら通知する
            if (chartData.keys.size == ohlcUniqueNos.size) {

                // Distinct keys are compared with the request count, so the first delivery waits
                // for one result per distinct pair and period.
                var data = mutableListOf<NGAPIGetChartData.Row>()

                if (isSnapshot) {
                    chartData.forEach { (_, chartData) ->
                        data.addAll(chartData)
                    }
                } else {
                    // In real-time mode only the rows from this result are sent, not the merged
                    // map.
                    data = rows
                }

                // リスナーにデータ送信
                listener?.onReceiveChartData(
                    chartDataSupplier = this,
                    rows = data,
                    time = NGDate.now(),
                    isSnapshot = isSnapshot
                )

                // Every delivery after the first is sent as a real-time update.
                isSnapshot = false
            }

        }
    }

    override fun onError(connector: SocketConnector, error: SocketConnector.ErrorReason) {
        // Errors are passed on whatever request they concern, with the text from
        // APIResult.errorMessage.
        listener?.onError(chartDataSupplier = this, error = APIResult.errorMessage(error))
    }

    private fun getKey(rows: List<DenbunOHLC.ResultRow>): String {
        if (rows.isNotEmpty()) {
            return "${rows[0].currencyPairCode}_${rows[0].period.codeString}"
        }
        return ""
    }

    /**
     * A row whose time matches an existing row replaces it; otherwise it is appended at the end,
     * with no re-sort. E.g. times [1, 2] merged with [2, 3] gives [1, 2 (new), 3].
     */
    private fun updateSnapshotData(key: String, updateData: List<NGAPIGetChartData.Row>) {
        chartData[key]?.let { rows ->
            updateData.forEach { row ->
                val index = rows.indexOfFirst { it.time == row.time }
                if (index == -1) {
                    rows.add(row)
                } else {
                    rows[index] = row
                }
            }
            chartData.put(key, rows)
        }
    }
}

/**
 * 足電文の行でチャートデータの行を更新する
 * ティックの場合は終値で四本値を埋める
 */
internal fun NGAPIGetChartData.Row.updateWithOHLCRow(
    ohlcRow: DenbunOHLC.ResultRow,
    prevRow: NGAPIGetChartData.Row? = null
) {
    // Identity and time are always taken from the message row, so only the price fields below use
    // fallbacks.
    this.currencyPairCode = ohlcRow.currencyPairCode
    this.period = ohlcRow.period
    this.time = ohlcRow.date
    // A tick has one price per side, so its close fills open, high, low and close; e.g. bidClose
    // 110.5 sets all four bid fields to 110.5.
    if (ohlcRow.period == PeriodCode.T) {
        this.bidOpen = ohlcValue(ohlcRow.bidClose, prevRow?.bidClose, this.bidOpen)
        this.bidHigh = ohlcValue(ohlcRow.bidClose, prevRow?.bidClose, this.bidHigh)
        this.bidLow = ohlcValue(ohlcRow.bidClose, prevRow?.bidClose, this.bidLow)
        this.bidClose = ohlcValue(ohlcRow.bidClose, prevRow?.bidClose, this.bidClose)
        this.askOpen = ohlcValue(ohlcRow.askClose, prevRow?.askClose, this.askOpen)
        this.askHigh = ohlcValue(ohlcRow.askClose, prevRow?.askClose, this.askHigh)
        this.askLow = ohlcValue(ohlcRow.askClose, prevRow?.askClose, this.askLow)
        this.askClose = ohlcValue(ohlcRow.askClose, prevRow?.askClose, this.askClose)
    } else {
        this.bidOpen = ohlcValue(ohlcRow.bidOpen, prevRow?.bidOpen, this.bidOpen)
        this.bidHigh = ohlcValue(ohlcRow.bidHigh, prevRow?.bidHigh, this.bidHigh)
        this.bidLow = ohlcValue(ohlcRow.bidLow, prevRow?.bidLow, this.bidLow)
        this.bidClose = ohlcValue(ohlcRow.bidClose, prevRow?.bidClose, this.bidClose)
        this.askOpen = ohlcValue(ohlcRow.askOpen, prevRow?.askOpen, this.askOpen)
        this.askHigh = ohlcValue(ohlcRow.askHigh, prevRow?.askHigh, this.askHigh)
        this.askLow = ohlcValue(ohlcRow.askLow, prevRow?.askLow, this.askLow)
        this.askClose = ohlcValue(ohlcRow.askClose, prevRow?.askClose, this.askClose)
    }
}

/**
 * 値が0またはNaNの場合は前の足の値、前の足がなければ現在の値を使う
 */
private fun NGAPIGetChartData.Row.ohlcValue(
    ohlcValue: Double,
    prevValue: Double? = null,
    initValue: Double
): Double {
    // Zero and NaN count as missing. E.g. value 0.0 with previous 110.2 gives 110.2; with no
    // previous row, the row's current value is kept.
    if (ohlcValue == 0.0 || ohlcValue.isNaN()) {
        return prevValue ?: initValue
    }
    return ohlcValue
}
