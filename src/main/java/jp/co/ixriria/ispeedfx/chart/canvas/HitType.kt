/*
 * Plain integer hit-result constants from 0 to 6, with NONE as 0.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

object HitType {
    val NONE = 0
    val START = 1
    val END = 2
    val CENTER = 3
    val OTHER = 4
    val OTHER_F = 5
    val SELECT = 6
}
