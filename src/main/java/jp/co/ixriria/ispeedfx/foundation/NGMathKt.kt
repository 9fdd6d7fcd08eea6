@file:JvmName("NGMathKt")

package jp.co.ixriria.ispeedfx.foundation

// ほぼ 0 とみなす値
val EPSILON = 1e-9
