/*
 * Reads the profit-loss flag: "1" is ON, "0" is OFF, and any other string returns null rather than
 * a default.
 */
package jp.co.ixriria.ispeedfx.fxapi.hayabusa

enum class ProfitLossEnabledCode(val codeString: String) {
    ON("1"),
    OFF("0");

    companion object {
        fun fromCodeString(codeString: String): ProfitLossEnabledCode? =
            when (codeString) {
                ON.codeString -> ON
                OFF.codeString -> OFF
                else -> null
            }
    }
}
