/*
 * Formats a trail value to one decimal, or to illegalCodeString when null.
 */
package jp.co.ixriria.ispeedfx.order

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.illegalCodeString

object Trail {
    fun format(value: Double?): String
        = value?.let { "%.1f".format(it) } ?: illegalCodeString
}
