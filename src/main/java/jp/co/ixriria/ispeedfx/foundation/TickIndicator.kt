/*
 * Three values for a tick's direction: up, down or neutral.
 */
package jp.co.ixriria.ispeedfx.foundation

enum class TickIndicator {
    UP, DOWN, NEUTRAL;
}
