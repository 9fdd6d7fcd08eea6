/*
 * Downloads a text file and turns lines of the form "KEY"="value" into a map. readFrom buffers
 * every line, and getMap parses them later, so the map is empty until a response has been read.
 */
package jp.co.ixriria.ispeedfx.http

import java.io.IOException
import java.io.InputStream

import jp.co.ixriria.ispeedfx.App

private const val TAG = "GetURLList"

class GetURLList(url: String) : HttpGet(url) {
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
    fun getMap(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Match e.g. "MARKETNEWS02"="https://quote.example/path/KEY";
        val re = Regex(""".*"([A-Za-z0-9_]+)"[ \t]*=[ \t]*"(.+)";?""")
        content.forEach {
            re.matchEntire(it)?.apply {
                val (key, value) = destructured
                App.v(TAG, "'$key'->'$value'")
                // A duplicate key keeps the value from the later line.
                map[key] = value
            }
        }
        return map
    }
}
