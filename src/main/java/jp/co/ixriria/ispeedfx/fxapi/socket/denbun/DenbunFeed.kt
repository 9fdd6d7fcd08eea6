/*
 * Builds the price-feed subscription messages and turns feed replies into typed rows. Request
 * picks its message ID from App.preferences.updateInterval and adds one F010 row per currency pair
 * code. Its stopDenbun hands back a Stop, which reads the same preference when it is constructed.
 * Result.assignMessage walks each message row and fills one ResultRow from the keys it recognises.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket.denbun

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.convertToDouble
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunRequest
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunStop
import jp.co.ixriria.ispeedfx.fxapi.socket.KeyValue
import jp.co.ixriria.ispeedfx.fxapi.socket.Message
import jp.co.ixriria.ispeedfx.fxapi.socket.MsgID
import jp.co.ixriria.ispeedfx.ng.NG

class DenbunFeed {

    /**
     * One parsed feed row. A key absent from the message leaves its default, so NaN, 0 or -1 mark
     * values that were not sent.
     */
    class ResultRow {
        var currencyPairCode: Int = 0 /* F010 通貨ペアコード */
        var transUnit: Double = Double.NaN /* F040 取引単位 */
        var bidClose: Double = Double.NaN /* F050 BID前終 */
        var askClose: Double = Double.NaN /* F060 ASK前終 */
        var bidOpen: Double = Double.NaN /* F070 BID始値 */
        var bidHigh: Double = Double.NaN /* F080 BID高値 */
        var bidHighDate: Long = 0 /* F090 BID高値日時 */
        var bidLow: Double = Double.NaN /* F100 BID安値 */
        var bidLowDate: Long = 0 /* F110 BID安値日時 */
        var bidChange: Double = Double.NaN /* F120 前終比(BID) */
        var askOpen: Double = Double.NaN /* F130 ASK始値 */
        var askHigh: Double = Double.NaN /* F140 ASK高値 */
        var askHighDate: Long = 0 /* F150 ASK高値日時 */
        var askLow: Double = Double.NaN /* F160 ASK安値 */
        var askLowDate: Long = 0 /* F170 ASK安値日時 */
        var askChange: Double = Double.NaN /* F180 前終比(ASK) */
        var bidPreviousClose: Double = Double.NaN /* F190 BID前終(配信時間帯指定) */
        var askPreviousClose: Double = Double.NaN /* F200 ASK前終(配信時間帯指定) */
        var priceDayTime: Long = 0 /* F210 配信時間帯 */
        var bidSwap: Double = Double.NaN /* F220 BIDスワップ */
        var askSwap: Double = Double.NaN /* F230 ASKスワップ */
        var decimalDigits: Int = -1 /* F240 小数点桁数 */
        var maximumQuantity: Int = -1 /* F250 */
    }

    class Result: DenbunResult() {
        /**
         * Filled by assignMessage in the order message rows arrive. It is never cleared, so a
         * second assignMessage call appends to the rows already held.
         */
        var rows: MutableList<ResultRow> = mutableListOf()

        override fun assignMessage(message: Message): Boolean {
            // The base class's return value is ignored. This method returns true once every row
            // has been read.
            super.assignMessage(message)

            message.rows.forEach { messageRow ->
                val resultRow = ResultRow()

                // Keys are matched one at a time, so a key repeated within a row keeps its later
                // value, and keys not listed below are skipped.
                messageRow.forEach { keyValue ->
                    val keyString = keyValue.key
                    val valueString = keyValue.value

                    // toInt and toLong throw NumberFormatException on non-numeric text, which ends
                    // assignMessage without a return value. F090, F110, F150 and F170 go through
                    // NGDate.dateFromString to become Long dates.
                    when (keyString) {
                        "F010" -> resultRow.currencyPairCode = valueString.toInt()
                        "F040" -> resultRow.transUnit = valueString.convertToDouble()
                        "F050" -> resultRow.bidClose = valueString.convertToDouble()
                        "F060" -> resultRow.askClose = valueString.convertToDouble()
                        "F070" -> resultRow.bidOpen = valueString.convertToDouble()
                        "F080" -> resultRow.bidHigh = valueString.convertToDouble()
                        "F090" -> resultRow.bidHighDate = NGDate.dateFromString(valueString)
                        "F100" -> resultRow.bidLow = valueString.convertToDouble()
                        "F110" -> resultRow.bidLowDate = NGDate.dateFromString(valueString)
                        "F120" -> resultRow.bidChange = valueString.convertToDouble()
                        "F130" -> resultRow.askOpen = valueString.convertToDouble()
                        "F140" -> resultRow.askHigh = valueString.convertToDouble()
                        "F150" -> resultRow.askHighDate = NGDate.dateFromString(valueString)
                        "F160" -> resultRow.askLow = valueString.convertToDouble()
                        "F170" -> resultRow.askLowDate = NGDate.dateFromString(valueString)
                        "F180" -> resultRow.askChange = valueString.convertToDouble()
                        "F190" -> resultRow.bidPreviousClose = valueString.convertToDouble()
                        "F200" -> resultRow.askPreviousClose = valueString.convertToDouble()
                        "F210" -> resultRow.priceDayTime = valueString.toLong()
                        "F220" -> resultRow.bidSwap = valueString.convertToDouble()
                        "F230" -> resultRow.askSwap = valueString.convertToDouble()
                        "F240" -> resultRow.decimalDigits = valueString.toInt()
                        "F250" -> resultRow.maximumQuantity = valueString.toInt()
                    }
                }
                // Added even when no key matched, so rows grows by exactly one per message row.
                rows.add(resultRow)
            }
            return true
        }
    }

    class Request : DenbunRequest {
        constructor(currencyPairCode: Int): this(listOf(currencyPairCode))
        constructor(currencyPairCodes: List<Int>) {
            // Read once at construction, so changing the preference later does not alter a request
            // already built. If the value equals neither constant, msgID keeps whatever the base
            // class set.
            val interval = App.preferences.updateInterval

            if (interval == NG.REALTIME_INTERVAL_VALUE) {
                this.msgID = MsgID.REALTIME_FEED_REQUEST
            } else if (interval == NG.ONE_HALF_INTERVAL_VALUE) {
                this.msgID = MsgID.ONE_HALF_FEED_REQUEST
            }

            // Each code becomes its own single-field row. For example, codes [1, 3] give two rows,
            // F010=1 and F010=3. An empty list gives a request with no rows.
            currencyPairCodes.forEach {
                this.rows.add(listOf(KeyValue("F010", it.toString())))
            }
        }

        /**
         * Returns a new Stop whose ID is chosen from the preference at the time this is called,
         * not at the time the request was built.
         */
        override fun stopDenbun(): DenbunStop {
            return Stop()
        }
    }

    class Stop : DenbunStop {
        constructor() {
            // Same preference read as in Request. If the value matches neither constant, msgID is
            // left as the base class set it.
            val interval = App.preferences.updateInterval

            if (interval == NG.REALTIME_INTERVAL_VALUE) {
                this.msgID = MsgID.ONE_HALF_FEED_STOP
            } else if (interval == NG.ONE_HALF_INTERVAL_VALUE) {
                this.msgID = MsgID.REALTIME_FEED_STOP
            }
        }
    }
}
