/*
 * Holds one file-private string constant named TAG.
 */
package jp.co.ixriria.ispeedfx.alert

private const val TAG = "EconomicAlertFragment"
