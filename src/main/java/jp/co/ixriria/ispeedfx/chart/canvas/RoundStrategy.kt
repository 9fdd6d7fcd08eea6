/*
 * Lists five rounding modes as constants, with no rounding behavior attached.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

enum class RoundStrategy {
    FLOOR,      // 切り捨て方向
    CEIL,       // 切り上げ方向
    ROUND_DOWN,
    ROUND_UP,
    ROUND;      // 四捨五入
}
