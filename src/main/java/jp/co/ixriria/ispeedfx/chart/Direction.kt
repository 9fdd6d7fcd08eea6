/*
 * Chooses which axis CrossLineView draws its cross line and label band for.
 */
package jp.co.ixriria.ispeedfx.chart

enum class Direction {
    X, Y
}
