/*
 * Tick checks for both Period and PeriodCode, each comparing against its single tick value, with
 * isNotTick as the negation.
 */
@file:JvmName("PeriodKt")

package jp.co.ixriria.ispeedfx.foundation

import jp.co.ixriria.ispeedfx.fxapi.hayabusa.PeriodCode

/**
 * Tick か判定する
 */
fun Period.isTick() : Boolean {
    return (this == Period.TICK)
}

/**
 * Tick ではないか判定する
 */
fun Period.isNotTick() : Boolean {
    return !this.isTick()
}

/**
 * Tick か判定する
 */
fun PeriodCode.isTick() : Boolean {
    return (this == PeriodCode.T)
}

/**
 * Tick ではないか判定する
 */
fun PeriodCode.isNotTick() : Boolean {
    return !this.isTick()
}
