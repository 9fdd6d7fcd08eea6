/*
 * Keeps a window of at most numberOfPeriods OHLC bars for one currency pair and period. A table
 * maps each bar's time to its index in data. Rows are first staged with appendResultRow and then
 * applied together by commitAppend. That call fills new and updated with indices into the
 * resulting data. Once the window is full, each bar with an unseen time pushes out the oldest bar.
 */
package jp.co.ixriria.ispeedfx.ng

import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.OHLC
import jp.co.ixriria.ispeedfx.foundation.isTick as isPeriodTick
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetChartData
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode

class OHLCData(val numberOfPeriods: Int, val currencyPairCode: Int, val period: PeriodCode) {
    val isTick: Boolean
        get() = period.isPeriodTick()
    /**
     * Indices of bars added by the shifting branch of the last commit. Like updated, it is cleared
     * at the start of every commit.
     */
    val new = ArrayList<Int>()
    val updated = ArrayList<Int>()

    var data = ArrayList<OHLC>()
        private set

    /**
     * Must match data exactly. Whenever bars shift position, every index in this table is rebuilt.
     */
    private var table = LinkedHashMap<Long, Int>()

    private var appendingRows = ArrayList<NGAPIGetChartData.Row>()

    val hasUpdated: Boolean
        get() = updated.isNotEmpty() || new.isNotEmpty()

    /**
     * For BID the stored list itself is returned. Any other side gets a freshly swapped copy on
     * each call.
     */
    fun data(bidAsk: BidAsk): List<OHLC> {
        return when (bidAsk) {
            BidAsk.BID -> data
            else -> data.map { it.swappedOHLC() }
        }
    }

    fun appendResultRow(resultRow: NGAPIGetChartData.Row) {
        appendingRows.add(resultRow)
    }

    fun commitAppend() {
        val removedData = ArrayList<OHLC>()

        new.clear()
        updated.clear()

        for (row in appendingRows) {
            val ohlc = OHLC(row.time,
                            row.bidOpen,
                            row.bidHigh,
                            row.bidLow,
                            row.bidClose,
                            row.askOpen,
                            row.askHigh,
                            row.askLow,
                            row.askClose)
            // Rows where OHLC.isZero() is true are skipped entirely.
            if (ohlc.isZero()) {
                continue
            }
            // A time that is already stored replaces its bar in place and is reported as updated.
            val index = table[ohlc.time]
            if (index != null) {
                data[index] = ohlc
                updated.add(index)
            } else {
                // Below capacity, new times are appended but reported in updated, not in new.
                if (data.size < numberOfPeriods) {
                    val index1 = data.size
                    data.add(ohlc)
                    table[ohlc.time] = index1
                    updated.add(index1)
                } else {
                    // Overflow rows with the same time collapse into one, and the last row wins.
                    val pending = removedData.indexOfFirst { it.time == ohlc.time }
                    if (pending >= 0) {
                        removedData[pending] = ohlc
                    } else {
                        removedData.add(ohlc)
                    }
                }
            }
        }

        // Example with capacity 3 and data times [a,b,c]: overflow [d,e] removes a and b from the
        // table, moves c to index 0, places d and e at 1 and 2, and sets new to [1,2]. Updated
        // indices move down by 2, and any that fall below zero are dropped.
        if (removedData.isNotEmpty()) {
            val appended = ArrayList<OHLC>()
            // リングバッファなのでremoveDataの数だけ古いデータの時間を削除しappendして残りは全て残す
            for (i in 0 until removedData.size) {
                // The guard covers more overflow bars than stored bars.
                if (i < data.size) {
                    table.remove(data[i].time)
                }
            }
            for (i in removedData.size until data.size) {
                table[data[i].time] = appended.size
                appended.add(data[i])
            }
            // If overflow exceeds capacity, only the last numberOfPeriods bars are kept. For
            // example, 5 overflow bars with capacity 3 keep indices 2 to 4.
            for (i in maxOf(0, removedData.size - numberOfPeriods) until removedData.size) {
                val ohlc = removedData[i]
                val index = appended.size
                appended.add(ohlc)
                table[ohlc.time] = index 
                new.add(index)
            }
            for (i in 0 until updated.size) {
                updated[i] = updated[i] - removedData.size
            }
            updated.removeAll { it < 0 }

            data = appended
        }
        // Staged rows are dropped after each commit, so every row is applied only once.
        appendingRows.clear()
    }
}
