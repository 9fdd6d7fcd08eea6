/*
 * A section and row pair; match checks both against given values.
 */
package jp.co.ixriria.ispeedfx.foundation

data class IndexPath(val section: Int, val row: Int) {
    fun match(c: Int, r: Int): Boolean {
        return this.section == c && this.row == r
    }
}
