/*
 * Bundle key shared by CustomAdapter and the tutorial fragment for the page ordinal.
 */
@file:JvmName("CircleMeterTutorialFragmentKt")

package jp.co.ixriria.ispeedfx

const val WalkThroughTypeKey = "WalkThroughType"
