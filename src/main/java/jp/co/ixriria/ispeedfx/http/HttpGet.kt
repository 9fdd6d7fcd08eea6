/*
 * Base for GET requests. Subclasses override readFrom to consume the body, while HttpGetClient
 * sets statusCode and completed.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

open class HttpGet(val url: String) {
    var statusCode: Int? = null
    val isNetworkError: Boolean
        get() = statusCode == null
    val isHttpError: Boolean
        get() = (statusCode != null && statusCode!! >= 400)
    val isError: Boolean
        get() = isNetworkError || isHttpError

    var completed = false
    fun isCompleted(): Boolean {
        return completed
    }

    @Throws(IOException::class)
    open fun readFrom(input: InputStream) {
    }
}
