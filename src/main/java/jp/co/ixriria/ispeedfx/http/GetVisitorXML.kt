/*
 * Fetches the VISITORXML_ANDROID document as one string and hands it over unparsed as
 * NGAPIGetVisitorXML.Row.xml. readFrom must have run through HttpGetClient first, or xml is empty.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVisitorXML

class GetVisitorXML : HttpGet(if ("hk" == "hk") {
    // Constant condition: the App URL table is always used
    App.URLs.getValue("VISITORXML_ANDROID")
} else {
    Addresses.URLs.getValue("VisitorXML")
}) {
    private var content = ""
    @Throws(IOException::class)
    override fun readFrom(input: InputStream) {
        // The whole body is decoded as UTF-8 and kept in memory.
        content = input.reader().use {
            it.readText()
        }
    }
    fun getRow(): NGAPIGetVisitorXML.Row {
        val row = NGAPIGetVisitorXML.Row()
        row.xml = content
        return row
    }
}
