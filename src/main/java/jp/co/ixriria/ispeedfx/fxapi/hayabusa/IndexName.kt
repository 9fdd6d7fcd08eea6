/*
 * Translates market instruments, grouped by the INDEX_, FUTURE_, BOND_ and COMMODITY_ prefixes,
 * between three forms: enum constants, their codeString text, and a five-field code tuple.
 * fromCodeString turns stored text back into a constant. fromIndexCode joins the five fields
 * through mergeIndexCode into one '@'-separated key and matches that key against a fixed table.
 * labelString gets display text by passing a key built from codeString to getLocalized. Neither
 * lookup throws on unknown input; both return null.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

/**
 * codeString is the text form that fromCodeString matches and that goes into the label key. It
 * equals the constant name for most entries but not for all of them (see INDEX_HSCOP and the BOND_
 * entries), so code that needs this text must read codeString, not name.
 */
enum class IndexName(val codeString: String) {

    INDEX_NK225("INDEX_NK225"),
    INDEX_TOPIX("INDEX_TOPIX"),
    INDEX_JASDAQ("INDEX_JASDAQ"),
    INDEX_PRIME("INDEX_PRIME"),
    INDEX_STANDARD("INDEX_STANDARD"),
    INDEX_GROWTH("INDEX_GROWTH"),
    INDEX_OLDTOPIX("INDEX_OLDTOPIX"),
    INDEX_GROWTHCORE("INDEX_GROWTHCORE"),
    INDEX_VI("INDEX_VI"),
    INDEX_REIT("INDEX_REIT"),
    INDEX_STANDARDTOP20("INDEX_STANDARDTOP20"),
    INDEX_DOW("INDEX_DOW"),
    INDEX_NASDAQ("INDEX_NASDAQ"),
    INDEX_SP500("INDEX_SP500"),
    INDEX_CAC("INDEX_CAC"),
    INDEX_DAX("INDEX_DAX"),
    INDEX_HSI("INDEX_HSI"),
    INDEX_HSCE("INDEX_HSCE"),
    INDEX_HSCC("INDEX_HSCC"),
    /**
     * The text here is INDEX_SHCOMP, not the constant name. fromCodeString("INDEX_HSCOP")
     * therefore returns null, and the label key is HayabusaIndexName_INDEX_SHCOMP.
     */
    INDEX_HSCOP("INDEX_SHCOMP"),
    FUTURE_NK225("FUTURE_NK225"),
    FUTURE_SP500("FUTURE_SP500"),
    FUTURE_SP400("FUTURE_SP400"),
    FUTURE_SP600("FUTURE_SP600"),
    FUTURE_NASDAQ("FUTURE_NASDAQ"),
    FUTURE_DOW("FUTURE_DOW"),
    FUTURE_CNX("FUTURE_CNX"),
    FUTURE_MSCI("FUTURE_MSCI"),
    /**
     * The BOND_ codes put an underscore before the number, so BOND_JP10 carries "BOND_JP_10".
     */
    BOND_JP3("BOND_JP_3"),
    BOND_JP5("BOND_JP_5"),
    BOND_JP10("BOND_JP_10"),
    BOND_US10("BOND_US_10"),
    COMMODITY_GOLD("COMMODITY_GOLD"),
    COMMODITY_SILVER("COMMODITY_SILVER"),
    COMMODITY_COPPER("COMMODITY_COPPER"),
    COMMODITY_OIL("COMMODITY_OIL"),
    COMMODITY_GAS("COMMODITY_GAS"),
    COMMODITY_CORN("COMMODITY_CORN"),
    COMMODITY_WHEAT("COMMODITY_WHEAT"),
    COMMODITY_SOYBEANS("COMMODITY_SOYBEANS");

    companion object {
        fun mergeIndexCode(informationType: String, indexCode: String, marketCode: String,
                           commodityCode: String, ticker: String) :
            String = "$informationType@$indexCode@$marketCode@$commodityCode@$ticker"

        /**
         * Accepts null, so a missing stored value can be passed straight in. Null equals no
         * codeString, falls through every branch and yields null. Matching uses equals, so it is
         * exact and case-sensitive.
         */
        fun fromCodeString(codeString: String?) : IndexName? {
            when(codeString) {
                INDEX_NK225.codeString -> { return INDEX_NK225 }
                INDEX_TOPIX.codeString -> { return INDEX_TOPIX }
                INDEX_JASDAQ.codeString -> { return INDEX_JASDAQ }
                INDEX_PRIME.codeString -> { return INDEX_PRIME }
                INDEX_STANDARD.codeString -> { return INDEX_STANDARD }
                INDEX_GROWTH.codeString -> { return INDEX_GROWTH }
                INDEX_OLDTOPIX.codeString -> { return INDEX_OLDTOPIX }
                INDEX_GROWTHCORE.codeString -> { return INDEX_GROWTHCORE }
                INDEX_VI.codeString -> { return INDEX_VI }
                INDEX_REIT.codeString -> { return INDEX_REIT }
                INDEX_STANDARDTOP20.codeString -> { return INDEX_STANDARDTOP20 }
                INDEX_DOW.codeString -> { return INDEX_DOW }
                INDEX_NASDAQ.codeString -> { return INDEX_NASDAQ }
                INDEX_SP500.codeString -> { return INDEX_SP500 }
                INDEX_CAC.codeString -> { return INDEX_CAC }
                INDEX_DAX.codeString -> { return INDEX_DAX }
                INDEX_HSI.codeString -> { return INDEX_HSI }
                INDEX_HSCE.codeString -> { return INDEX_HSCE }
                INDEX_HSCC.codeString -> { return INDEX_HSCC }
                INDEX_HSCOP.codeString -> { return INDEX_HSCOP }
                FUTURE_NK225.codeString -> { return FUTURE_NK225 }
                FUTURE_SP500.codeString -> { return FUTURE_SP500 }
                FUTURE_SP400.codeString -> { return FUTURE_SP400 }
                FUTURE_SP600.codeString -> { return FUTURE_SP600 }
                FUTURE_NASDAQ.codeString -> { return FUTURE_NASDAQ }
                FUTURE_DOW.codeString -> { return FUTURE_DOW }
                FUTURE_CNX.codeString -> { return FUTURE_CNX }
                FUTURE_MSCI.codeString -> { return FUTURE_MSCI }
                BOND_JP3.codeString -> { return BOND_JP3 }
                BOND_JP5.codeString -> { return BOND_JP5 }
                BOND_JP10.codeString -> { return BOND_JP10 }
                BOND_US10.codeString -> { return BOND_US10 }
                COMMODITY_GOLD.codeString -> { return COMMODITY_GOLD }
                COMMODITY_SILVER.codeString -> { return COMMODITY_SILVER }
                COMMODITY_COPPER.codeString -> { return COMMODITY_COPPER }
                COMMODITY_OIL.codeString -> { return COMMODITY_OIL }
                COMMODITY_GAS.codeString -> { return COMMODITY_GAS }
                COMMODITY_CORN.codeString -> { return COMMODITY_CORN }
                COMMODITY_WHEAT.codeString -> { return COMMODITY_WHEAT }
                COMMODITY_SOYBEANS.codeString -> { return COMMODITY_SOYBEANS }
            }
            // Reached for null, unknown or differently cased text, so callers must handle a null
            // result.
            return null
        }

        /**
         * All five arguments take part in the match, so a field that a table row leaves empty must
         * also be passed empty. ("1", "IND01", "", "", "") gives INDEX_NK225, but ("1", "IND01",
         * "21", "", "") merges to "1@IND01@21@@", matches no row and gives null.
         */
        fun fromIndexCode(informationType: String, indexCode: String,
                          marketCode: String, commodityCode: String, ticker: String) : IndexName? {
            // Each branch rebuilds its key string on every call, and the branches are compared top
            // to bottom with equals. Every key in the table is distinct, so branch order does not
            // change which constant is returned.
            when (mergeIndexCode(informationType, indexCode, marketCode, commodityCode, ticker)) {
                // Rows with informationType 1, 2, 3, 4 or 6 are told apart by indexCode alone and
                // leave the other three fields empty.
                mergeIndexCode("1", "IND01", "", "", "") -> {
                    return INDEX_NK225
                }
                mergeIndexCode("1", "IND03", "", "", "") -> {
                    return INDEX_TOPIX
                }
                mergeIndexCode("1", "IND15", "", "", "") -> {
                    return INDEX_JASDAQ
                }
                mergeIndexCode("1", "JP011", "", "", "") -> {
                    return INDEX_PRIME
                }
                mergeIndexCode("1", "JP012", "", "", "") -> {
                    return INDEX_STANDARD
                }
                mergeIndexCode("1", "JP013", "", "", "") -> {
                    return INDEX_GROWTH
                }
                mergeIndexCode("1", "JP015", "", "", "") -> {
                    return INDEX_OLDTOPIX
                }
                mergeIndexCode("1", "JP014", "", "", "") -> {
                    return INDEX_GROWTHCORE
                }
                mergeIndexCode("1", "IND95", "", "", "") -> {
                    return INDEX_VI
                }
                mergeIndexCode("1", "IND62", "", "", "") -> {
                    return INDEX_REIT
                }
                mergeIndexCode("1", "JP016", "", "", "") -> {
                    return INDEX_STANDARDTOP20
                }
                mergeIndexCode("2", "IND90", "", "", "") -> {
                    return INDEX_DOW
                }
                mergeIndexCode("2", "IND91", "", "", "") -> {
                    return INDEX_NASDAQ
                }
                mergeIndexCode("2", "IND92", "", "", "") -> {
                    return INDEX_SP500
                }
                mergeIndexCode("2", "IND81", "", "", "") -> {
                    return INDEX_CAC
                }
                mergeIndexCode("2", "IND82", "", "", "") -> {
                    return INDEX_DAX
                }
                mergeIndexCode("3", "C001", "", "", "") -> {
                    return INDEX_HSI
                }
                mergeIndexCode("3", "C002", "", "", "") -> {
                    return INDEX_HSCE
                }
                mergeIndexCode("3", "C003", "", "", "") -> {
                    return INDEX_HSCC
                }
                mergeIndexCode("3", "C004", "", "", "") -> {
                    return INDEX_HSCOP
                }
                mergeIndexCode("4", "IF101", "", "", "") -> {
                    return FUTURE_NK225
                }
                // Rows with informationType 5 leave indexCode empty and are told apart by
                // marketCode, commodityCode and ticker together. The same ticker under a different
                // marketCode or commodityCode does not match.
                mergeIndexCode("5", "", "21", "1", "ES") -> {
                    return FUTURE_SP500
                }
                mergeIndexCode("5", "", "21", "1", "EMD") -> {
                    return FUTURE_SP400
                }
                mergeIndexCode("5", "", "21", "1", "SMC") -> {
                    return FUTURE_SP600
                }
                mergeIndexCode("5", "", "21", "1", "NQ") -> {
                    return FUTURE_NASDAQ
                }
                mergeIndexCode("5", "", "22", "1", "YM") -> {
                    return FUTURE_DOW
                }
                mergeIndexCode("5", "", "29", "1", "IN") -> {
                    return FUTURE_CNX
                }
                mergeIndexCode("5", "", "29", "1", "TW") -> {
                    return FUTURE_MSCI
                }
                mergeIndexCode("6", "BD001", "", "", "") -> {
                    return BOND_JP3
                }
                mergeIndexCode("6", "BD002", "", "", "") -> {
                    return BOND_JP5
                }
                mergeIndexCode("6", "BD003", "", "", "") -> {
                    return BOND_JP10
                }
                mergeIndexCode("6", "BD005", "", "", "") -> {
                    return BOND_US10
                }
                // Type 5 also covers the COMMODITY_ constants, which come after the BOND_ rows
                // here. The order of rows in this table does not follow the order of declaration
                // in the enum.
                mergeIndexCode("5", "", "24", "3", "GC") -> {
                    return COMMODITY_GOLD
                }
                mergeIndexCode("5", "", "24", "3", "SI") -> {
                    return COMMODITY_SILVER
                }
                mergeIndexCode("5", "", "24", "3", "HG") -> {
                    return COMMODITY_COPPER
                }
                mergeIndexCode("5", "", "23", "2", "CL") -> {
                    return COMMODITY_OIL
                }
                mergeIndexCode("5", "", "23", "2", "NG") -> {
                    return COMMODITY_GAS
                }
                // Tickers are compared as part of the whole merged key, so ticker "C" under
                // marketCode 22 and commodityCode 4 never matches the oil row's "CL".
                mergeIndexCode("5", "", "22", "4", "C") -> {
                    return COMMODITY_CORN
                }
                mergeIndexCode("5", "", "22", "4", "W") -> {
                    return COMMODITY_WHEAT
                }
                mergeIndexCode("5", "", "22", "4", "S") -> {
                    return COMMODITY_SOYBEANS
                }
            }
            // No row matched; this includes any informationType missing from the table.
            return null
        }
    }

    /**
     * Recomputed on each access with no caching, so it returns whatever getLocalized gives at that
     * moment.
     */
    val labelString: String
        get() {
            // The key is this fixed prefix plus codeString, for example
            // HayabusaIndexName_INDEX_NK225 or HayabusaIndexName_BOND_JP_10. Changing a codeString
            // changes the key that is looked up.
            return getLocalized("HayabusaIndexName_$codeString")
        }
}
