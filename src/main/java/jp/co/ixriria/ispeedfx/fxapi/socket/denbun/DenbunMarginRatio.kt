/*
 * Subscribes to margin ratios and parses each reply row into a currency pair code and a ratio.
 * Request and Stop carry fixed message IDs and no fields, and Request.stopDenbun returns a new
 * Stop.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket.denbun

import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunRequest
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunStop
import jp.co.ixriria.ispeedfx.fxapi.socket.KeyValue
import jp.co.ixriria.ispeedfx.fxapi.socket.Message
import jp.co.ixriria.ispeedfx.fxapi.socket.MsgID

class DenbunMarginRatio {

    class ResultRow {
        /**
         * Stays 0, and marginRatio stays NaN, when F010 or F020 is absent from a row.
         */
        var currencyPairCode: Int = 0 /* F010 */
        var marginRatio: Double = Double.NaN /* F020 */
    }

    class Result: DenbunResult() {
        var rows: MutableList<ResultRow> = mutableListOf()

        override fun assignMessage(message: Message): Boolean {
            super.assignMessage(message)

            message.rows.forEach { messageRow ->
                val resultRow = ResultRow()

                messageRow.forEach { keyValue ->
                    when(keyValue.key) {
                        "F010" -> resultRow.currencyPairCode = keyValue.value.toInt()
                        "F020" -> resultRow.marginRatio = keyValue.value.toDouble()
                    }
                }
                // Appended to the existing list, so calling assignMessage again adds to the
                // earlier rows rather than replacing them.
                rows.add(resultRow)
            }
            return true
        }
    }

    class Request: DenbunRequest {
        constructor() {
            this.msgID = MsgID.MARGIN_RATIO_REQUEST
        }

        override fun stopDenbun(): DenbunStop {
            return Stop()
        }
    }

    class Stop: DenbunStop {
        constructor() {
            this.msgID = MsgID.MARGIN_RATIO_STOP
        }
    }
}
