/*
 * Fetches a text resource from the SYSTEMINFO URL entry and wraps it in an NGAPIGetSystemInfo.Row.
 * HttpGetClient fills content through readFrom, so getRow only reflects the body after the request
 * completes.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemInfo

class GetSystemInfo : HttpGet(if ("hk" == "hk") {
    // Constant condition: the App URL table is always used
    App.URLs.getValue("SYSTEMINFO")
} else {
    Addresses.URLs.getValue("SystemInfo")
}) {
    private var content = ""
    @Throws(IOException::class)
    override fun readFrom(input: InputStream) {
        content = input.reader().use {
            it.readText()
        }
    }
    fun getRow(): NGAPIGetSystemInfo.Row {
        val row = NGAPIGetSystemInfo.Row()
        // An empty body gives informationFlag false. So does a request whose body was never read,
        // because content starts empty.
        row.informationFlag = content.isNotEmpty()
        row.informationBody = content
        return row
    }
}
