package jp.co.ixriria.ispeedfx.alert

/**
 * One country entry for alert settings; only switch can change.
 */
data class EconomicCountryAlertItem(val image: Int, val cur: String, val fxCur: String, val name: String, var switch: Boolean)
