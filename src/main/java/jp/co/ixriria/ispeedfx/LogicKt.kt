/*
 * Sets the JVM class name "LogicKt" and holds a private log tag constant.
 */
@file:JvmName("LogicKt")

package jp.co.ixriria.ispeedfx

private const val TAG = "Logic"
