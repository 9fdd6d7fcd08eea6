/*
 * Holds a file-private TAG string constant naming AppLifecycleHandler.
 */
package jp.co.ixriria.ispeedfx

private const val TAG = "AppLifecycleHandler"
