/*
 * Downloads member XML and keeps it as text. Unlike the other readers, getRow stores the body
 * unchanged, without removing whitespace.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetMemberXML

class GetMemberXML : HttpGet(
    if (BuildConfig.FLAVOR == "hk") {
      App.URLs.getValue("MEMBERXML_ANDROID")
    } else {
      Addresses.URLs.getValue("MemberXML")
    }
) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    // XMLを文字列として取り出す
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow() = NGAPIGetMemberXML.Row().apply {
    this.xml = content
  }
}
