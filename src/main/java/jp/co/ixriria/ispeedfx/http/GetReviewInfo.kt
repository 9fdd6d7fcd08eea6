/*
 * Downloads key=value pairs for the review prompt, and getRow fills login and order counts and the
 * latest version, noting whether that version matches the running build.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.fxapi.NGAPICheckReviewFlag

private const val TAG = "GetReviewInfo"

class GetReviewInfo : HttpGet(App.URLs.getValue("REVIEWINFOURL_ANDROID")) {
  private var content: String = ""
  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  fun getRow(): NGAPICheckReviewFlag.Row = NGAPICheckReviewFlag.Row().apply {
    val content = content.replace("\\s".toRegex(), "")
    // An empty body returns at once, so the row keeps its defaults.
    if (content.isEmpty()) return@apply
    for (data in content.split(",")) {
      // The try is inside the loop, so a bad entry is logged and skipped while later entries are
      // still read.
      try {
        val element = data.split("=")[0]
        val value = data.split("=")[1]
        when (element) {
          "login" -> loginCount = value.toInt()
          "order" -> orderCount = value.toInt()
          "version" -> {
            latestVersion = value
            // This is an exact string comparison with VERSION_NAME.
            isLatestVersion = value == BuildConfig.VERSION_NAME
          }
        }
      } catch (e: Exception) {
        App.logD(TAG, "例外が発生しました。 -> $e")
      }
    }
    App.logD(TAG, "$orderCount $loginCount $latestVersion $isLatestVersion")
  }
}
