/*
 * Three distinct integer constants, 1 to 3, naming close styles.
 */
package jp.co.ixriria.ispeedfx.ng

object CloseStyle {
    val BACK = 1
    val CLOSE_IN_RIGHT = 2
    val CLOSE_IN_LEFT = 3
}
