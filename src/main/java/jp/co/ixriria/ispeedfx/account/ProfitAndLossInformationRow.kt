/*
 * A selectable list row that shows one period's term date, realized profit and loss, and swap
 * profit and loss. onInitRow binds the three labels from the row layout, and set must come after
 * it, because before that every label is null and set changes nothing. onUpdateSkin resets all
 * three labels to the skin's basic color, while set colors the two amount labels by their sign
 * from the app preferences. If onUpdateSkin runs after set, the amount labels lose their sign
 * colors until set is called again.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

/**
 * 資金管理 - 期間損益の行
 */
internal class ProfitAndLossInformationRow : NGListRow {
    companion object {
        /**
         * Converted from 30 dp to pixels once, when the companion object is first used.
         */
        val rowHeight = 30.dpToPx()
    }

    /**
     * These stay null until onInitRow looks them up by their layout ids.
     */
    var termDateLabel: TextView? = null
    var realPLLabel: TextView? = null
    var swapPLLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        termDateLabel = findViewById(R.id.term_date)
        realPLLabel = findViewById(R.id.row_real_pl_value)
        swapPLLabel = findViewById(R.id.row_swap_pl_value)

        canSelectRow = true
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        termDateLabel?.setTextColor(Skin.basic)
        realPLLabel?.setTextColor(Skin.basic)
        swapPLLabel?.setTextColor(Skin.basic)
    }

    /**
     * Declared as an operator, so it is called as row[termDate, realPL] = swapPL, with swapPL as
     * the assigned value.
     */
    operator fun set(termDate: String, realPL: Double, swapPL: Double) {
        termDateLabel?.text = termDate
        realPLLabel?.text = realPL.getComma()
        // A value of exactly 0.0 matches neither comparison and takes the neutral color, and so
        // does NaN: for example, -1500.0 is shown in the negative color and 0.0 in the neutral
        // color.
        when {
            realPL > 0 -> {
                realPLLabel?.setTextColor(App.preferences.positiveColor)
            }
            realPL < 0 -> {
                realPLLabel?.setTextColor(App.preferences.negativeColor)
            }
            else -> {
                realPLLabel?.setTextColor(App.preferences.neutralColor)
            }
        }
        swapPLLabel?.text = swapPL.getComma()
        // Swap P&L is colored by its own sign, apart from realized P&L, so a row can show a gain
        // in one column and a loss in the other.
        when {
            swapPL > 0 -> {
                swapPLLabel?.setTextColor(App.preferences.positiveColor)
            }
            swapPL < 0 -> {
                swapPLLabel?.setTextColor(App.preferences.negativeColor)
            }
            else -> {
                swapPLLabel?.setTextColor(App.preferences.neutralColor)
            }
        }
    }
}
