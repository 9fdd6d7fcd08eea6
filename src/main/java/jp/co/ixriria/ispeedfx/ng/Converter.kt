/*
 * Keeps only the Int elements of an array, dropping nulls and other types.
 */
package jp.co.ixriria.ispeedfx.ng

object Converter {
    fun toIntArray(a: Array<Any?>): Array<Int> {
        val b = a.mapNotNull { x -> x as? Int }.toTypedArray()
        return b
    }
}
