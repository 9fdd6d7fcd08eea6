/*
 * Data holder with fixed image, fxCur and name values plus a mutable switch flag.
 */
package jp.co.ixriria.ispeedfx.market

data class EconomicCountryItem (
        val image:Int,
        val fxCur: String,
        val name: String,
        var switch:Boolean)
