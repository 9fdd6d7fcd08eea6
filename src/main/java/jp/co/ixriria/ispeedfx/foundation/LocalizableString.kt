/*
 * Loads a strings table from a stream of lines written as "key" = "value"; and answers lookups by
 * key. The companion holds one shared instance. Before setup runs, getValue just echoes the key,
 * and each setup call replaces the whole table.
 */
package jp.co.ixriria.ispeedfx.foundation

import java.io.InputStream
import java.io.InputStreamReader

/**
 * LocalizableString is singleton
 * ローカライズド文字列を管理する
 */
class LocalizableString {

    companion object {
        val instance: LocalizableString = LocalizableString()

        /**
         * セットアップ
         */
        fun setup(stream: InputStream) {
            instance.setup(stream)
        }

        /**
         * 文字列を取得する
         */
        fun getValue(key: String): String {
            return instance.table[key] ?: key
        }
    }

    private val table: MutableMap<String, String> = LinkedHashMap()

    /**
     * セットアップ
     */
    private fun setup(stream: InputStream) {
        // read line by line
        val reader = InputStreamReader(stream)
        val list: List<String> = reader.readLines()
        // close reader
        reader.close()

        // "key" = "value"; の形式の行を読み取る
        val pattern = "\\s*\"([a-zA-Z0-9_\\.@]+)\"\\s*\\=\\s*\"(.*)\"\\s*;"
        val regex = Regex(pattern = pattern)

        table.clear()

        for (text in list) {
            // find matches anywhere in a line, so lines that do not match are skipped and text
            // after the semicolon is ignored. Only the two-character sequence backslash-n in a
            // value becomes a newline, and a later duplicate key overwrites an earlier one.
            val matchResult = regex.find(input = text) ?: continue
            if (matchResult.groupValues.count() < 3) continue
            val key = matchResult.groupValues[1]
            val value = matchResult.groupValues[2].replace("\\n","\n")
            table[key] = value
        }
    }
}
