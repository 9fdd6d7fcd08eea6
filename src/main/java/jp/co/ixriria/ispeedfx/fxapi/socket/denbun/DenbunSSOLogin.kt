/*
 * Builds the SSOLOGIN_REQUEST message: a single row holding the given key under F010, with no
 * result or stop type alongside it.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket.denbun

import jp.co.ixriria.ispeedfx.fxapi.socket.DenbunRequest
import jp.co.ixriria.ispeedfx.fxapi.socket.KeyValue
import jp.co.ixriria.ispeedfx.fxapi.socket.MsgID

class DenbunSSOLogin {

    class Request: DenbunRequest {
        constructor(ssoKey: String) {
            this.msgID = MsgID.SSOLOGIN_REQUEST

            val keyValues = mutableListOf<KeyValue>()
            keyValues.add(KeyValue("F010", ssoKey))
            this.rows.add(keyValues)
        }
    }
}
