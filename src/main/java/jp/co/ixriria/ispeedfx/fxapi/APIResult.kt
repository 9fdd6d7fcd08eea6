/*
 * Holds the outcome of an API call: result code, time, message and parsed rows, plus an error
 * reason that decides whether the result counts as an error. errorMessage turns that reason into
 * user text. It uses the server's own message only for SERVER errors and localized strings
 * otherwise. The companion maps socket-level reasons onto the same texts by building a throwaway
 * result.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.socket.SocketConnector
import jp.co.ixriria.ispeedfx.ng.BaseRow

class APIResult(
        var resultCode: APIResultCode = APIResultCode.SUCCESS,
        var time: Long = 0L,
        var message: String = "",
        var rows: List<BaseRow>) {

    var isSnapshot = true
    var errorCode = 0
    var messageE = ""
    var errorReason: ErrorReason = ErrorReason.SUCCESS

    /**
     * Only errorReason matters here, so a non-success resultCode with a SUCCESS reason still
     * reports no error.
     */
    fun hasError(): Boolean {
        return errorReason != ErrorReason.SUCCESS
    }

    fun errorMessage(): String {
        return when (errorReason) {
            ErrorReason.TIMEOUT -> getLocalized("MSG_1101")
            ErrorReason.SERVER -> messageE
            ErrorReason.COMMUNICATION, ErrorReason.CONNECTION -> getLocalized("MSG_1102")
            ErrorReason.NETWORK, ErrorReason.AUTHORIZE, ErrorReason.TRANSFER -> getLocalized("MSG_1100")
            ErrorReason.ILLEGAL_RESPONSE, ErrorReason.UNKNOWN -> getLocalized("MSG_1103")
            else -> return ""
        }
    }

    companion object {
        fun errorMessage(errorReason: SocketConnector.ErrorReason): String {
            return when (errorReason) {
                SocketConnector.ErrorReason.LOGIN -> APIResult(ErrorReason.AUTHORIZE).errorMessage()
                SocketConnector.ErrorReason.CONNECT -> APIResult(ErrorReason.CONNECTION).errorMessage()
                SocketConnector.ErrorReason.DISCONNECT -> APIResult(ErrorReason.CONNECTION).errorMessage()
                SocketConnector.ErrorReason.AUTHORIZE -> APIResult(ErrorReason.AUTHORIZE).errorMessage()
                else -> ""
            }
        }
    }

    constructor(errorReason: ErrorReason) : this(APIResultCode.SUCCESS, rows = emptyList()) {
        this.errorReason = errorReason
    }

    /**
     * Starts from the primary constructor with empty rows, then overwrites fields. The single
     * errorMessage fills both message and messageE, so a SERVER error shows it.
     */
    constructor(resultCode: APIResultCode, time: Long, errorReason: ErrorReason, errorCode: Int, errorMessage: String) : this(APIResultCode.SUCCESS, rows = emptyList()) {
        this.resultCode = resultCode
        this.time = time
        this.errorReason = errorReason
        this.errorCode = errorCode
        this.message = errorMessage
        this.messageE = errorMessage
    }
}
