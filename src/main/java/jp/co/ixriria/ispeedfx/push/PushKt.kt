/*
 * Holds a file-private log tag for the push package, visible only within this file.
 */
package jp.co.ixriria.ispeedfx.push

private const val TAG = "Push"
