@file:JvmName("CodeStringKt")

package jp.co.ixriria.ispeedfx.fxapi.hayabusa

/**
 * Stands for "no code". No fromCodeString accepts it, so a null written as this reads back as null.
 */
val illegalCodeString: String = ""
