/*
 * Holds a file-private log tag string named after the sub-account request.
 */
@file:JvmName("APIGetSubAccountInfoKt")

package jp.co.ixriria.ispeedfx.fxapi

private const val TAG = "APIGetSubAccountInfo"
