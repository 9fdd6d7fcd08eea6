/*
 * Holds a file-private log tag for the ASSpeed screen, visible only within this file.
 */
package jp.co.ixriria.ispeedfx.screens

private const val TAG  = "ASSpeedScreen"
