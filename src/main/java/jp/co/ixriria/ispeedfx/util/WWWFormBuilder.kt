/*
 * Builds an application/x-www-form-urlencoded body of key=value pairs joined by "&". Values are
 * UTF-8 URL-encoded, but keys are appended as given.
 */
package jp.co.ixriria.ispeedfx.util

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class WWWFormBuilder {
    private val sb = StringBuilder()

    @Throws(UnsupportedEncodingException::class)
    fun append(key: String, value: String) {
        // The first pair gets no separator, so append("a","x y") then append("b","1") gives
        // a=x+y&b=1.
        if (sb.isNotEmpty()) {
            sb.append("&")
        }
        sb.append(key).append("=")
        sb.append(
            URLEncoder.encode(
                value,
                "UTF-8"
            )
        )
    }

    fun build(): String {
        return sb.toString()
    }

    override fun toString(): String {
        return sb.toString()
    }
}
