/*
 * Represents the two sides of a quote, bid and ask, with the raw codes 1 and 2, and converts to
 * this enum from raw integers, strings and the API's BidAskCode. Display text comes from
 * labelString through the getLocalized extension, while toString and siteCatalyst return fixed
 * English text. switch returns the other side.
 */
package jp.co.ixriria.ispeedfx.foundation

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BidAskCode

/**
 * rawValue is the numeric code that the Int overloads of init match against, so BID is 1 and ASK
 * is 2.
 */
enum class BidAsk(val rawValue: Int) {
    BID(1), ASK(2)
    ;

    override fun toString(): String {
        return when (this) {
            BID -> "Bid"
            ASK -> "Ask"
        }
    }

    /**
     * Get Localized Name
     */
    val labelString: String
        get() {
            return when (this) {
                BID -> {
                    "Bid".getLocalized()
                }
                ASK -> {
                    "Ask".getLocalized()
                }
            }
        }

    /**
     * Returns lowercase "bid" or "ask" without localization, unlike labelString, which is
     * localized.
     */
    val siteCatalyst: String
        get() {
            return when (this) {
                BID -> {
                    "bid"
                }
                ASK -> {
                    "ask"
                }
            }
        }

    /**
     * Return opposite value
     */
    fun switch_(): BidAsk {
        return when (this) {
            BID -> {
                ASK
            }
            ASK -> {
                BID
            }
        }
    }

    /**
     * Delegates to switch_, so both names flip BID to ASK and ASK to BID.
     */
    fun switch(): BidAsk = switch_()

    companion object {
        // Null input short-circuits to null; otherwise this calls the non-null Int overload below.
        fun init(rawValue: Int?): BidAsk? {
            return rawValue?.let { rawValue ->
                init(rawValue)
            }
        }

        // Convert from rawValue
        fun init(rawValue: Int): BidAsk? {
            // Any code other than 1 or 2 gives null, so an input of 3 returns null rather than
            // throwing.
            return when (rawValue) {
                BID.rawValue -> {
                    BID
                }
                ASK.rawValue -> {
                    ASK
                }
                else -> { null }
            }
        }

        // Convert from String
        fun init(string: String?): BidAsk? {
            return when {
                string == null -> null
                // Matching ignores case, so "BID" and "Bid" both return BID, but whitespace is not
                // trimmed and " bid" returns null.
                string.lowercase().compareTo("bid") == 0 -> {
                    BID
                }
                string.lowercase().compareTo("ask") == 0 -> {
                    ASK
                }
                else -> { null }
            }
        }

        // Convert from BidAskCode
        fun init(bidAskCode: BidAskCode?): BidAsk? {
            return when (bidAskCode) {
                null -> null
                BidAskCode.BID -> BID
                BidAskCode.ASK -> ASK
            }
        }
    }
}
