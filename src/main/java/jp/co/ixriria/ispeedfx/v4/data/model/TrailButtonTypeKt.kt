/*
 * Top-level constants bounding trail values between 0.1 and 499.9.
 */
@file:JvmName("TrailButtonTypeKt")

package jp.co.ixriria.ispeedfx.v4.data.model

const val TRAIL_MAX = 499.9
const val TRAIL_MIN = 0.1
