/*
 * Holds one HTTP API call: its URL, the outcome fields that HttpAPIClient fills, and a per-line
 * parse hook for subclasses. The error checks are meaningful only once completed is true.
 */
package jp.co.ixriria.ispeedfx.api

open class HttpAPI(
    public val url: String
) {
    companion object {
        const val SUCCESS = 0
    }

    var statusCode: Int? = null
    var resultCode: Int? = null
    var errorMessage: String? = null
    var completed = false

    fun isNetworkError(): Boolean {
        return statusCode == null
    }

    fun isHttpError(): Boolean {
        // client side error(4xx), server side error(5xx)
        return if (statusCode == null) false else statusCode!! >= 400
    }

    /**
     * A null resultCode, meaning no response line was read, also counts as an API error.
     */
    fun isAPIError(): Boolean {
        // successful result code is 0
        return resultCode != SUCCESS
    }

    fun isError(): Boolean {
        return isNetworkError() || isHttpError() || isAPIError()
    }

    fun isCompleted(): Boolean {
        return completed
    }

    open fun parseLine(line: String) {
        // implement by subclass
    }
}
