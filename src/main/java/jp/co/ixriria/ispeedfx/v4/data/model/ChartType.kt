/*
 * Maps each chart style to a stored code string and a tracking key; fromCodeString turns null or
 * an unknown code, such as "5", into CANDLESTICK.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import jp.co.ixriria.ispeedfx.chart.ChartKeys

enum class ChartType(
    val codeString: String,
    val siteCatalystId: String,
) {
    CANDLESTICK("0", ChartKeys.CANDLE),
    LINE("1", ChartKeys.POLY),
    BAR("2", ChartKeys.BAR),
    DOT("3", ChartKeys.DOT),
    AVERAGE_CANDLESTICK("4", ChartKeys.AVERAGE);

    companion object {

        val default = CANDLESTICK

        fun fromCodeString(codeString: String?): ChartType {
            return entries.find { it.codeString == codeString } ?: default
        }

    }

}
