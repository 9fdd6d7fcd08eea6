/*
 * Fetches a comma-separated key=value text, and readFrom keeps the body as UTF-8 text. getRow
 * parses only what readFrom last stored into a promotion row.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckDemoPromotionFlag

private const val TAG = "CheckDemoPromotionFlag"

class GetCheckDemoPromotionFlag : HttpGet(App.URLs.getValue("PROMOTION_INFO_ANDROID")) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow(): NGAPICheckDemoPromotionFlag.Row = NGAPICheckDemoPromotionFlag.Row().apply {
    // Whitespace is stripped first, so "login=3, interval=7" gives loginCount 3 and interval 7;
    // other keys are ignored.
    val content = content.replace("\\s".toRegex(), "")
    // One try wraps the whole loop, so the first entry lacking "=" or an integer stops parsing and
    // keeps earlier values.
    try {
      for (data in content.split(",")) {
        val element = data.split("=")[0]
        val value = data.split("=")[1]
        when (element) {
          "login" -> loginCount = value.toInt()
          "interval" -> interval = value.toInt()
        }
      }

    } catch (e: Exception) {
      // エクセプションが発生したとき
    }

    App.logD(TAG, "loginCount -> $loginCount, interval -> $interval")
  }
}
