/*
 * Holds a file-private TAG constant set to the string BL.
 */
package jp.co.ixriria.ispeedfx

private const val TAG = "BL"
