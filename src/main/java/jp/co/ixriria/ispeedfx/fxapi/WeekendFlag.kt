/*
 * Names the two weekend flag codes, "1" and "0", and converts a code string to a Boolean.
 */
package jp.co.ixriria.ispeedfx.fxapi

enum class WeekendFlag(val codeString:String)
{
    isWeekend("1"),
    isNotWeekend("0")
    ;
    companion object {
        /**
         * Only "1" yields true, so any unknown code reads the same as not weekend.
         */
        fun convertBool(codeString:String) : Boolean {
            return when (codeString) {
                isWeekend.codeString -> true
                isNotWeekend.codeString -> false
                else -> false
            }
        }
    }
}
