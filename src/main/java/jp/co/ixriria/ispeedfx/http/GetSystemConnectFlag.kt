/*
 * Downloads a maintenance text, with the address chosen by flavor, and has getRow report
 * maintenance whenever the body is not empty.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetSystemConnectFlag

class GetSystemConnectFlag : HttpGet(
    if (BuildConfig.FLAVOR == "hk") {
      App.URLs.getValue("SYSTEMCONNECTFLAG")
    } else {
      Addresses.URLs.getValue("SystemConnectFlag")
    }
) {
  private var content: String = ""

  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow() = NGAPIGetSystemConnectFlag.Row().apply {
    // Whitespace is not stripped here, so a body holding only a newline still sets maintenanceFlag
    // to true.
    maintenanceFlag = content.isNotEmpty()
    maintenanceBody = content
  }
}
