/*
 * Treats a Long as a packed local date-time whose decimal digits read YYYYMMDDHHMMSSIII. Fields
 * come out by integer division and modulo and are turned into fixed-width strings. Every string
 * formatter first checks the illegalTime sentinel and returns illegalValueString when it matches.
 * The Calendar-based helpers unpack the fields into a Calendar, adjust it, and repack it into a
 * Long with NGDate.make. firstOfMonth, firstOfYear and firstOfLlastMonth skip the Calendar and
 * pass year, month and day straight to NGDate.make.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import java.util.Calendar
import java.util.Date

/**
 * Sentinel compared by each formatter below; a match short-circuits to illegalValueString instead
 * of printing fields.
 */
val illegalTime: Long = 1

// 値は YYYYMMDDHHMMSSIII 形式の数値
fun Long.year(): Int = (this / 10000000000000L).toInt()
/**
 * Each divisor drops the lower fields and % 100 keeps two digits: month divides by 10^11 to remove
 * DDHHMMSSIII, leaving YYYYMM, then keeps MM. None of the fields is range-checked.
 */
fun Long.month(): Int = (this / 100000000000L % 100).toInt()
fun Long.day(): Int = (this / 1000000000L % 100).toInt()
fun Long.hour(): Int = (this / 10000000L % 100).toInt()
fun Long.minute(): Int = (this / 100000L % 100).toInt()
fun Long.second(): Int = (this / 1000L % 100).toInt()
fun Long.msecond(): Int = (this % 1000).toInt()

/**
 * 曜日
 */
fun Long.dayOfWeek(): Int = NGDate.dayOfWeekFromYMD(this.year(), this.month(), this.day())

/**
 * 文字列化
 */
fun Long.toStringYMD(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%04d/%02d/%02d", this.year(), this.month(), this.day())
}

fun Long.toStringHM(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%02d:%02d", this.hour(), this.minute())
}

fun Long.toStringHMS(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%02d:%02d:%02d", this.hour(), this.minute(), this.second())
}

fun Long.toStringMDHM(sep: String = " "): String {
    if (this == illegalTime)
        return illegalValueString
    // sep goes between the date part and the time part and defaults to one space.
    return String.format("%02d/%02d%s%02d:%02d", this.month(), this.day(), sep, this.hour(), this.minute())
}

fun Long.toStringYMDHM(): String {
    if (this == illegalTime)
        return illegalValueString
    return this.toStringYMD()+" "+this.toStringHM()
}

fun Long.toStringYMDHMS(): String {
    if (this == illegalTime)
        return illegalValueString
    return this.toStringYMD()+" "+this.toStringHMS()
}

fun Long.toStringYYYYMMDD(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%04d%02d%02d", this.year(), this.month(), this.day())
}

fun Long.toStringHHMM(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%02d%02d", this.hour(), this.minute())
}

fun Long.toStringHHMMSS(): String {
    if (this == illegalTime)
        return illegalValueString
    return String.format("%02d%02d%02d", this.hour(), this.minute(), this.second())
}

fun Long.toStringYYYYMMDDHHMM(): String {
    if (this == illegalTime)
        return illegalValueString
    return  this.toStringYYYYMMDD() + this.toStringHHMM()
}

fun Long.toStringYYYYMMDDHHMMSSIII(): String {
    if (this == illegalTime)
        return illegalValueString
    // Returns the packed digits unchanged, so the width follows the number itself and no zero
    // padding is added.
    return this.toString()
}



fun Long.toStringValueEMD(): String {
    if (this == illegalTime)
        return illegalValueString
    // Takes year % 100, so a four-digit year keeps only its last two digits.
    return String.format("%02d/%02d/%02d", this.year() % 100, this.month(), this.day())
}



val Long.calendar: Calendar
    get() {
        // getInstance starts from the current moment in the default time zone; all seven fields
        // are then overwritten, so only the zone and calendar settings carry over.
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.YEAR, this.year())
        // Calendar months are zero-based, hence the -1.
        calendar.set(Calendar.MONTH, this.month() - 1)
        calendar.set(Calendar.DAY_OF_MONTH, this.day())
        calendar.set(Calendar.HOUR_OF_DAY, this.hour())
        calendar.set(Calendar.MINUTE, this.minute())
        calendar.set(Calendar.SECOND, this.second())
        calendar.set(Calendar.MILLISECOND, this.msecond())
        return calendar
    }

fun Long.toDate(): Date {
    return this.calendar.time
}

fun Long.yesterday(): Long {
    val calendar = this.calendar
    // Adding to a Calendar field carries into month and year, so the first of a month steps back
    // to the last day of the previous month.
    calendar.add(Calendar.DAY_OF_MONTH, -1)
    return NGDate.make(calendar)
}


fun Long.firstOfWeek(): Long {
    val calendar = this.calendar
    // Walks back one day per pass until DAY_OF_WEEK is Monday, keeping the time of day; since
    // weekdays repeat every seven days, a Monday is met within the first seven checks.
    for (i in 0..7) {
        val dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK)
        if (dayOfWeek == Calendar.MONDAY)
            return NGDate.make(calendar)
        calendar.add(Calendar.DAY_OF_MONTH, -1)
    }
    // Reached only if the loop meets no Monday, which the seven-day cycle rules out.
    return NGDate.make(calendar)
}

fun Long.firstOfMonth(): Long {
    // Built from year and month alone, so the input's time of day is not passed on.
    return NGDate.make(this.year(), this.month(), 1)
}

fun Long.firstOfYear(): Long {
    return NGDate.make(this.year(), 1, 1)
}

fun Long.firstOfLlastMonth(): Long {
    // Month minus one; January gives 0, which is wrapped to month 12 of the previous year, so
    // month 1 of year y yields month 12 of year y - 1.
    var (y,m) = this.year() to this.month() - 1
    if (m == 0) {
        m=12
        y--
    }
    return NGDate.make(y, m, 1)
}
