/*
 * Each body line is parsed by NGDate.dateFromString into systemTime, so the last line read sets
 * the value.
 */
package jp.co.ixriria.ispeedfx.api

import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.fxapi.API

class APIGetSystemData(baseUrl: String) : HttpAPI(baseUrl + "APIGetSystemData") {
    var systemTime: Long? = null

    constructor() : this(API.apiURLs["HTTPAPI"]!!)

    override fun parseLine(line: String) {
        systemTime = NGDate.dateFromString(line)
    }
}
