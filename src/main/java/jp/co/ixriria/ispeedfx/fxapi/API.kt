/*
 * Base for every request object here: a subclass fills `parameter` in its constructor and turns
 * response lines into rows in `getRows`. Calling the object with a listener ID or a handler passes
 * it to `APIInvoker.shared`, which returns an Int. `stop` asks the same invoker to stop the
 * request recorded in `invokeID`.
 */
package jp.co.ixriria.ispeedfx.fxapi

import jp.co.ixriria.ispeedfx.ng.BaseRow

abstract class API
{
    var parameter: MutableMap<String, String> = mutableMapOf()
    var interval: Double = 1.0

    var handler: ((API, APIResult?, String?) -> Unit)? = null

    var isCancelled = false
    var hasError = false

    var invokeID: Int = 0
    var listenerID: Int = 0

    var isPollingAPI = false

    var extraObject: Any? = null

    var ignorePause: Boolean = false

    var requestBeginTime: Long = 0
    var requestEndTime: Long = 0

    var needsHeaderCheck: Boolean = true

    open fun initialRetryCount(): Int = 5

    abstract fun name(): String

    open fun ignoreNetworkError(): Boolean = false

    open fun isBootProcessAPI(): Boolean = false
    // This is not open, so subclasses cannot override it and it always returns false.
    fun isAuthenticationAPI(): Boolean {
        return false
    }

    open fun timeout(): Double = 10.0
    open fun HTTPMethod(): String = "POST"

    var apiVersion = "20220730"

    var apiURL: String? = null

    operator fun invoke(listenerID: Int): Int
    {
        return APIInvoker.shared.invoke(listenerID, this)
    }

    // The handler is stored on the object before dispatch, so it is already set when the invoker
    // receives `this` with listener ID -1.
    operator fun invoke(handler: (API, APIResult?, String?) -> Unit)
    {
        this.handler = handler

        invoke(-1)
    }

    fun stop()
    {
        APIInvoker.shared.stopAPI(invokeID)
    }

    // Implementations append parsed rows to `rows` and report success through the Boolean.
    abstract fun getRows(lines: List<List<String>>, rows: MutableList<BaseRow>): Boolean

    companion object {
        val TAG = "API"

        val isOffline = false
        val useDump = false

        var apiURLs: Map<String, String> = emptyMap()
        var lang: String? = null

    }
}
