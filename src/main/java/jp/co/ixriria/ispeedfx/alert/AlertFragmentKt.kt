/*
 * Declares a file-private log tag constant for the alert fragment.
 */
@file:JvmName("AlertFragmentKt")

package jp.co.ixriria.ispeedfx.alert

private const val TAG = "AlertFragment"
