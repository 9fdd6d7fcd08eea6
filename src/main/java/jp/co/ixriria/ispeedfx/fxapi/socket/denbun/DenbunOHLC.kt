/*
 * Requests open, high, low and close bars for one currency pair and period, and parses the bars
 * sent back. Request picks a realtime or one-half message ID from App.preferences.updateInterval
 * at construction. Stop picks the matching stop ID the same way when stopDenbun creates it.
 * Result.assignMessage builds one ResultRow per message row and returns false as soon as a period
 * code is not recognised.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket.denbun

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunRequest
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunStop
import jp.co.ixriria.ispeedfx.fxapi.socket.KeyValue
import jp.co.ixriria.ispeedfx.fxapi.socket.Message
import jp.co.ixriria.ispeedfx.fxapi.socket.MsgID
import jp.co.ixriria.ispeedfx.ng.NG

class DenbunOHLC {

    /**
     * Prices stay NaN until their keys arrive. period falls back to PeriodCode.D when F110 is
     * missing.
     */
    class ResultRow {
        var currencyPairCode: Int = 0 /* F010 通貨ペアコード */
        /**
         * F100 is parsed with plain toLong, with no date conversion.
         */
        var date: Long = 0 /* F100 OHLC日付 */
        var bidOpen: Double = Double.NaN /* F020 BID始値 */
        var bidHigh: Double = Double.NaN /* F030 BID高値 */
        var bidLow: Double = Double.NaN /* F040 BID安値 */
        var bidClose: Double = Double.NaN /* F050 BID終値 */
        var askOpen: Double = Double.NaN /* F060 ASK始値 */
        var askHigh: Double = Double.NaN /* F070 ASK高値 */
        var askLow: Double = Double.NaN /* F080 ASK安値 */
        var askClose: Double = Double.NaN /* F090 ASK終値 */
        var period: PeriodCode = PeriodCode.D /* F110 */
    }

    class Result: DenbunResult() {
        var rows: MutableList<ResultRow> = mutableListOf()

        override fun assignMessage(message: Message): Boolean {
            super.assignMessage(message)

            message.rows.forEach {messageRow ->
                val resultRow = ResultRow()

                messageRow.forEach { keyValue ->
                    val valueString = keyValue.value

                    // If PeriodCode.fromCodeString maps F110 to null, assignMessage returns false
                    // at once. The current row is dropped, rows from earlier message rows stay in
                    // rows, and later message rows are not read. Non-numeric text in the other
                    // keys throws NumberFormatException instead.
                    when(keyValue.key) {
                        "F010" -> resultRow.currencyPairCode = valueString.toInt()
                        "F020" -> resultRow.bidOpen = valueString.toDouble()
                        "F030" -> resultRow.bidHigh = valueString.toDouble()
                        "F040" -> resultRow.bidLow = valueString.toDouble()
                        "F050" -> resultRow.bidClose = valueString.toDouble()
                        "F060" -> resultRow.askOpen = valueString.toDouble()
                        "F070" -> resultRow.askHigh = valueString.toDouble()
                        "F080" -> resultRow.askLow = valueString.toDouble()
                        "F090" -> resultRow.askClose = valueString.toDouble()
                        "F100" -> resultRow.date = valueString.toLong()
                        "F110" -> resultRow.period = PeriodCode.fromCodeString(valueString) ?: return false
                    }
                }
                // Reached only when the row's F110, if present, was recognised.
                this.rows.add(resultRow)
            }
            return true
        }
    }

    class Request: DenbunRequest {
        /**
         * When count is null, no F050 field is sent.
         */
        constructor(currencyPairCode: Int, period: PeriodCode, count: Int? = null) {
            val interval = App.preferences.updateInterval

            if (interval == NG.REALTIME_INTERVAL_VALUE) {
                this.msgID = MsgID.REALTIME_OHLC_REQUEST
            } else if (interval == NG.ONE_HALF_INTERVAL_VALUE) {
                this.msgID = MsgID.ONE_HALF_OHLC_REQUEST
            }

            val keyValues = mutableListOf<KeyValue>()
            keyValues.add(KeyValue("F010", currencyPairCode.toString()))
            // The period travels as its codeString, the same form that fromCodeString reads back
            // from F110.
            keyValues.add(KeyValue("F020", period.codeString))
            if (count != null) {
                keyValues.add(KeyValue("F050", count.toString()))
            }
            // All fields go into a single row. For example, pair 1, period D and count 100 give
            // one row: F010=1, F020 holding D's codeString, and F050=100.
            this.rows.add(keyValues)
        }

        override fun stopDenbun(): DenbunStop {
            return Stop()
        }
    }

    class Stop: DenbunStop {
        constructor() {
            // Read when this Stop is constructed rather than copied from the Request. If the value
            // matches neither constant, msgID is left as the base class set it.
            val interval = App.preferences.updateInterval

            if (interval == NG.REALTIME_INTERVAL_VALUE) {
                this.msgID = MsgID.REALTIME_OHLC_STOP
            } else if (interval == NG.ONE_HALF_INTERVAL_VALUE) {
                this.msgID = MsgID.ONE_HALF_OHLC_STOP
            }
        }
    }
}
