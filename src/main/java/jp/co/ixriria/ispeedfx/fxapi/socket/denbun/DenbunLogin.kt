/*
 * Builds the login request message from an ID, a password and an optional PIN, paired with a reply
 * parser that reads nothing.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket.denbun

import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunRequest
import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunResult
import jp.co.ixriria.ispeedfx.fxapi.socket.KeyValue
import jp.co.ixriria.ispeedfx.fxapi.socket.Message
import jp.co.ixriria.ispeedfx.fxapi.socket.MsgID

class DenbunLogin {

    class Result: DenbunResult() {
        override fun assignMessage(message: Message): Boolean {
            // Unlike the other results, super.assignMessage is not called here, and true is
            // returned for any message.
            return true // なにも処理することはない
        }
    }

    class Request : DenbunRequest {
        constructor(loginID: String, password: String, pin: String?) {
            this.msgID = MsgID.LOGIN_REQUEST

            val keyValues = mutableListOf<KeyValue>()
            keyValues.add(KeyValue("F010", loginID))
            keyValues.add(KeyValue("F020", password))
            // F025 is added only when a PIN is given. Otherwise the row goes straight from F020 to
            // F030.
            if (null != pin) {
                keyValues.add(KeyValue("F025", pin))
            }
            // F030, F040 and F050 carry fixed values whatever the arguments are.
            keyValues.add(KeyValue("F030", "0.0.0.0"))
            keyValues.add(KeyValue("F040", "0"))
            keyValues.add(KeyValue("F050", "0"))

            this.rows.add(keyValues)
        }
    }
}
