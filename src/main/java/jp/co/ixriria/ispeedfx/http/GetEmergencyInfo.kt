/*
 * Picks the notice address when the object is built, downloads that text, and has getRow split it
 * into a flag, a title and a message. Lines before the first "[control]" line are dropped. The
 * next two lines become the flag and the title, and all later lines form the message.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.InputStream
import java.io.InputStreamReader
import kotlin.text.Charsets.UTF_8

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.BuildConfig
import jp.co.ixriria.ispeedfx.def.Addresses
import jp.co.ixriria.ispeedfx.foundation.extension.convertToIntOrNull
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetEmergencyInfo

/**
 * Outside flavor "hk" the address comes from Addresses.URLs. In "hk" the build type picks the host
 * and the preferred language picks the file, with any language other than "zh-CN" or "zh-TW"
 * getting the EN file.
 */
class GetEmergencyInfo : HttpGet(
    if (BuildConfig.FLAVOR != "hk") {
      Addresses.URLs.getValue("EmergencyInfo")
    } else if (BuildConfig.BUILD_TYPE == "prod") {
      when(App.preferences.language) {
        "zh-CN" -> "https://primary.notice.example/contents/smartphoneFX/system_info/emergency_info_SC.txt"
        "zh-TW" -> "https://primary.notice.example/contents/smartphoneFX/system_info/emergency_info_TC.txt"
        else -> "https://primary.notice.example/contents/smartphoneFX/system_info/emergency_info_EN.txt"
      }
    } else if (BuildConfig.BUILD_TYPE == "dev10") {
      when(App.preferences.language) {
        "zh-CN" -> "https://develop.notice.example/contents/smartphoneFX/system_info/emergency_info_SC.txt"
        "zh-TW" -> "https://develop.notice.example/contents/smartphoneFX/system_info/emergency_info_TC.txt"
        else -> "https://develop.notice.example/contents/smartphoneFX/system_info/emergency_info_EN.txt"
      }
    } else {
      when(App.preferences.language) {
        "zh-CN" -> "https://staging.notice.example/contents/smartphoneFX/system_info/emergency_info_SC.txt"
        "zh-TW" -> "https://staging.notice.example/contents/smartphoneFX/system_info/emergency_info_TC.txt"
        else -> "https://staging.notice.example/contents/smartphoneFX/system_info/emergency_info_EN.txt"
      }
    }) {
  private var content: String = ""

  override fun readFrom(input: InputStream) {
    InputStreamReader(input, UTF_8).use {
      content = it.readText()
    }
  }

  // 受信した障害情報をrowに代入する
  fun getRow() = NGAPIGetEmergencyInfo.Row().apply {
    try {
      var isLineParsed = false  // 解析済みかどうかのフラグ
      var maxLineNum: Int = 0   // 行数の最大値
      var reverseStartNum: Int = 0
      var reverseEndNum: Int = 0
      var eachLine: String = ""
      // A body ending in "\n" leaves an empty last element, so the message then ends with a
      // newline.
      val linesData = content.split("\n")

      maxLineNum = linesData.size - 1

      for (lineNum in 0..maxLineNum) {
        // This block runs before the marker check, so the "[control]" line itself is never added
        // to the message.
        if (isLineParsed) {
          // フラグ行とタイトル行は本文に含めない
          if (lineNum == reverseStartNum || lineNum == reverseEndNum) {
            continue
          }
          // 本文として行を追加
          eachLine += linesData[lineNum]

          // 最終行ではないときに改行を追加
          if (lineNum != maxLineNum) {
            eachLine += "\n"
          }

        }
        // Only the first "[control]" counts, and later ones are kept as plain message lines. For
        // example, "[control]\n1\nTitle\nA\nB" gives flag 1, title "Title" and message "A\nB".
        if (linesData[lineNum] == "[control]" && isLineParsed == false) {
          reverseStartNum = lineNum + 1
          reverseEndNum = lineNum + 2

          // A flag line that is not an integer gives 0. A marker among the last two lines makes
          // this index read throw.
          emergencyFlag = linesData[reverseStartNum].convertToIntOrNull() ?: 0
          emergencyTitle = linesData[reverseEndNum]

          isLineParsed = true
        }
      }

      emergencyMessage = eachLine
    } catch (e: Exception) {
      // Any exception clears all three fields, so no partial result is kept.
      emergencyFlag = 0
      emergencyTitle = ""
      emergencyMessage = ""
    }

    // When there is no title and no message the flag is forced to 0, which also covers a body with
    // no marker.
    if (emergencyTitle == "" && emergencyMessage == "") {
      emergencyFlag = 0
    }
  }
}
