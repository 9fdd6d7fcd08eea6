/*
 * Downloads a flag text and has getRow turn the stored body, with all whitespace removed, into a
 * RATFlag through convertRATFlag.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckRAT

class GetCheckRAT : HttpGet(App.URLs.getValue("CHECKRAT")) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow() = NGAPICheckRAT.Row().apply {
    ratFlag = NGAPICheckRAT.RATFlag.convertRATFlag(content.replace("\\s".toRegex(), ""))
  }
}
