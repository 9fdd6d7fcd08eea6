/*
 * Parses tab-separated text into a header row and body rows: "a\tb\n1\t2\n" gives head [a, b] and
 * body [[1, 2]]. Trailing empty lines are dropped, so empty text yields an empty Result.
 */
package jp.co.ixriria.ispeedfx.util

object FXAPI {
    class Result(
        var head: List<String> = listOf(),
        var body: List<List<String>> = listOf()
    )

    fun parse(text: String): Result {
        val r = text.split("\r?\n".toRegex())
        val lines = r.dropLastWhile {
            it.isEmpty()
        }.toTypedArray()
        if (lines.isEmpty()) {
            return Result()
        }
        val head = lines[0].split("\t")
        val body: MutableList<List<String>> = mutableListOf()
        for (i in 1 until lines.size) {
            body.add(lines[i].split("\t"))
        }
        return Result(head = head, body = body)
    }
}
