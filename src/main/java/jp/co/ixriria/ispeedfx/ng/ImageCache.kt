/*
 * Maps currency codes to flag drawable resource IDs and resolves a currency pair code to the flags
 * of both of its currencies. A pair resolves through symbol() to its two currency names, and each
 * name is looked up in FLAGS. Callers share one instance through shared.
 */
package jp.co.ixriria.ispeedfx.ng

import android.graphics.drawable.BitmapDrawable

import jp.co.welvevik.ispeed_fx.R

class ImageCache {
    private val cache: MutableMap<Int, BitmapDrawable> = mutableMapOf()

    fun getFlagResourceID(currency: String): Int? {
        return FLAGS[currency]
    }

    /**
     * Returns null when symbol() knows no pair for the code, or when either currency has no FLAGS
     * entry. For example, a pair whose names are "EUR" and "JPY" yields Pair(flag_eur, flag_jpy).
     */
    fun getFlagResourceIDPair(currencyPairCode: Int): Pair<Int, Int>? {

        val symbol = symbol(currencyPairCode) ?: return null

        val flag1 = getFlagResourceID(symbol.name1)
        val flag2 = getFlagResourceID(symbol.name2)

        if (flag1 == null || flag2 == null) {
            return null
        }

        return Pair(flag1, flag2)
    }

    /**
     * Keys are upper-case three-letter codes, and the lookup is case-sensitive. Any code that is
     * not listed makes getFlagResourceID return null.
     */
    val FLAGS = mapOf(
        "USD" to R.drawable.flag_usd,
        "AUD" to R.drawable.flag_aud,
        "NZD" to R.drawable.flag_nzd,
        "CAD" to R.drawable.flag_cad,
        "CHF" to R.drawable.flag_chf,
        "NOK" to R.drawable.flag_nok,
        "SGD" to R.drawable.flag_sgd,
        "GBP" to R.drawable.flag_gbp,
        "CNH" to R.drawable.flag_cnh,
        "MXN" to R.drawable.flag_mxn,
        "EUR" to R.drawable.flag_eur,
        "SEK" to R.drawable.flag_sek,
        "ZAR" to R.drawable.flag_zar,
        "TRY" to R.drawable.flag_try,
        "HKD" to R.drawable.flag_hkd,
        "JPY" to R.drawable.flag_jpy,
        "BRL" to R.drawable.flag_brl,
        "DEM" to R.drawable.flag_dem,
        "FRF" to R.drawable.flag_frf,
        "INR" to R.drawable.flag_inr,
        "KRW" to R.drawable.flag_krw,
        "PLN" to R.drawable.flag_pln,
        "RUB" to R.drawable.flag_rub,
        "SEK" to R.drawable.flag_sek,
        "SHF" to R.drawable.flag_shf,
        "HUF" to R.drawable.flag_huf,
        "CZK" to R.drawable.flag_czk,
        "NON" to R.drawable.flag_non,
    )

    companion object {
        val shared = ImageCache()
    }
}
