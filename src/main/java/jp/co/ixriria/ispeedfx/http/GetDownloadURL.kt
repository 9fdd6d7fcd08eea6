/*
 * Downloads a download address as text, and getRow places it in the row with all whitespace
 * removed, including any trailing newline.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetDownloadURL

class GetDownloadURL : HttpGet(App.URLs.getValue("DOWNLOAD_ANDROID")) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow() = NGAPIGetDownloadURL.Row().apply {
    url = content.replace("\\s".toRegex(), "")
  }
}
