/*
 * Downloads a flag text, then getRow converts the whitespace-stripped body into a flag and
 * attaches a URL, both depending on the build flavor.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckSiteCatalyst

class GetCheckSiteCatalyst : HttpGet(App.URLs.getValue("CHECKSITECATALYST")) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow() = NGAPICheckSiteCatalyst.Row().apply {
    // Flavor "rs" parses the body with SiteCatalystFlagRS; every other flavor uses
    // SiteCatalystFlag.
    siteCatalystFlag =
        if (BuildConfig.FLAVOR == "rs") {
          NGAPICheckSiteCatalyst.SiteCatalystFlagRS.convertSiteCatalystFlagRS(content.replace("\\s".toRegex(), ""))
        } else {
          NGAPICheckSiteCatalyst.SiteCatalystFlag.convertSiteCatalystFlag(content.replace("\\s".toRegex(), ""))
        }
    // The URL comes from App.URLs only in flavor "hk" and from Addresses.URLs otherwise.
    siteCatalystURL = if (BuildConfig.FLAVOR == "hk") {
      URL(App.URLs["SITECATALYST_ANDROID"])
    } else {
      URL(Addresses.URLs["SiteCatalystAndroid"])
    }
  }
}
