/*
 * Classifies and formats time-axis timestamps for one bar period. The constructor picks one
 * Handler subclass per Period, and calculateRank, format and isMiniXGrid all delegate to it, so a
 * DateTool's behaviour is fixed for its lifetime. Ranks start at -1 for no emphasis; higher values
 * mark coarser boundaries such as a new day, week, quarter or year. isMiniXGrid separately flags
 * minor grid positions. Several handlers compare a time with prev, so prev should be the preceding
 * timestamp; its default of 0 makes those comparisons use time 0.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.NGDate
import jp.co.ixriria.ispeedfx.foundation.extension.day
import jp.co.ixriria.ispeedfx.foundation.extension.dayOfWeek
import jp.co.ixriria.ispeedfx.foundation.extension.hour
import jp.co.ixriria.ispeedfx.foundation.extension.minute
import jp.co.ixriria.ispeedfx.foundation.extension.month
import jp.co.ixriria.ispeedfx.foundation.extension.second
import jp.co.ixriria.ispeedfx.foundation.extension.year

class DateTool(period: Period) {
    /**
     * Any Period not listed here throws UnsupportedOperationException, so an unsupported period
     * fails at construction rather than on later calls.
     */
    private val handler = when (period) {
        Period.M1 ->  M1Handler()
        Period.M2 ->  M2Handler()
        Period.M3 ->  M3Handler()
        Period.M4 ->  M4Handler()
        Period.M5 ->  M5Handler()
        Period.M10 -> M10Handler()
        Period.M15 -> M15Handler()
        Period.M30 -> M30Handler()
        Period.H1 ->  H1Handler()
        Period.H2 ->  H2Handler()
        Period.H4 ->  H4Handler()
        Period.H8 ->  H8Handler()
        Period.DAY -> DayHandler()
        Period.WEEK -> WeekHandler()
        Period.MONTH -> MonthHandler()
        Period.TICK ->  TickHandler()
        else ->  throw UnsupportedOperationException()
    }

    /**時刻をランク(-1〜2)に分類する
     * @param time 時刻(ミリ秒)
     * @param prev 一つ前の時刻(ミリ秒)
     */
    fun calculateRank(time: Long, prev: Long = 0) = handler.calculateRank(time, prev)



    /**日付を整形する
     * @param time 時刻(ミリ秒)
     * @param isShort 短い表現がある場合はそちらを使う
     * @return 整形された時刻の文字列
     */
    fun format(time: Long, isShort: Boolean = false) =  handler.formatTime(time, isShort)

    /**
     * Returns true where a minor vertical grid line belongs. Among the handlers' isMiniXGrid
     * methods, only DayHandler and WeekHandler read prev.
     */
    fun isMiniXGrid(date: Long, prev: Long = 0) = handler.isMiniXGrid(date, prev)

    /**
     * Each subclass answers rank, label and minor-grid questions for one period, and all of them
     * share the two formatting helpers below.
     */
    private abstract inner class Handler {
        abstract fun calculateRank(date: Long, prevDate: Long): Int
        abstract fun formatTime(date: Long, isShort: Boolean): String
        abstract fun isMiniXGrid(date: Long, prevDate: Long): Boolean

        /**月/日 時:分の形式で表す
         */
        protected fun formatForM(date: Long, isShort: Boolean): String {
            val month = date.month()
            val day = date.day()
            val hour = date.hour()
            val min = date.minute()

            return if (isShort) {
                // Short form shows only the date at midnight and only the time otherwise. Month 3,
                // day 5 at 00:00 gives "3/5"; at 14:07 it gives "14:07".
                if (hour == 0 && min == 0) {
                    "%d/%d".format(month, day)
                } else {
                    "%02d:%02d".format(hour, min)
                }
            } else {
                "%02d/%02d %02d:%02d".format(month, day, hour, min)
            }
        }

        /**月/日 または 年/月/日 の形式で表す
         */
        protected fun formatForDay(date: Long, isShort: Boolean): String {
            val year = date.year()
            val month = date.month()
            val day = date.day()

            // The short form drops the year and the zero padding.
            return if (isShort) {
                "%d/%d".format(month, day)
            } else {
                "%04d/%02d/%02d".format(year, month, day)
            }
        }
    }

    private open inner class M1Handler : Handler() {
        /**
         * Examples: 10:00 ranks 1, 10:20 ranks 0 and 10:25 ranks -1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val m = date.minute()
            return when {
                m == 0 -> 1
                m  % 10 == 0 -> 0
                else -> -1
            }
        }

        /**
         * Every quarter hour is a minor line, so 10:15 gives true and 10:20 gives false.
         */
        override fun isMiniXGrid(date: Long, prevDate: Long) = (date.minute() % 15) == 0
        /**
         * This passes true regardless of isShort, as do the other minute handlers plus H1, H2, H4,
         * H8 and Day, so format(time) and format(time, false) return the same string for them.
         */
        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }

    /**
     * Keeps M1's ranks and labels and only widens the minor grid to every 30 minutes.
     */
    private inner class M2Handler : M1Handler() {
        override fun isMiniXGrid(date: Long, prevDate: Long) = (date.minute() % 30) == 0
    }

    private inner class M3Handler : M1Handler() {
        /**
         * Rank 0 falls every 15 minutes, so 10:45 gives 0 and 10:50 gives -1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val m = date.minute()
            return when {
                m == 0 -> 1
                m  % 15 == 0 -> 0
                else -> -1
            }
        }

        override fun isMiniXGrid(date: Long, prevDate: Long) = date.minute() == 0
    }

    private open inner class M4Handler : Handler() {
        /**
         * Only exact hours rank: 08:00 gives 1 (divisible by 4), 10:00 gives 0 and 10:05 gives -1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {

            val hour = date.hour()
            val m = date.minute()
            return if (m == 0){
                 if (hour % 4 == 0) 1 else 0
            } else{
                 -1
            }

        }

         override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return date.minute() == 0
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    /**
     * Behaves identically to M4.
     */
    private inner class M5Handler : M4Handler()
    private inner class M10Handler : Handler() {
        /**
         * Uses the same ranking rule as M4; only the minor grid differs, falling on even hours.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val hour = date.hour()

            return if (date.minute() == 0){
                if (hour % 4 == 0) 1 else 0
            } else{
                -1
            }

        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return ((date.hour() % 2) == 0) && (date.minute() == 0)
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    private inner class M15Handler : Handler() {
        /**
         * Midnight ranks 2, 08:00 and 16:00 rank 1, 04:00, 12:00 and 20:00 rank 0, and 06:00 or
         * any non-zero minute ranks -1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val hour = date.hour()
            return if (date.minute() == 0){
               when (hour) {
                    0 -> 2
                   else ->{
                        when {
                            hour % 8 == 0 -> 1
                            hour % 4 == 0 -> 0
                            else -> -1
                        }
                    }
               }
            } else{
                  -1
            }

        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return ((date.hour() % 2) == 0) && (date.minute() == 0)
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    private inner class M30Handler : Handler() {
        /**
         * Midnight ranks 1, 06:00, 12:00 and 18:00 rank 0, and everything else ranks -1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val hour = date.hour()
            return if (date.minute() == 0){
                if (hour == 0) {
                    1
                } else {
                    if (hour % 6 == 0) 0 else -1
                }
            } else{
                -1
            }

        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return (
                (date.hour() % 4 == 0) && (date.minute() == 0)
            )
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    private inner class H1Handler : Handler() {
        /**
         * Minutes are ignored, so any time within hour 0 ranks 1.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val hour = date.hour()

            return if (hour == 0) {
                1
            } else {
                if (hour % 6 == 0) 0 else -1
            }
        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            // True at hours 0 and 12 for any minute.
            return (date.hour() == 0) || (date.hour() == 12)
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    private inner class H2Handler : Handler() {
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val hour = date.hour()

            // Hour 0 ranks 1 and hour 12 ranks 0.
            return when (hour) {
                0 -> 1
                12 -> 0
                else -> -1
            }
        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return date.hour() == 0
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForM(date, true)
    }
    private open inner class H4Handler : Handler() {
        /**
         * Rank 1 when the day-of-week value drops from prevDate to date, for example from 5 to 1,
         * which happens when a new week begins under that numbering.
         */
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val year = date.year()
            val month = date.month()
            val day = date.day()
            val prevYear = prevDate.year()
            val prevMonth = prevDate.month()
            val prevDay = prevDate.day()

            if (NGDate.dayOfWeekFromYMD(year, month, day) < NGDate.dayOfWeekFromYMD(prevYear, prevMonth, prevDay)) {
                return 1
            }

            val hour = date.hour()
            return if (hour == 0) 0 else -1
        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            val hour = date.hour()
            val day = date.day()
            val week = date.dayOfWeek()

            // True at hour 0 on days whose dayOfWeek is 1 or whose day of month is even.
            return (hour == 0) && ((week == 1) || ((day % 2) == 0))
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForDay(date, true)
    }
    /**
     * Inherits H4's rank and labels; the minor grid is narrowed to hour 0 on dayOfWeek 1.
     */
    private inner class H8Handler : H4Handler() {
        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            val hour = date.hour()
            val week = date.dayOfWeek()

            return (hour == 0) && (week == 1)
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForDay(date, true)
    }
    private inner class DayHandler : Handler() {
        override fun calculateRank(date: Long, prevDate: Long): Int {
            // A month change outranks a week wrap: the first bar of a new month gives 1 even if
            // the week also wrapped.
            if (date.month() != prevDate.month()) {
                return 1
            } else if (date.dayOfWeek() < prevDate.dayOfWeek()) {
                return 0
            }

            return -1
        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            // True when the day of month falls below the previous one, for example prev 31 and
            // date 1, which marks the first bar after a month rollover.
            return (date.day() < prevDate.day())
        }

        override fun formatTime(date: Long, isShort: Boolean) = formatForDay(date, true)
    }
    private inner class WeekHandler : Handler() {
        override fun calculateRank(date: Long, prevDate: Long): Int {
            // A year change gives 2. A quarter change gives 1, where months 1–3 map to 0 and 4–6
            // to 1, so March to April gives 1. Any other month change gives 0.
            if (date.year() != prevDate.year()) {
                return 2
            } else if ((date.month() - 1) / 3 != (prevDate.month() - 1) / 3) {
                return 1
            } else if (date.month() != prevDate.month()) {
                return 0
            } else {
                return -1
            }
        }

        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            val month = date.month()
            // True only on the first bar of months 1, 4, 7 and 10.
            return (month % 3) == 1 && (month != prevDate.month())
        }

        override fun formatTime(date: Long, isShort: Boolean): String {
            val year = date.year()
            val month = date.month()
            // Short labels for January show just the four-digit year. Otherwise isShort is
            // ignored.
            return if (isShort && (month == 1)) {
                "%04d".format(year)
            } else {
                formatForDay(date, true)
            }
        }
    }
    private inner class MonthHandler : Handler() {
        override fun calculateRank(date: Long, prevDate: Long): Int {
            val year = date.year()
            // Only January bars rank. A year divisible by 5 gives 1 regardless of prev, another
            // year change gives 0, and a January with the same year as prev gives -1.
            if (date.month() == 1) {
                return when {
                    year % 5 == 0 -> 1
                    year != prevDate.year() -> 0
                    else -> -1
                }
            }
            return -1
        }

        /**
         * Every January is a minor line, regardless of prevDate.
         */
        override fun isMiniXGrid(date: Long, prevDate: Long): Boolean {
            return (date.month() == 1)
        }

        override fun formatTime(date: Long, isShort: Boolean): String {
            val year = date.year()
            // The long form is year/month, with the year padded to at least two digits and the
            // month to two.
            return if (isShort) {
                "%04d".format(year)
            } else {
                "%02d/%02d".format(date.year(), date.month())
            }
        }
    }
    private inner class TickHandler : Handler() {
        /**
         * Tick charts get no emphasis and no minor grid; labels are always hour:minute:second,
         * whatever isShort is.
         */
        override fun calculateRank(date: Long, prevDate: Long) = -1
        override fun isMiniXGrid(date: Long, prevDate: Long) = false
        override fun formatTime(date: Long, isShort: Boolean): String {
            val hour = date.hour()
            val min = date.minute()
            val sec = date.second()
            return "%02d:%02d:%02d".format(hour, min, sec)
        }
    }
}
