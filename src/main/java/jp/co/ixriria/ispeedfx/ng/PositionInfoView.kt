/*
 * A table view that shows one currency pair's long and short positions, each with quantity,
 * average rate, book P/L and P/L in pips, coloured by side and by sign. Both constructors inflate
 * the layout, look up the twelve labels and apply skin colours. refreshData then fills the labels
 * from a StreamingAPI snapshot and the latest bid and ask, working out pips through plPipsLongCalc
 * and plPipsShortCalc. It also sets the two blink flags and passes the summed P/L to an optional
 * dialog. clear resets only the value labels; every label write uses ?. so a label whose id is not
 * found is skipped.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TableLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.dialogs.StreamingAllSettlementConfirmDialog
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.roundDown
import jp.co.ixriria.ispeedfx.foundation.extension.format
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString

import kotlin.math.pow

class PositionInfoView : TableLayout {
    /**
     * The generated setter is renamed because the explicit setCurrencyPairCode(Int) below has the
     * same JVM signature; without the rename the class would not compile.
     */
    @set:JvmName("setCurrencyPairCodeValue")
    var currencyPairCode = 0 // 通貨ペア
    /**
     * Writes the same backing field as the property setter, for callers that use the function
     * form.
     */
    fun setCurrencyPairCode(code: Int) { currencyPairCode = code }

    /**
     * Constructor for creating the view in code; it repeats the setup in the XML constructor line
     * for line, so a change to one must be copied to the other.
     */
    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_position_info, this)

        if (Skin.basic != 0) {
            getSkinColor("StreamingInfoBorderColor")
        } else {
            getSkinColor("StreamingInfoBorderColor")
        }
        // Lookups must follow inflate, which attaches view_position_info to this table; before
        // that the ids are not found and findViewById returns null.
        quantityShortLabel = findViewById(R.id.quantity_short)
        quantityLongLabel = findViewById(R.id.quantity_long)
        quantityTitleLabel = findViewById(R.id.quantity_title)

        rateShortLabel = findViewById(R.id.rate_short)
        rateLongLabel = findViewById(R.id.rate_long)
        rateTitleLabel = findViewById(R.id.rate_title)

        plShortLabel = findViewById(R.id.pl_short)
        plLongLabel = findViewById(R.id.pl_long)
        plTitleLabel = findViewById(R.id.pl_title)

        plPipsShortLabel = findViewById(R.id.pl_pips_short)
        plPipsLongLabel = findViewById(R.id.pl_pips_long)
        plPipsTitleLabel = findViewById(R.id.pl_pips_title)

        // Value cells take their foreground from the skin and their background from fixed long and
        // short colour resources, so the two sides stay apart whatever the skin.
        quantityLongLabel?.setTextColor(getSkinColor("StreamingLongPositionForegroundColor"))
        quantityLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        quantityShortLabel?.setTextColor(getSkinColor("StreamingShortPositionForegroundColor"))
        quantityShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        rateLongLabel?.setTextColor(getSkinColor("StreamingLongAverageRateForegroundColor"))
        rateLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        rateShortLabel?.setTextColor(getSkinColor("StreamingShortAverageRateForegroundColor"))
        rateShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        plLongLabel?.setTextColor(getSkinColor("StreamingLongPLForegroundColor"))
        plLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        plShortLabel?.setTextColor(getSkinColor("StreamingShortPLForegroundColor"))
        plShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        // The pips cells reuse the P/L foreground keys, so money and pips on one side start with
        // the same colour until refreshData recolours them by sign.
        plPipsLongLabel?.setTextColor(getSkinColor("StreamingLongPLForegroundColor"))
        plPipsLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        plPipsShortLabel?.setTextColor(getSkinColor("StreamingShortPLForegroundColor"))
        plPipsShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        quantityTitleLabel?.setTextColor(getSkinColor("StreamingPositionTitleForegroundColor"))
        quantityTitleLabel?.setBackgroundColor(getSkinColor("StreamingPositionTitleBackgroundColor"))
        rateTitleLabel?.setTextColor(getSkinColor("StreamingAverageRateTitleForegroundColor"))
        rateTitleLabel?.setBackgroundColor(getSkinColor("StreamingAverageRateTitleBackgroundColor"))
        plTitleLabel?.setTextColor(getSkinColor("StreamingPLTitleForegroundColor"))
        plTitleLabel?.setBackgroundColor(getSkinColor("StreamingPLTitleBackgroundColor"))

        plPipsTitleLabel?.setTextColor(getSkinColor("StreamingPLTitleForegroundColor"))
        plPipsTitleLabel?.setBackgroundColor(getSkinColor("StreamingPLTitleBackgroundColor"))
    }

    /**
     * Constructor used when the view is inflated from XML; attrs go to TableLayout, and the rest
     * of the setup matches the code constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_position_info, this)

        if (Skin.basic != 0) {
            getSkinColor("StreamingInfoBorderColor")
        } else {
            getSkinColor("StreamingInfoBorderColor")
        }
        quantityShortLabel = findViewById(R.id.quantity_short)
        quantityLongLabel = findViewById(R.id.quantity_long)
        quantityTitleLabel = findViewById(R.id.quantity_title)

        rateShortLabel = findViewById(R.id.rate_short)
        rateLongLabel = findViewById(R.id.rate_long)
        rateTitleLabel = findViewById(R.id.rate_title)

        plShortLabel = findViewById(R.id.pl_short)
        plLongLabel = findViewById(R.id.pl_long)
        plTitleLabel = findViewById(R.id.pl_title)

        plPipsShortLabel = findViewById(R.id.pl_pips_short)
        plPipsLongLabel = findViewById(R.id.pl_pips_long)
        plPipsTitleLabel = findViewById(R.id.pl_pips_title)

        quantityLongLabel?.setTextColor(getSkinColor("StreamingLongPositionForegroundColor"))
        quantityLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        quantityShortLabel?.setTextColor(getSkinColor("StreamingShortPositionForegroundColor"))
        quantityShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        rateLongLabel?.setTextColor(getSkinColor("StreamingLongAverageRateForegroundColor"))
        rateLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        rateShortLabel?.setTextColor(getSkinColor("StreamingShortAverageRateForegroundColor"))
        rateShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        plLongLabel?.setTextColor(getSkinColor("StreamingLongPLForegroundColor"))
        plLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        plShortLabel?.setTextColor(getSkinColor("StreamingShortPLForegroundColor"))
        plShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        plPipsLongLabel?.setTextColor(getSkinColor("StreamingLongPLForegroundColor"))
        plPipsLongLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingLongBackgroundColor))
        plPipsShortLabel?.setTextColor(getSkinColor("StreamingShortPLForegroundColor"))
        plPipsShortLabel?.setBackgroundColor(ContextCompat.getColor(context, R.color.StreamingShortBackgroundColor))

        quantityTitleLabel?.setTextColor(getSkinColor("StreamingPositionTitleForegroundColor"))
        quantityTitleLabel?.setBackgroundColor(getSkinColor("StreamingPositionTitleBackgroundColor"))
        rateTitleLabel?.setTextColor(getSkinColor("StreamingAverageRateTitleForegroundColor"))
        rateTitleLabel?.setBackgroundColor(getSkinColor("StreamingAverageRateTitleBackgroundColor"))
        plTitleLabel?.setTextColor(getSkinColor("StreamingPLTitleForegroundColor"))
        plTitleLabel?.setBackgroundColor(getSkinColor("StreamingPLTitleBackgroundColor"))

        plPipsTitleLabel?.setTextColor(getSkinColor("StreamingPLTitleForegroundColor"))
        plPipsTitleLabel?.setBackgroundColor(getSkinColor("StreamingPLTitleBackgroundColor"))
    }

    /**
     * With no primary constructor, these null initialisers run after super() and before each
     * constructor body, so they do not overwrite the findViewById results.
     */
    var quantityShortLabel: TextView? = null
    var quantityLongLabel: TextView? = null
    var quantityTitleLabel: TextView? = null
    var rateShortLabel: TextView? = null
    var rateLongLabel: TextView? = null
    var rateTitleLabel: TextView? = null
    var plShortLabel: TextView? = null
    var plLongLabel: TextView? = null
    var plTitleLabel: TextView? = null
    var plPipsShortLabel: TextView? = null
    var plPipsLongLabel: TextView? = null
    var plPipsTitleLabel: TextView? = null

    /**
     * Holds the sum of both sides' book P/L after refreshData, or NaN when neither side has a
     * quantity; NaN is also the value before the first refresh.
     */
    var totalPL = Double.NaN

    /**
     * Neutral colour used for P/L and pips that are exactly zero or NaN; it is read once, in init,
     * which runs before either constructor body.
     */
    private val positionTitleColor: Int

    init {
        // 文字色
        positionTitleColor = getSkinColor("StreamingPositionTitleForegroundColor")
    }

    /**
     * 配信パネルを更新
     *
     * @param streamingAPI ストリーミング情報
     * @param setBidClose BID相場
     * @param setAskClose ASK相場
     * @param dialog      合計損益を反映するダイアログ
     */
    fun refreshData(streamingAPI: StreamingAPI, setBidClose: Double?, setAskClose: Double?, dialog: StreamingAllSettlementConfirmDialog?) {
        // 通貨コードに該当する通貨が存在しなければ、抜ける。
        val currency = symbol(streamingAPI.currencyPairCode) ?: return
        // Declared without a value; every branch below assigns each one exactly once, which the
        // compiler checks before the colour step reads them.
        val plPipsLong: Double
        val plPipsShort: Double

        // 買建
        if (streamingAPI.buyPositionQuantity > 0) {
            // A side counts as open only when its quantity is above zero; otherwise all four of
            // its cells show illegalValueString.
            quantityLongLabel?.text = getComma(streamingAPI.buyPositionQuantity)
            plLongLabel?.text = streamingAPI.buyBookPL.format(2, true)
            rateLongLabel?.text = currency.formatPrice(streamingAPI.buyAverageRate)
            plPipsLong = plPipsLongCalc(streamingAPI.buyAverageRate, setBidClose, currency)
            // NaN pips, from a missing or NaN rate, show as an empty string rather than
            // illegalValueString, so the cell shows no value while the position is still open.
            plPipsLongLabel?.text = if (!plPipsLong.isNaN()) plPipsLong.toString() else ""
            // Set only when the panel-flash preference is on and the buy book P/L is strictly
            // above zero; zero or negative P/L clears it.
            needBlinkSellButton = App.preferences.flashStreamingPanel && 0 < streamingAPI.buyBookPL
        } else {
            quantityLongLabel?.text = illegalValueString
            plLongLabel?.text = illegalValueString
            rateLongLabel?.text = illegalValueString
            plPipsLongLabel?.text = illegalValueString
            needBlinkSellButton = false
            plPipsLong = Double.NaN
        }

        // 売建
        if (streamingAPI.sellPositionQuantity > 0) {
            // Mirrors the buy branch, but uses sell quantity, sell average rate and the ask close.
            quantityShortLabel?.text = getComma(streamingAPI.sellPositionQuantity)
            plShortLabel?.text = streamingAPI.sellBookPL.format(2, true)
            rateShortLabel?.text = currency.formatPrice(streamingAPI.sellAverageRate)
            plPipsShort = plPipsShortCalc(streamingAPI.sellAverageRate, setAskClose, currency)
            plPipsShortLabel?.text = if (!plPipsShort.isNaN()) plPipsShort.toString() else ""
            // A profitable short flags the buy button, the opposite side, in line with the field
            // comments at the end of the class.
            needBlinkBuyButton = App.preferences.flashStreamingPanel && 0 < streamingAPI.sellBookPL
        } else {
            quantityShortLabel?.text = illegalValueString
            plShortLabel?.text = illegalValueString
            rateShortLabel?.text = illegalValueString
            plPipsShortLabel?.text = illegalValueString
            needBlinkBuyButton = false
            plPipsShort = Double.NaN
        }

        // 損益の符号で文字色を切り替え
        plLongLabel?.setTextColor(
                if (0 < streamingAPI.buyBookPL) // positiveColor：プラス表示時の文字色
                    App.preferences.positiveColor
                else if (streamingAPI.buyBookPL < 0) // negativeColor：マイナス表示時の文字色
                    App.preferences.negativeColor
                else
                    positionTitleColor)
        // Book P/L is coloured by its sign even when the side has no quantity, so a closed side
        // still gets positive, negative or neutral colour from whatever value StreamingAPI holds.
        plShortLabel?.setTextColor(
                if (0 < streamingAPI.sellBookPL) // positiveColor：プラス表示時の文字色
                    App.preferences.positiveColor
                else if (streamingAPI.sellBookPL < 0) // negativeColor：マイナス表示時の文字色
                    App.preferences.negativeColor
                else positionTitleColor)

        // Every comparison with NaN is false, so NaN pips fall through to positionTitleColor.
        plPipsLongLabel?.setTextColor(
                if (0 < plPipsLong) // positiveColor：プラス表示時の文字色
                    App.preferences.positiveColor
                else if (plPipsLong < 0) // negativeColor：マイナス表示時の文字色
                    App.preferences.negativeColor
                else positionTitleColor)
        plPipsShortLabel?.setTextColor(
                if (0 < plPipsShort) // positiveColor：プラス表示時の文字色
                    App.preferences.positiveColor
                else if (plPipsShort < 0) // negativeColor：マイナス表示時の文字色
                    App.preferences.negativeColor
                else positionTitleColor)

        // The sum takes both book P/L values as they are, including the one from a side whose
        // quantity is zero.
        if (streamingAPI.buyPositionQuantity > 0 || streamingAPI.sellPositionQuantity > 0) {
            totalPL = streamingAPI.buyBookPL + streamingAPI.sellBookPL
        } else {
            totalPL = Double.NaN
        }
        // The dialog, if any, gets NaN when both sides are flat; it does not get a zero.
        dialog?.setTotalPLValueRapper(totalPL)
    }

    // 買建の評価損益(pips)
    fun plPipsLongCalc(buyAverageRate: Double, bidClose: Double?, symbol: Symbol): Double {
        // A missing or NaN bid gives NaN, which refreshData shows as an empty cell and colours
        // neutral.
        if (bidClose == null || bidClose.isNaN())
            return Double.NaN
        // Scales prices by 10 to the power of the symbol's decimal digits, so one unit is the last
        // quoted digit.
        val pow = 10.0.pow(symbol.decimalDigits.toDouble())
        // Dividing by 10 makes one pip equal ten last-digit units. For example, with 3 digits, a
        // bid of 150.123 and an average of 150.000 give (150123 − 150000) / 10 = 12.3 before
        // roundDown(1).
        val founded = ((bidClose * pow - buyAverageRate * pow) / 10).roundDown(1)
        // Double == here follows IEEE rules, so 0.0 and -0.0 both match and return 0.0, and
        // toString then never shows "-0.0".
        return if (founded == -0.0) 0.0 else founded // 　-0.0 は 0.0にする
    }

    // 売建の評価損益(pips)
    fun plPipsShortCalc(sellAverageRate: Double, askClose: Double?, symbol: Symbol): Double {
        // Same guard as the long side: a missing or NaN ask gives NaN.
        if (askClose == null || askClose.isNaN())
            return Double.NaN
        val pow = 10.0.pow(symbol.decimalDigits.toDouble())
        // The order is reversed because a short gains when the ask falls. For example, with 5
        // digits, an average of 1.10500 and an ask of 1.10450 give (110500 − 110450) / 10 = 5.0.
        val founded = ((sellAverageRate * pow - askClose * pow) / 10).roundDown(1)
        return if (founded == -0.0) 0.0 else founded // 　-0.0 は 0.0にする
    }

    /**
     * Resets only the value cells; titles, colours, totalPL and the blink flags keep their last
     * values until the next refreshData.
     */
    fun clear() {
        quantityShortLabel?.text = illegalValueString
        quantityLongLabel?.text = illegalValueString
        rateShortLabel?.text = illegalValueString
        rateLongLabel?.text = illegalValueString
        plShortLabel?.text = illegalValueString
        plLongLabel?.text = illegalValueString
        plPipsShortLabel?.text = illegalValueString
        plPipsLongLabel?.text = illegalValueString
    }

    // 売建の評価益がある時に買ボタンを点滅させる
    var needBlinkBuyButton = false
    // 買建の評価益がある時に売ボタンを点滅させる
    var needBlinkSellButton = false
}
