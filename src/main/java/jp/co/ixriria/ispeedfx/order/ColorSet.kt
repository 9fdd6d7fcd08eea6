/*
 * Holds a foreground color and a background color as two immutable integers.
 */
package jp.co.ixriria.ispeedfx.order

class ColorSet (val foreground: Int, val background: Int)
