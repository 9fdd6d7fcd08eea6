/*
 * Works with dates encoded as numbers laid out as yyyyMMddHHmmssSSS. make builds such a number
 * from fields or a Calendar, and dateFromString widens shorter strings into that form. dayPlusDate
 * parses the layout, shifts it by whole days through Calendar and re-encodes it. dayOfWeekFromYMD
 * derives a weekday purely arithmetically.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import java.text.SimpleDateFormat
import java.util.Calendar

object NGDate {

    /**
     * 年月日から曜日を取得
     *
     * @param iY 年
     * @param iM 月
     * @param iD 日
     * @return 0: 日曜日 6: 土曜日
     */
    fun dayOfWeekFromYMD(iY: Int, iM: Int, iD: Int): Int {
        var y: Int
        var m: Int
        val d: Int
        y = iY
        m = iM
        d = iD
        if (m == 1 || m == 2) {
            m += 12
            y--
        }
        // January and February count as months 13 and 14 of the previous year, so the leap day
        // falls at the end of the counted year; the sum is then reduced modulo 7.
        val weekday = (y + y / 4 - y / 100 + y / 400 + (13 * m + 8) / 5 + d) % 7
        return weekday
    }

    /**
     * 日付文字列をTimestamp[Long型]に変換
     */
    fun dateFromString(dateString: String): Long {
        // 8 characters get nine zeros appended, 9 get a fixed six-digit prefix, and 17 are parsed
        // unchanged. Any other length yields 0, and non-digit text makes toLong throw
        // NumberFormatException.
        return when (dateString.length) {
            8 -> dateString.plus("000000000").toLong()
            9 -> "010101$dateString".toLong()
            17 -> dateString.toLong()
            else -> 0L
        }
    }

    /**
     * 日付オブジェクトをTimestamp[Long型]に変換
     */
    fun make(calendar: Calendar): Long {
        val cYear: Int = calendar.get(Calendar.YEAR)
        val cMonth: Int = calendar.get(Calendar.MONTH) + 1
        val cDay: Int = calendar.get(Calendar.DATE)
        val cHourOfDay: Int = calendar.get(Calendar.HOUR_OF_DAY)
        val cMinute: Int = calendar.get(Calendar.MINUTE)
        val cSecond: Int = calendar.get(Calendar.SECOND)
        val cMillisecond: Int = calendar.get(Calendar.MILLISECOND)
        return make(
            cYear,
            cMonth,
            cDay,
            cHourOfDay,
            cMinute,
            cSecond,
            cMillisecond,
        )
    }

    /**
     * 現在の時刻をTimestamp[Long型]に変換
     */
    fun now(): Long {
        val calendar = Calendar.getInstance()
        return make(calendar)
    }

    fun make(
        iYear: Int,
        iMonth: Int,
        iDay: Int,
        iHour: Int = 0,
        iMin: Int = 0,
        iSec: Int = 0,
        iMSec: Int = 0,
    ): Long {
        // Each field is shifted into its decimal slot, e.g. fields 1,2,3,4,5,6,7 give 1 02 03 04
        // 05 06 007, i.e. 10203040506007.
        var lDate = 0L
        lDate += iMSec
        lDate += iSec.toLong() * 1000
        lDate += iMin.toLong() * 100000
        lDate += iHour.toLong() * 10000000
        lDate += iDay.toLong() * 1000000000
        lDate += iMonth.toLong() * 100000000000
        lDate += iYear.toLong() * 10000000000000
        return lDate
    }

    fun dayPlusDate(
        time: String,
        plusDay: Int,
    ): Long {
        // Needs at least 17 characters in the make layout. The month is made zero-based, as
        // Calendar expects.
        val year = time.substring(0, 4).toInt()
        val month = time.substring(4, 6).toInt() - 1
        val day = time.substring(6, 8).toInt()
        val hour = time.substring(8, 10).toInt()
        val min = time.substring(10, 12).toInt()
        val sec = time.substring(12, 14).toInt()
        val msec = time.substring(14, 17).toInt()
        val calendar = Calendar.getInstance()
        calendar.set(year, month, day, hour, min, sec)
        // Calendar.add rolls over month and year ends, so day 31 plus 1 moves to the first of the
        // next month.
        calendar.add(Calendar.DATE, plusDay)
        val date = calendar.time
        val yearStr = SimpleDateFormat("yyyy").format(date)
        val monthStr = SimpleDateFormat("MM").format(date)
        val dayStr = SimpleDateFormat("dd").format(date)
        val hourStr = SimpleDateFormat("HH").format(date)
        val minStr = SimpleDateFormat("mm").format(date)
        val secStr = SimpleDateFormat("ss").format(date)

        // Formatting uses the default time zone, the one Calendar.getInstance used, so fields come
        // back unshifted. The millisecond digits are always written as 000 to keep the 17-digit
        // layout.
        val str = "$yearStr$monthStr${dayStr}${hourStr}${minStr}${secStr}000"
        return str.toLong()
    }
}
