/*
 * Polls a multi-chart API for the chart request given to start and turns its rows into chart rows
 * for the listener. start registers with the shared invoker and calls request, which takes the
 * request's parameter list, clears remembered state and issues the first call. Each result is read
 * in blocks: a header, then tick or data rows. A block's rows are buffered and forwarded only once
 * the block completes. After each result or error the same API is posted again after its interval.
 * listenerID acts as the run token, and stop clears it so that pending posts do nothing.
 */
package jp.co.ixriria.ispeedfx.fxapi.supplier

import android.os.Handler
import jp.co.ixriria.ispeedfx.fxapi.API
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultiChart
import jp.co.ixriria.ispeedfx.fxapi.APIGetMultiChartRowType
import jp.co.ixriria.ispeedfx.fxapi.APIInvoker
import jp.co.ixriria.ispeedfx.fxapi.APIInvokerListener
import jp.co.ixriria.ispeedfx.fxapi.APIResult
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode

class PLChartDataSupplier : ChartDataSupplier(), APIInvokerListener {
    var _pseudoInvokeID: Int = 0
    /**
     * Identifies the call in flight; results of any other call are ignored.
     */
    private var invokeID: Int = 0
    private var listenerID: Int = 0
    private var ngGetChartData: NGAPIGetChartData? = null
    /**
     * True from each request until the first non-empty delivery; while true, header counts are
     * stored rather than compared.
     */
    private var isSnapshot: Boolean = true
    /**
     * Holds, per pair and period, the snapshot count (key suffix _count) and the last bar's
     * bid/ask close, high and low. Keys are the currency code, the period code and the field name
     * joined by underscores.
     */
    private var updateList: MutableMap<String, Any> = mutableMapOf<String, Any>()

    /**
     * Holds one map per pair and period, found by its tkt and ynt entries. Completed blocks
     * rewrite yfd and drop cnt, and the list is set back onto the API before the next poll.
     */
    var chartParameter: MutableList<MutableMap<String, String>> = mutableListOf<MutableMap<String, String>>()


    override fun onReceiveResult(api: API, result: APIResult) {
        // Results of calls replaced by a later invoke are dropped here.
        if (api.invokeID != invokeID) return
        val rows = mutableListOf<NGAPIGetChartData.Row>()

        // Rows of the current block; they join rows only when the block's last row arrives.
        var rowBuffer: MutableList<NGAPIGetChartData.Row> = mutableListOf<NGAPIGetChartData.Row>()
        var currencyPairCode = 0
        var period = PeriodCode.D
        var count = 0

        var parameterNumber: Int? = null
        // rNum counts rows since the header. The header resets it to 0 and the shared increment
        // below makes it 1, so with count 3 the third data row sees rNum == 3 and closes the
        // block.
        var rNum = 1
        // When set, the whole result is discarded after the loop and a fresh request is issued
        // instead.
        var needRequest = false
        // Last non-zero closes seen in the current block, used to fill empty bars; reset at each
        // header.
        var prevBidClose = 0.0
        var prevAskClose = 0.0

        for (row in result.rows) {
            val outRow = NGAPIGetChartData.Row()
            when (row) {
                is APIGetMultiChart.Row -> {
                    when (row.rowType) {
                        APIGetMultiChartRowType.HEADER -> {
                            // multichartの1レコード目
                            // 1データ分のうちに複数のcntが送られることがある
                            // 同一データは更新対象としない
                            // 更新すべきデータなのでユーザのパラメータもクリアする
                            parameterNumber = getParameterNumber(row.currencyPairCode, row.period)

                            rowBuffer = mutableListOf<NGAPIGetChartData.Row>()
                            currencyPairCode = row.currencyPairCode
                            period = row.period
                            count = row.count
                            rNum = 0
                            prevBidClose = 0.0
                            prevAskClose = 0.0
                            val countKey = "${currencyPairCode}_${period.codeString}_count"
                            // In snapshot mode the block count is saved. On later polls, a count
                            // at least as large as the saved one (for example saved 300, now 300
                            // or 320) triggers a full re-request. A missing saved count never
                            // does.
                            if (isSnapshot) {
                                updateList[countKey] = count
                            } else {
                                val updateSnapshotCount = updateList[countKey]
                                if (updateSnapshotCount is Int && updateSnapshotCount <= count) {
                                    needRequest = true
                                }
                            }
                        }
                        APIGetMultiChartRowType.TICK_ROW -> {
                            // Ticks with either side at zero are skipped but still count toward
                            // rNum, so the block still closes on time.
                            if (row.bidRate == 0.0 || row.askRate == 0.0) {
                            } else {
                                // Each tick becomes a flat bar with open, high, low and close all
                                // at the tick rate.
                                outRow.currencyPairCode = currencyPairCode
                                outRow.period = period
                                outRow.time = row.tickTime
                                outRow.bidOpen = row.bidRate
                                outRow.bidHigh = row.bidRate
                                outRow.bidLow = row.bidRate
                                outRow.bidClose = row.bidRate
                                outRow.askOpen = row.askRate
                                outRow.askHigh = row.askRate
                                outRow.askLow = row.askRate
                                outRow.askClose = row.askRate

                                rowBuffer.add(outRow)

                            }

                            // On the block's last row, yfd becomes that row's tick time plus one
                            // and cnt is removed. The buffered ticks are forwarded whether or not
                            // a parameter map matched.
                            if (rNum == count) {
                                if (parameterNumber != null) chartParameter[parameterNumber].apply {
                                    this["yfd"] = (row.tickTime + 1).toString()
                                    this.remove("cnt")
                                }
                                rows.addAll(rowBuffer)
                            }
                        }
                        APIGetMultiChartRowType.DATA_ROW -> {
                            outRow.currencyPairCode = currencyPairCode
                            outRow.period = period
                            outRow.time = row.time
                            // A bar is treated as empty only when both closes are zero; it is then
                            // drawn flat at this block's previous closes, or dropped if there are
                            // none yet. A single zero side is copied as received.
                            if (row.bidClose == 0.0 && row.askClose == 0.0) {
                                if (prevBidClose == 0.0 && prevAskClose == 0.0) {

                                } else {
                                    outRow.bidOpen = prevBidClose
                                    outRow.askOpen = prevAskClose
                                    outRow.bidHigh = prevBidClose
                                    outRow.askHigh = prevAskClose
                                    outRow.bidLow = prevBidClose
                                    outRow.askLow = prevAskClose
                                    outRow.bidClose = prevBidClose
                                    outRow.askClose = prevAskClose

                                    rowBuffer.add(outRow)
                                }
                            } else {
                                outRow.bidOpen = row.bidOpen
                                outRow.askOpen = row.askOpen
                                outRow.bidHigh = row.bidHigh
                                outRow.askHigh = row.askHigh
                                outRow.bidLow = row.bidLow
                                outRow.askLow = row.askLow
                                outRow.bidClose = row.bidClose
                                outRow.askClose = row.askClose
                                rowBuffer.add(outRow)
                                // Only real bars update the fill values, so a run of empty bars
                                // repeats the last real close.
                                prevBidClose = row.bidClose
                                prevAskClose = row.askClose
                            }

                            // At block end, the last bar's close, high and low are compared with
                            // those saved from the previous poll. The block is forwarded only when
                            // nothing was saved or any value differs, so a repeat poll with an
                            // unchanged last bar yields nothing.
                            if (rNum == count) {
                                val keyBidClose = "${currencyPairCode}_${period.codeString}_bid_close"
                                val keyAskClose = "${currencyPairCode}_${period.codeString}_ask_close"
                                val keyBidHigh = "${currencyPairCode}_${period.codeString}_bid_high"
                                val keyAskHigh = "${currencyPairCode}_${period.codeString}_ask_high"
                                val keyBidLow = "${currencyPairCode}_${period.codeString}_bid_low"
                                val keyAskLow = "${currencyPairCode}_${period.codeString}_ask_low"
                                if (parameterNumber != null) chartParameter[parameterNumber].apply {
                                    // Unlike ticks, yfd is set to the last bar's own time, without
                                    // adding one.
                                    this["yfd"] = row.time.toString()
                                    this.remove("cnt")

                                    // as? Double gives null for a missing entry, which counts as
                                    // nothing saved and lets the block through.
                                    val saveBidClose = updateList[keyBidClose] as? Double
                                    val saveAskClose = updateList[keyAskClose] as? Double
                                    val saveBidHigh = updateList[keyBidHigh] as? Double
                                    val saveAskHigh = updateList[keyAskHigh] as? Double
                                    val saveBidLow = updateList[keyBidLow] as? Double
                                    val saveAskLow = updateList[keyAskLow] as? Double

                                    if (saveBidClose != null &&
                                            saveAskClose != null &&
                                            saveBidHigh != null &&
                                            saveAskHigh != null &&
                                            saveBidLow != null &&
                                            saveAskLow != null
                                    ) {
                                        if (saveBidClose != row.bidClose ||
                                                saveAskClose != row.askClose ||
                                                saveBidHigh != row.bidHigh ||
                                                saveAskHigh != row.askHigh ||
                                                saveBidLow != row.bidLow ||
                                                saveAskLow != row.askLow
                                        ) {
                                            rows.addAll(rowBuffer)
                                        }
                                    } else {
                                        rows.addAll(rowBuffer)
                                    }
                                }
                                // These values are saved even when no parameter map matched. They
                                // come from the raw row, so an empty bar saves zeros.
                                updateList[keyBidClose] = row.bidClose
                                updateList[keyAskClose] = row.askClose
                                updateList[keyBidHigh] = row.bidHigh
                                updateList[keyAskHigh] = row.askHigh
                                updateList[keyBidLow] = row.bidLow
                                updateList[keyAskLow] = row.askLow
                            }
                        }
                        else -> {
                            // Any other row type ends processing: nothing collected is delivered,
                            // and this call posts no next poll.
                            return
                        }
                    }
                    rNum++
                }
            }
        }

        // request resets snapshot state and starts a new call, so this result's rows are dropped
        // and no delayed re-invoke is posted.
        val ngapi = this.ngGetChartData
        if (ngapi != null && needRequest) {
            // パラメータを再取得する
            request(ngapi)
            return
        }

        // isSnapshot flips only after something was delivered, so empty results keep counts being
        // stored.
        if (rows.size > 0) {
            listener?.onReceiveChartData(this, rows, result.time, this.isSnapshot)
            this.isSnapshot = false
        }


        // 次回の取得を予約する
        if (api !is APIGetMultiChart) return
        // The parameter list, carrying any updated yfd values, goes onto the same API object
        // before it is invoked again.
        api.setParameter(chartParameter)

        // Capturing listenerID lets a posted call be skipped if stop ran or the supplier was
        // restarted in the meantime. The interval is turned into milliseconds by multiplying by
        // 1000.
        val postedListenerID = listenerID
        Handler().postDelayed({
            // The fresh invokeID makes this call's reply the only one accepted.
            if (postedListenerID != 0 && postedListenerID == listenerID) invokeID = APIInvoker.shared.invoke(listenerID, api)
        }, api.interval.toInt() * 1000L)
    }

    override fun onError(api: API, error: String) {
        // Only errors of the current call reach the listener, but a retry is posted either way.
        if (api.invokeID == invokeID) {
            listener?.onError(this, error)
        }

        val postedListenerID = listenerID
        Handler().postDelayed({
            if (postedListenerID != 0 && postedListenerID == listenerID) invokeID = APIInvoker.shared.invoke(listenerID, api)
        }, api.interval.toInt() * 1000L)
    }

    override fun onNetworkError(api: API) {
        // Network failures are not reported; the same API is simply retried after its interval.
        val postedListenerID = listenerID
        Handler().postDelayed({
            if (postedListenerID != 0 && postedListenerID == listenerID) invokeID = APIInvoker.shared.invoke(listenerID, api)
        }, api.interval.toInt() * 1000L)
    }

    /**
     * Linear search returning the index of the first map whose tkt equals the currency code as
     * text and whose ynt equals the period code. Returns null when none match.
     */
    private fun getParameterNumber(ccyCode: Int, yntCode: PeriodCode): Int? {
        val tkt = ccyCode.toString()
        val ynt = yntCode.codeString

        for (i in 0 until chartParameter.size) {
            val p = chartParameter[i]
            if (p["tkt"] == tkt && p["ynt"] == ynt) return i
        }
        return null
    }

    override fun start(api: NGAPIGetChartData, pseudoInvokeID: Int) {
        // Ignored while started; stop sets listenerID back to 0 so start works again.
        if (this.listenerID > 0) return
        this._pseudoInvokeID = pseudoInvokeID
        this.listenerID = APIInvoker.shared.addListener(this)
        ngGetChartData = api

        request(api)
    }

    /**
     * Also called to restart after a header count check. It clears updateList, returns to snapshot
     * mode and builds a fresh APIGetMultiChart from the request's parameter, using the invoker's
     * interval.
     */
    fun request(ngapi: NGAPIGetChartData) {
        this.chartParameter = ngapi.chartParameters

        updateList.clear()

        this.isSnapshot = true
        val multiChartAPI = APIGetMultiChart(ngapi.parameter)
        multiChartAPI.interval = APIInvoker.shared.interval
        invokeID = APIInvoker.shared.invoke(listenerID, multiChartAPI)
    }

    override fun stop() {
        // Stops the running call and unregisters; zeroing listenerID also voids any pending
        // delayed invoke.
        APIInvoker.shared.stopAPI(invokeID)
        APIInvoker.shared.removeListener(listenerID)
        listenerID = 0
        invokeID = 0
        _pseudoInvokeID = 0
    }

    /**
     * Reports the value given to start, or 0 after stop.
     */
    override val pseudoInvokeID: Int
        get() = _pseudoInvokeID
}
