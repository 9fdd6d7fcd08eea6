/*
 * Carries one update for a named transaction line: its kind, drawn from a fixed set of buy and
 * sell codes, and an untyped value.
 */
package jp.co.ixriria.ispeedfx.chart.trend

class TransactionLineUpdate(
    val transactionName: String,
    val transactionLineType: TransactionLineType,
    val value: Any
) {
    enum class TransactionLineType(val code: String) {
        SELL("sell"),
        BUY("buy"),
        NEW_SELL("new_sell"),
        NEW_BUY("new_buy"),
        SETTLEMENT_SELL("settlement_sell"),
        SETTLEMENT_BUY("settlement_buy")
    }
}
