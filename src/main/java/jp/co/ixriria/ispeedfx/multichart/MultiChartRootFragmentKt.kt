/*
 * Declares a file-private tag string named after MultiChartRootFragment, with an explicit JVM
 * facade class name.
 */
@file:JvmName("MultiChartRootFragmentKt")

package jp.co.ixriria.ispeedfx.multichart

private const val TAG = "MultiChartRootFragment"
