/*
 * Reads a list of version lines and records whether the literal string "2.23.3" appears and which
 * line is the latest version. Both results go to NGAPIGetVersionInfo.checkVersionType.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.fxapi.NGAPIGetVersionInfo

class GetVersionInfo : HttpGet(App.URLs.getValue("VERSIONINFO_ANDROID")) {
    private val content = mutableListOf<String>()
    @Throws(IOException::class)
    override fun readFrom(input: InputStream) {
        input.bufferedReader().use { reader ->
            while (true) {
                val line = reader.readLine() ?: break
                content.add(line)
            }
        }
    }
    fun getRow(): NGAPIGetVersionInfo.Row {
        val row = NGAPIGetVersionInfo.Row()
        // Lines must match exactly, so surrounding spaces prevent a match. For example, lines
        // "2.23.3", "2.24.0", "" give isValidVersion true and latestVersion "2.24.0", the last
        // non-empty line.
        content.forEach {
            if (it == "2.23.3") {
                row.isValidVersion = true
            }
            if (it.isNotEmpty()) {
                row.latestVersion = it
            }
        }
        // versionType is computed after the loop, so checkVersionType sees the final flags.
        row.versionType = NGAPIGetVersionInfo().checkVersionType("2.23.3", row)
        return row
    }
}
