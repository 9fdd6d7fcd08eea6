/*
 * Runs one shared WebSocket session to the socket API. connect or connectSSO stores credentials
 * and opens the socket, and onOpen then sends the matching login message. requestDenbun queues
 * requests in denbunList, and they are sent only after a successful login result sets isLogin.
 * Incoming binary messages are decoded by msgID into result objects and posted to listeners on the
 * main thread. On close, every queued request is marked unsent and a reconnect is scheduled, so
 * the queue is replayed after the next login unless disconnect or isPaused stopped auto-connect.
 */
package jp.co.ixriria.ispeedfx.fxapi.socket

import android.os.Handler
import android.os.Looper

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.net.ssl.SSLException

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunFeed
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunLogin
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunMarginRatio
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunOHLC
import jp.co.ixriria.ispeedfx.fxapi.socket.denbun.DenbunSSOLogin

import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft
import org.java_websocket.enums.ReadyState
import org.java_websocket.handshake.ServerHandshake

class SocketConnector {

    /**
     * onReceiveMessage reports AUTHORIZE when a login or SSO login result carries an error.
     */
    enum class ErrorReason {
        LOGIN, CONNECT, DISCONNECT, AUTHORIZE
    }

    companion object {
        val shared = SocketConnector()
    }

    private val sendBuffer = ByteBuffer.allocate(SEND_BUFFER_SIZE)
        .also { it.order(ByteOrder.BIG_ENDIAN) }

    /**
     * Holds every request from requestDenbun until stopDenbun or disconnect. Its requested flag
     * tracks whether it has gone out on the current connection.
     */
    private val denbunList = mutableListOf<DenbunRequest>()
    /**
     * Unique numbers of requests sent on the current connection. It is cleared on open and close,
     * and entries are removed in stopDenbun.
     */
    private val firstReceivedTable = mutableSetOf<Int>()

    /**
     * Created without a Looper, so it binds to the looper of the thread that first touches shared.
     * It debounces queued sends.
     */
    private val handler = Handler()
    private val uiThreadHandler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Listener>()

    var ws: WebSocketClient? = null
    var isLogin = false
    private var isActiveAutoConnect = false
    private var loginID = ""
    private var password = ""
    private var pin: String? = null
    private var ssoKey: String? = null
    private var uniqueNo = 1

    /**
     * Pausing closes the socket, and onClose then skips its reconnect. Unpausing calls
     * App.loginWebSocket. Both steps happen only while ws is non-null, and their exceptions are
     * ignored.
     */
    var isPaused: Boolean = false
    set(value) {
        field = value
        ws?.let {
            try {
                if (value) it.close() else App.loginWebSocket()
            } catch (ex: Exception) {}
        }
    }

    interface Listener {
        fun onError(connector: SocketConnector, error: ErrorReason)

        fun onReceiveDenbun(connector: SocketConnector, denbun: DenbunResult)
    }

    /**
     * Does nothing when already logged in or the socket is open. Clearing ssoKey makes onOpen send
     * a password login with the stored ID, password and pin.
     */
    fun connect(loginID: String, password: String, pin: String?) {
        if (isLogin) return
        if (ws?.readyState == ReadyState.OPEN) return

        val uri = URI(Addresses.SOCKET_APIURL)
        val newWs = Client(uri)
        this.loginID = loginID
        this.password = password
        this.pin = pin
        ssoKey = null
        isActiveAutoConnect = true

        newWs.connect()
        ws = newWs
    }

    /**
     * Clears the password credentials and sets ssoKey, which makes onOpen send an SSO login
     * instead.
     */
    fun connectSSO(ssoKey: String) {
        if (isLogin) return
        if (ws?.readyState == ReadyState.OPEN) return

        val uri = URI(Addresses.SOCKET_APIURL)
        val newWs = Client(uri)
        loginID = ""
        password = ""
        pin = null
        this.ssoKey = ssoKey
        isActiveAutoConnect = true

        newWs.connect()
        ws = newWs
    }

    /**
     * Clears isActiveAutoConnect before closing so onClose schedules no reconnect. Queued requests
     * are dropped, so callers must request them again after reconnecting.
     */
    fun disconnect() {
        ws?.let {
            isActiveAutoConnect = false
            it.close()
            ws = null
            denbunList.clear()
        }
    }

    /**
     * Returns the unique number that stopDenbun needs. Before login the request only waits in the
     * queue, and the login result flushes it.
     */
    fun requestDenbun(denbun: DenbunRequest): Int {
        denbun.requested = false
        denbun.uniqueNo = newUniqueNo()
        denbunList.add(denbun)

        // ログイン完了後のリクエストは一定時間内のリクエストをまとめて送信する
        if (isLogin) {
            // Each call restarts the 10 ms timer, so a burst of calls less than 10 ms apart leads
            // to a single processDenbunList run.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                processDenbunList()
            }, 10)
        }

        return denbun.uniqueNo
    }

    /**
     * Skips entries already sent. A failed send leaves requested false, so that entry is retried
     * on the next run.
     */
    private fun processDenbunList() {
        denbunList.forEach {
            if (it.requested) return@forEach
            sendDenbun(it)
        }
    }

    /**
     * Returns without sending when the socket is not open. When writeToData fails or an exception
     * is thrown, requested stays false.
     */
    private fun sendDenbun(denbun: DenbunRequest) {
        ws?.let {
            if (it.readyState != ReadyState.OPEN) return
        }

        try {
            val data = ByteBuffer.allocate(SEND_BUFFER_SIZE)
            data.position(0)
            if (!denbun.writeToData(data)) return
            firstReceivedTable.add(denbun.uniqueNo)
            ws?.send(data)
            denbun.requested = true
        } catch (ex: Exception) {
            return
        }
    }

    /**
     * Only the first entry with a matching number is handled. A sent entry gets its stop message
     * under the same unique number, while an unsent entry is just dropped. Returning right after
     * removeAt keeps the loop from walking the changed list. An unknown number does nothing.
     */
    fun stopDenbun(uniqueNo: Int) {
        denbunList.forEachIndexed { index, denbun ->
            if (denbun.uniqueNo != uniqueNo) return@forEachIndexed

            if (denbun.requested) {
                denbun.stopDenbun()?.also {
                    it.uniqueNo = uniqueNo
                    sendDenbun(it)
                }
            }
            denbunList.removeAt(index)
            firstReceivedTable.remove(uniqueNo)
            return
        }
    }

    private inner class Client : WebSocketClient {
        constructor(serverUri: URI?) : super(serverUri)
        constructor(serverUri: URI?, protocolDraft: Draft?) : super(serverUri, protocolDraft)
        constructor(serverUri: URI?, httpHeaders: MutableMap<String, String>?) : super(serverUri, httpHeaders)
        constructor(serverUri: URI?, protocolDraft: Draft?, httpHeaders: MutableMap<String, String>?) : super(serverUri, protocolDraft, httpHeaders)
        constructor(serverUri: URI?, protocolDraft: Draft?, httpHeaders: MutableMap<String, String>?, connectTimeout: Int) : super(serverUri, protocolDraft, httpHeaders, connectTimeout)

        /**
         * Resets login state and marks all queued requests unsent so they are resent once this
         * login succeeds. The login message goes straight to sendDenbun and never enters
         * denbunList.
         */
        override fun onOpen(handshakedata: ServerHandshake?) {
            isLogin = false
            denbunList.forEach { it.requested = false }
            firstReceivedTable.clear()

            val request = if (ssoKey != null) {
                DenbunSSOLogin.Request(ssoKey!!)
            } else {
                DenbunLogin.Request(loginID, password, pin)
            }

            request.uniqueNo = newUniqueNo()
            sendDenbun(request)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            denbunList.forEach {
                it.requested = false
            }
            isLogin = false
            firstReceivedTable.clear()

            // reconnect after a second unless disconnected on purpose or paused
            if (isActiveAutoConnect && !isPaused) {
                // Calls App.loginWebSocket on the main looper 1000 ms after the close.
                Handler(Looper.getMainLooper()).postDelayed(
                    { App.loginWebSocket() }, 1000)
            }

        }

        /**
         * Text frames are ignored. Only binary frames carry messages.
         */
        override fun onMessage(message: String?) {
        }

        /**
         * A null buffer, or one that Message.load rejects, is dropped.
         */
        override fun onMessage(bytes: ByteBuffer?) {
            val message = Message()
            if (bytes == null) return
            if (!message.load(bytes)) return

            onReceiveMessage(message)
        }

        override fun onError(ex: Exception?) {
            // Closing on SSL errors sends the session through onClose and its reconnect path.
            if (ex is SSLException) close()
        }
    }

    /**
     * Realtime and one-half IDs share a result class per kind, and unknown IDs are dropped. A
     * login result with an error notifies listeners of AUTHORIZE and leaves isLogin false.
     * Otherwise it sets isLogin and posts a flush of the queue before being delivered like any
     * other result.
     */
    private fun onReceiveMessage(message: Message) {
        val result = when (message.msgID) {
            MsgID.REALTIME_FEED_RESULT -> DenbunFeed.Result()
            MsgID.ONE_HALF_FEED_RESULT -> DenbunFeed.Result()
            MsgID.REALTIME_OHLC_RESULT -> DenbunOHLC.Result()
            MsgID.ONE_HALF_OHLC_RESULT -> DenbunOHLC.Result()
            MsgID.MARGIN_RATIO_RESULT  -> DenbunMarginRatio.Result()
            MsgID.LOGIN_RESULT, MsgID.SSOLOGIN_RESULT -> {
                val res = DenbunLogin.Result()
                if (!res.assignMessage(message)) return
                if (message.hasError) {
                    listeners.forEach { it.onError(this, ErrorReason.AUTHORIZE) }
                    return
                }
                isLogin = true
                handler.post { processDenbunList() }
                res
            }
            else -> null
        } ?: return
        if (!result.assignMessage(message)) return

        result.msgID = result.msgID
        result.uniqueNo = result.uniqueNo

        // Listeners are called on the main thread, whatever thread received the message.
        uiThreadHandler.post {
            listeners.forEach { it.onReceiveDenbun(this, result) }
        }
    }

    /**
     * Removing first prevents duplicate registration. Re-adding a listener moves it to the end of
     * the call order.
     */
    fun addListener(listener: Listener) {
        removeListener(listener)
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Post-increment, so the first number handed out is 1.
     */
    private fun newUniqueNo(): Int = uniqueNo++
}
