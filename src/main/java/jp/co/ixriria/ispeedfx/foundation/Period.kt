/*
 * Enumerates chart intervals, each with an integer code grouped by range: minutes as is, hours at
 * 100 plus, day, week and month at 200 plus, and tick at 999. The companion parses a code or a
 * name into a value, returning null for null or unknown input instead of throwing. Each value also
 * yields a localized label and a short tracking string.
 */
package jp.co.ixriria.ispeedfx.foundation

import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

enum class Period(val rawValue: Int) {

    // 1分足
    M1(1),

    // 2分足
    M2(2),

    // 3分足
    M3(3),

    // 4分足
    M4(4),

    // 5分足
    M5(5),

    // 10分足
    M10(10),

    // 15分足
    M15(15),

    // 30分足
    M30(30),

    // 1時間足
    H1(101),

    // 2時間足
    H2(102),

    // 4時間足
    H4(104),

    // 8時間足
    H8(108),

    // 日足
    DAY(201),

    // 週足
    WEEK(202),

    // 月足
    MONTH(203),

    // tick データ
    TICK(999)
    ;

    companion object {
        /**
         * After the null check, rawValue is smart-cast to Int, so the call resolves to the Int
         * overload rather than recursing.
         */
        fun init(rawValue: Int?): Period? {
            if (rawValue == null) return null
            return init(rawValue)
        }

        /**
         * Only the sixteen listed codes map. Gaps such as 0, 100 or 200 give null.
         */
        fun init(rawValue: Int): Period? {
            return when (rawValue) {
                M1.rawValue -> M1
                M2.rawValue -> M2
                M3.rawValue -> M3
                M4.rawValue -> M4
                M5.rawValue -> M5
                M10.rawValue -> M10
                M15.rawValue -> M15
                M30.rawValue -> M30
                H1.rawValue -> H1
                H2.rawValue -> H2
                H4.rawValue -> H4
                H8.rawValue -> H8
                DAY.rawValue -> DAY
                WEEK.rawValue -> WEEK
                MONTH.rawValue -> MONTH
                TICK.rawValue -> TICK
                else -> null
            }
        }

        fun init(string: String?): Period? {
            if (string == null) return null

            // Lowercasing lets "M1", "Day" or "TICK" match. Only enum-style names parse, so a
            // siteCatalyst string such as "1m" gives null.
            return when (string.lowercase()) {
                "m1" -> M1
                "m2" -> M2
                "m3" -> M3
                "m4" -> M4
                "m5" -> M5
                "m10" -> M10
                "m15" -> M15
                "m30" -> M30
                "h1" -> H1
                "h2" -> H2
                "h4" -> H4
                "h8" -> H8
                "day" -> DAY
                "week" -> WEEK
                "month" -> MONTH
                "tick" -> TICK
                else -> null
            }
        }

        /**
         * すべてのチャートを取得 (ティックチャートを除く)
         */
        val allPeriodsNoTick =
            arrayOf(M1, M2, M3, M4, M5, M10, M15, M30, H1, H2, H4, H8, DAY, WEEK, MONTH)

        /**
         * すべてのチャートを取得 (ティックチャートを含む)
         */
        val allPeriods =
            arrayOf(M1, M2, M3, M4, M5, M10, M15, M30, H1, H2, H4, H8, DAY, WEEK, MONTH, TICK)
    }

    /**
     * チャート期間の文字列を取得 (ラベル)
     */
    val labelString: String
        get() = when (this) {
            // The label is looked up through getLocalized on each property read, using the enum
            // name as the key.
            M1 -> "M1".getLocalized()
            M2 -> "M2".getLocalized()
            M3 -> "M3".getLocalized()
            M4 -> "M4".getLocalized()
            M5 -> "M5".getLocalized()
            M10 -> "M10".getLocalized()
            M15 -> "M15".getLocalized()
            M30 -> "M30".getLocalized()
            H1 -> "H1".getLocalized()
            H2 -> "H2".getLocalized()
            H4 -> "H4".getLocalized()
            H8 -> "H8".getLocalized()
            DAY -> "DAY".getLocalized()
            WEEK -> "WEEK".getLocalized()
            MONTH -> "MONTH".getLocalized()
            // TICK uses the key "Tick", unlike the all-caps keys of the other values.
            TICK -> "Tick".getLocalized()
        }

    /**
     * チャート期間の文字列を取得 (Site Catalyst)
     */
    val siteCatalyst: String
        get() = when (this) {
            // The number comes before the unit here, the reverse of the enum names.
            M1 -> "1m"
            M2 -> "2m"
            M3 -> "3m"
            M4 -> "4m"
            M5 -> "5m"
            M10 -> "10m"
            M15 -> "15m"
            M30 -> "30m"
            H1 -> "1h"
            H2 -> "2h"
            H4 -> "4h"
            H8 -> "8h"
            DAY -> "day"
            WEEK -> "week"
            MONTH -> "month"
            TICK -> "tick"
        }
}
