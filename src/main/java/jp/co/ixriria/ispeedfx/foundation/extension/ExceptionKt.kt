/*
 * Renders an exception's full stack trace into a String by printing it to a PrintWriter over a
 * StringWriter and flushing before reading the text.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import java.io.PrintWriter
import java.io.StringWriter

fun Exception.toStackTraceString(): String {
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    printStackTrace(printWriter)
    printWriter.flush()
    stringWriter.close()
    printWriter.close()
    return stringWriter.toString()
}
