/*
 * Holds one mini chart's settings (currency pair, period, bid/ask, half or large form, bar and
 * technical indicator) and turns them into JSON and back with Gson. Enum values are stored as raw
 * Ints, which is what Gson writes, and are exposed through properties that map unknown numbers to
 * a default. Target and chart settings are copied in from the target selector or item config
 * objects, and label text is built from the indicator name and its parameters.
 */
package jp.co.ixriria.ispeedfx.ng

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.foundation.BidAsk
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

// ミニチャート用の設定（ミニチャート（リストのセル）単位の設定）
class MiniChartConfig {

    companion object {
        // ページごとのミニチャート数
        val numberOfDisplayInPage = Env.int_("NumberOfMultiChartPageBars")
        /**
         * The property already yields a JVM getter named getNumberOfDisplayInPage, so this
         * explicit function needs another JVM name to avoid a signature clash.
         */
        @JvmName("numberOfDisplayInPageValue") fun getNumberOfDisplayInPage() = numberOfDisplayInPage

        // リスト表示におけるミニチャート数（半分表示）
        val numberOfDisplayHalfInList = Env.int_("NumberOfMultiChartListBars")
        // リスト表示におけるミニチャート数（大きく表示）
        val numberOfDisplayLargeInList = Env.int_("NumberOfMultiChartListExpandedBars")

        /**
         * A single shared instance; its fields are var, so a write through default is seen by
         * every other reader of it.
         */
        val default: MiniChartConfig = MiniChartConfig()

        fun fromJSONString(s: String): MiniChartConfig? {
            return try {
                // Malformed JSON yields null instead of throwing; keys missing from the JSON keep
                // their initial values, because Gson runs the class's no-argument constructor.
                Gson().fromJson(s, MiniChartConfig::class.java)
            } catch (e: Exception) {
                null
            }
        }

        /**
         * Only the raw value 2 maps to LARGE_CHART; 1, 0 or any other number gives HALF_CHART.
         */
        fun chartFormFromRawValue(rawValue: Int): ChartForm {
            return when (rawValue) {
                ChartForm.LARGE_CHART.rawValue -> {
                    ChartForm.LARGE_CHART
                }
                else -> {
                    // 半分表示をデフォルトとする
                    ChartForm.HALF_CHART
                }
            }
        }
    }

    enum class ChartForm(val rawValue: Int) {
        HALF_CHART(1),
        LARGE_CHART(2);
    }

    // 設定が取得できない場合は空とする
    val defaultTechnicalConfig: StringAnyDictionary =
        (Env.any("PriceListChartDefaultTechnicalConfig") as? StringAnyDictionary) ?: mapOf()

    /**
     * Has no SerializedName but is still written and read under its field name, as Gson includes
     * every non-static, non-transient field; defaultTechnicalConfig is written the same way.
     */
    var chartNumber: Int = 0

    @SerializedName("currencyPairCode")
    var currencyPairCode: Int = 0
    @SerializedName("period")
    var periodRawValue = Period.DAY.rawValue
    /**
     * Has no backing field, so Gson sees only periodRawValue; an unknown raw value reads as DAY
     * but stays stored unchanged until the setter runs.
     */
    var period: Period
        get() {
            return Period.init(periodRawValue) ?: Period.DAY
        }
        set(value) {
            periodRawValue = value.rawValue
        }
    @SerializedName("bidAsk")
    var bidAskRawValue: Int = BidAsk.BID.rawValue
    var bidAsk: BidAsk
        get() {
            return BidAsk.init(bidAskRawValue) ?: BidAsk.BID
        }
        set(value) {
            bidAskRawValue = value.rawValue
        }

    // チャートの形（半分、大きい）
    @SerializedName("chartForm")
    var chartFormRawValue: Int = ChartForm.HALF_CHART.rawValue
    var chartForm: ChartForm
        get() {
            return chartFormFromRawValue(chartFormRawValue)
        }
        set(value) {
            chartFormRawValue = value.rawValue
        }

    @SerializedName("barType")
    var barType: String = ""

    @SerializedName("technicalType")
    var technicalType: String = ""

    @SerializedName("technicalParam")
    var technicalParameter: StringAnyDictionary = mapOf()

    @SerializedName("technicalColor")
    var technicalColor: StringToIntDictionary = mapOf()

    /**
     * Only the non-null parts of the target are applied, so a target with just a period leaves the
     * pair and bid/ask as they were.
     */
    fun setTarget(target: TargetSelectorFragment.Target) {
        target.currencyPairCode?.also {
            currencyPairCode = it
        }
        target.period?.also {
            period = it
        }
        target.bidAsk?.also {
            bidAsk = it
        }
    }

    val technicalLabelString: String
        get() {
            return technicalLabelString(techName = technicalType, techParam = technicalParameter)
        }

    /**
     * A Java-facing getter renamed for the same JVM name clash as getNumberOfDisplayInPage.
     */
    @JvmName("technicalLabelStringWithLineBreakValue") fun getTechnicalLabelStringWithLineBreak() = technicalLabelStringWithLineBreak
    val technicalLabelStringWithLineBreak: String
        get() {
            return technicalLabelString(techName = technicalType, techParam = technicalParameter, withLineBreaking = true)
        }

    private fun technicalLabelString(
        techName: String, techParam: StringAnyDictionary, withLineBreaking: Boolean = false
    ): String {
        // Example: SMA with values 5, 25 and 75 gives the localized name followed by " (5,25,75)",
        // or "\n(5,25,75)" with line breaking; BOLLINGER gets one value, and any other name ends
        // in " ()".
        var result = techName.getLocalized()

        // 改行するかどうかで括弧の前の区切りを切り替える
        result += if (withLineBreaking) "\n(" else " ("

        if (techName == ChartKeys.SMA) {
            result += stringFromTechnicalParameter(techParam, techName, ChartKeys.TERM_SHORT)
            result += ","
            result += stringFromTechnicalParameter(techParam, techName, ChartKeys.TERM_MIDDLE)
            result += ","
            result += stringFromTechnicalParameter(techParam, techName, ChartKeys.TERM_LONG)
        } else if (techName == ChartKeys.BOLLINGER) {
            result += stringFromTechnicalParameter(techParam, techName, ChartKeys.TERM)
        }

        result += ")"

        return result
    }

    private fun stringFromTechnicalParameter(techParam: StringAnyDictionary, techName: String, recordKey: String): String {
        // The key is the indicator name and the record key joined by an underscore; a missing key
        // or a value of another type gives "", so SMA with no parameters shows "(,,)".
        return when (val v = techParam[keyFromTechnicalName(techName, recordKey)]) {
            is Int -> {
                v.toString()
            }
            is Double -> {
                // Doubles are truncated, so 25.0 and 25.9 both print as 25.
                v.toInt().toString()
            }
            is String -> {
                v
            }
            else -> {
                ""
            }
        }
    }

    private fun keyFromTechnicalName(techName: String, recordKey: String): String {
        return "${techName}_${recordKey}"
    }

    /**
     * Matches on currency pair and period only; bid/ask is not compared, so data for either side
     * counts as a match.
     */
    fun isTarget(ohlcData: OHLCData): Boolean {
        return currencyPairCode == ohlcData.currencyPairCode && period == ohlcData.period.toPeriod()
    }

    fun toJSONString(): String {
        return Gson().toJson(this)
    }

    fun assignTarget(config: ChartItemConfigFragment.Config) {
        currencyPairCode = config.currencyPairCode
        // Raw values are copied without checks, so an unknown number reads back through the
        // fallback of the matching getter.
        bidAskRawValue = config.bidAskRawValue
        periodRawValue = config.periodRawValue
    }

    /**
     * Replaces the indicator settings as a whole; the target fields and chartForm stay unchanged.
     */
    fun assignChartConfig(config: ChartItemConfigFragment.Config) {
        barType = config.barType
        technicalType = config.technicalType
        technicalParameter = config.technicalParameter
        technicalColor = config.technicalColor
    }
}
