/*
 * Converts between Hayabusa chart period codes and the app's Period values. fromCodeString parses
 * the text, and toPeriod turns the result into a Period. The PeriodCodeKt extension maps the other
 * way over the same sixteen pairs, so a round trip returns the starting value.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

import jp.co.ixriria.ispeedfx.foundation.Period

enum class PeriodCode(val codeString: String) {
    T("T"),      //ティック
    M1("1M"),   //1分
    M2("2M"),   //2分
    M3("3M"),   //3分
    M4("4M"),   //4分
    M5("5M"),   //5分
    M10("10M"),   //10分
    M15("15M"),   //15分
    M30("30M"),   //30分
    H1("1H"),   //1時間
    H2("2H"),   //2時間
    H4("4H"),   //4時間
    H8("8H"),   //8時間
    D("D"),    //日
    W("W"),    //週
    M("M");    //月

    /**
     * This when has no else branch, so a new constant fails to compile until it is mapped here.
     */
    fun toPeriod(): Period = when (this) {
        T ->     Period.TICK
        M1 ->    Period.M1
        M2 ->    Period.M2
        M3 ->    Period.M3
        M4 ->    Period.M4
        M5 ->    Period.M5
        M10 ->   Period.M10
        M15 ->   Period.M15
        M30 ->   Period.M30
        H1 ->    Period.H1
        H2 ->    Period.H2
        H4 ->    Period.H4
        H8 ->    Period.H8
        D ->     Period.DAY
        W ->     Period.WEEK
        M ->     Period.MONTH
    }

    companion object {
        /**
         * Accepts null, which matches no branch and returns null. Matching is exact, so "1m" gives
         * null, and "M" means month, not M1.
         */
        fun fromCodeString(codeString: String?): PeriodCode? = when (codeString) {
            T.codeString ->  T
            M1.codeString ->  M1
            M2.codeString ->  M2
            M3.codeString ->  M3
            M4.codeString ->  M4
            M5.codeString ->  M5
            M10.codeString -> M10
            M15.codeString -> M15
            M30.codeString -> M30
            H1.codeString ->  H1
            H2.codeString ->  H2
            H4.codeString ->  H4
            H8.codeString ->  H8
            D.codeString ->   D
            W.codeString ->   W
            M.codeString ->   M
            else -> null
        }
    }
}
