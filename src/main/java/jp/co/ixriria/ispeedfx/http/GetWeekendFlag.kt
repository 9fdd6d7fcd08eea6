/*
 * Fetches the WEEKENDFLAGURL text and reduces it to the boolean weekendFlag of an
 * NGAPICheckWeekendFlag.Row.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckWeekendFlag

class GetWeekendFlag : HttpGet(App.URLs.getValue("WEEKENDFLAGURL")) {
    private var content = ""
    @Throws(IOException::class)
    override fun readFrom(input: InputStream) {
        content = input.reader().use {
            it.readText()
        }
    }
    fun getRow(): NGAPICheckWeekendFlag.Row {
        val row = NGAPICheckWeekendFlag.Row()
        // All whitespace is stripped first, so " 1\n" counts as true. Anything else, including an
        // empty or unread body, gives false.
        row.weekendFlag = content.replace("\\s".toRegex(), "") == "1"
        return row
    }
}
