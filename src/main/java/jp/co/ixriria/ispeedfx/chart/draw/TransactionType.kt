/*
 * Three kinds of transaction line, each with a fixed integer code.
 */
package jp.co.ixriria.ispeedfx.chart.draw

enum class TransactionType(val value: Int) {
    /**
     * "建"
     */
    SUMMARY(1),
    /**
     * "個"
     */
    LIST(2),
    /**
     * 注文
     */
    ORDER(3)
}
