/*
 * Three transaction kinds, each carrying a fixed integer code from 1 to 3.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

enum class TransactionType(val value: Int) {
    SUMMARY(1),
    LIST(2),
    ORDER(3)
}
