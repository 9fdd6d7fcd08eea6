package jp.co.ixriria.ispeedfx.fxapi

/**
 * Receives the results of the APIs invoked with the ID that APIInvoker.addListener returned.
 * APIInvoker.notify calls exactly one of these per result.
 */
interface APIInvokerListener {
    fun onReceiveResult(api: API, result: APIResult)

    fun onError(api: API, error: String)

    /**
     * Called first for an error result. Returning true means it was handled here; false makes
     * APIInvoker pass the error text to onError(api, error).
     */
    fun onError(api: API, errorResult: APIResult): Boolean {
        return false
    }

    /**
     * Network failures are retried by APIInvoker and reported through the offline events, so by
     * default the listener does nothing.
     */
    fun onNetworkError(api: API) {
    }
}
