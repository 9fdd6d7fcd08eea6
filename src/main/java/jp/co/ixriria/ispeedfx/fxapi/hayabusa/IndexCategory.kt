/*
 * Sorts market identifiers into four broad categories and gives each category a localized display
 * label. fromCode maps an IndexName to its category by listing names per branch, while labelString
 * turns a category's codeString into a resource key and resolves it with getLocalized.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.IndexName.*

enum class IndexCategory( val codeString: String ){
    INDEX("index"),
    FUTURE("future"),
    BOND("bond"),
    COMMODITY("commodity");

    companion object {
        /**
         * Null input and any IndexName not listed here reach the else branch and return null, so
         * callers must handle a missing category; for example INDEX_DOW gives INDEX, while
         * FUTURE_DOW gives FUTURE.
         */
        fun fromCode(indexNameCode: IndexName?): IndexCategory? {
            return when(indexNameCode){
                INDEX_NK225,
                INDEX_TOPIX,
                INDEX_JASDAQ,

                INDEX_PRIME,
                INDEX_STANDARD,
                INDEX_GROWTH,
                INDEX_OLDTOPIX,
                INDEX_GROWTHCORE,
                INDEX_VI,
                INDEX_REIT,
                INDEX_STANDARDTOP20,

                INDEX_DOW,
                INDEX_NASDAQ,
                INDEX_SP500,
                INDEX_CAC,
                INDEX_DAX,

                INDEX_HSI,
                INDEX_HSCE,
                INDEX_HSCC,
                INDEX_HSCOP -> INDEX

                FUTURE_SP500,
                FUTURE_SP400,
                FUTURE_SP600,
                FUTURE_NASDAQ,
                FUTURE_DOW,
                FUTURE_CNX,
                FUTURE_MSCI -> FUTURE

                BOND_JP3,
                BOND_JP5,
                BOND_JP10,
                BOND_US10 -> BOND

                COMMODITY_GOLD,
                COMMODITY_SILVER,
                COMMODITY_COPPER,
                COMMODITY_OIL,
                COMMODITY_GAS,

                COMMODITY_CORN,
                COMMODITY_WHEAT,
                COMMODITY_SOYBEANS -> COMMODITY

                else -> null
            }
        }
    }

    val labelString: String
        get() {
            // For BOND the key is "HayabusaIndexCategory_bond"; it is rebuilt and looked up on
            // every read, not cached.
            return "HayabusaIndexCategory_${codeString}".getLocalized()
        }
}
