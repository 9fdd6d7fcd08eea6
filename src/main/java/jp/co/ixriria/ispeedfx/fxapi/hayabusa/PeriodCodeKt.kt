/*
 * Maps each Period back to its Hayabusa period code, the inverse of PeriodCode.toPeriod. The
 * JvmName sets the Java facade class to PeriodCodeKt instead of the default name taken from the
 * file name.
 */
@file:JvmName("PeriodCodeKt")

package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.Period

fun Period.toHayabusaPeriodCode(): PeriodCode = when (this) {
    Period.M1 -> PeriodCode.M1
    Period.M2 -> PeriodCode.M2
    Period.M3 -> PeriodCode.M3
    Period.M4 -> PeriodCode.M4
    Period.M5 -> PeriodCode.M5
    Period.M10 -> PeriodCode.M10
    Period.M15 -> PeriodCode.M15
    Period.M30 -> PeriodCode.M30
    Period.H1 -> PeriodCode.H1
    Period.H2 -> PeriodCode.H2
    Period.H4 -> PeriodCode.H4
    Period.H8 -> PeriodCode.H8
    Period.DAY -> PeriodCode.D
    Period.WEEK -> PeriodCode.W
    Period.MONTH -> PeriodCode.M
    Period.TICK -> PeriodCode.T
}
