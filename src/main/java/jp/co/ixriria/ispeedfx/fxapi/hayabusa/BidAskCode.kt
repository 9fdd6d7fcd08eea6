/*
 * Enumerates the bid/ask codes, "1" for bid and "2" for ask, with a lookup from the code string.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class BidAskCode(val codeString:String) {
    BID("1"),
    ASK("2")
    ;
    companion object {
        /**
         * An unmatched string gives null.
         */
        fun fromCodeString(codeString: String): BidAskCode? {
            return when(codeString) {
                BID.codeString -> BID
                ASK.codeString -> ASK
                else -> null
            }
        }
    }
}
