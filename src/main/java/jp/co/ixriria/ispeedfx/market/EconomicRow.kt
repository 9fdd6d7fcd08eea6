/*
 * List row view that shows one economic entry, passed as a map of display strings, in its child
 * views. onInitRow must run before setData: it finds every child view and captures the constant
 * state of the row-area and bottom-area backgrounds. setData picks a flag image from ImageCache,
 * shows zero, one or two importance stars and fills the text fields. It then either applies a dark
 * red row colour and a yellow bottom area or rebuilds the captured backgrounds, so a reused row
 * loses highlighting from its previous data.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.ImageCache
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class EconomicRow : NGListRow {

    var rowArea: LinearLayout? = null
    var economicTime: TextView? = null
    var symbolImage: ImageView? = null
    var symbolName: TextView? = null
    var contentName: TextView? = null
    var importanceStar1Image: ImageView? = null
    var importanceStar2Image: ImageView? = null
    var lastValue: TextView? = null
    var estimateValue: TextView? = null
    var resultValue: TextView? = null
    var bottomSide: LinearLayout? = null
    /**
     * Captured once so each reset builds a fresh drawable from the layout's original background
     * instead of sharing one drawable instance.
     */
    private var rowAreaBackground: Drawable.ConstantState? = null
    private var bottomSideBackground: Drawable.ConstantState? = null

    companion object {
        /**
         * Result of dpToPx(88), computed once when the companion object is first used.
         */
        val rowHeight: Int = dpToPx(88)
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        rowArea = findViewById(R.id.row_area)
        economicTime = findViewById(R.id.economic_time)
        symbolImage = findViewById(R.id.symbol_image)
        symbolName = findViewById(R.id.symbol_name)
        contentName = findViewById(R.id.content_name)
        importanceStar1Image = findViewById(R.id.importance_star1_image)
        importanceStar2Image = findViewById(R.id.importance_star2_image)
        lastValue = findViewById(R.id.last_value)
        estimateValue = findViewById(R.id.estimate_value)
        resultValue = findViewById(R.id.result_value)
        bottomSide = findViewById(R.id.bottom_side)
        // Captured before setData can recolour the views, because setBackgroundColor replaces the
        // background with a colour drawable and capturing afterwards would save the colour
        // instead.
        rowAreaBackground = rowArea?.background?.constantState
        bottomSideBackground = bottomSide?.background?.constantState
    }

    fun setData(data: Map<String, String>, isBottomSide: Boolean) {
        val displayDate: String? = data["DISPLAY_DATE"]
        val displayWeekday: String? = data.get("DISPLAY_WEEKDAY")
        val displayTime: String? = data.get("DISPLAY_TIME")

        val displayCur: String? = data.get("DISPLAY_CUR")
        val displayCountryName: String? = data.get("DISPLAY_COUNTRY_NAME")
        val importance = data["IMPORTANCE"]
        val displayMoneyName: String? = data.get("DISPLAY_MON_NAME_COMP")
        val displayLast: String? = data.get("DISPLAY_LAST")
        val displayChange: String? = data.get("DISPLAY_CHANGE")
        val displayEstimate: String? = data.get("DISPLAY_ESTIMATE")
        val displayResult: String? = data.get("DISPLAY_RESULT")

        // A missing or unmapped DISPLAY_CUR falls back to the "NON" entry, and the !! throws if
        // that entry is also absent.
        val flag: Int? = ImageCache.shared.FLAGS[displayCur]
        if (flag != null) {
            symbolImage?.setImageResource(flag)
        } else {
            symbolImage?.setImageResource(ImageCache.shared.FLAGS["NON"]!!)
        }

        // Null parts print as "null" through the string template; e.g. date "3/5", weekday "(Tue)"
        // and time "21:30" give "3/5(Tue) 21:30".
        economicTime?.text = "${displayDate}${displayWeekday} ${displayTime}"
        symbolName?.text = displayCountryName
        // "1" shows one star, "2" shows two, and any other value, null included, shows none;
        // INVISIBLE keeps the stars' layout space so the other views don't shift.
        when (importance) {
            "1" -> {
                importanceStar1Image?.visibility = View.VISIBLE
                importanceStar2Image?.visibility = View.INVISIBLE
            }
            "2" -> {
                importanceStar1Image?.visibility = View.VISIBLE
                importanceStar2Image?.visibility = View.VISIBLE
            }
            else -> {
                importanceStar1Image?.visibility = View.INVISIBLE
                importanceStar2Image?.visibility = View.INVISIBLE
            }
        }
        contentName?.text = displayMoneyName

        // Prefer the change value; fall back to the last value when it is missing
        var tempLast = if (displayChange.isNullOrEmpty()) displayLast ?: "" else displayChange
        // e.g. change "" with last "0.3" shows "0.3", and if both are null the field is set to an
        // empty string.
        lastValue?.text = tempLast
        estimateValue?.text = displayEstimate
        resultValue?.text = displayResult
        // DISPLAY_ROW_COLOR must be present or the !! throws; any non-empty value turns the row
        // red, and an empty value restores the original background.
        if (data["DISPLAY_ROW_COLOR"]!!.isNotEmpty()) setBackgroundRed() else rowArea?.background = rowAreaBackground?.newDrawable()
        // The bottom area is reset the same way, so a row reused after being the bottom side does
        // not keep the yellow.
        if (isBottomSide) setBottomSideYellow() else bottomSide?.background = bottomSideBackground?.newDrawable()
    }

    fun setBackgroundRed() {
        rowArea?.setBackgroundColor(Color.parseColor("#541215"))
    }

    fun setBottomSideYellow() {
        bottomSide?.setBackgroundColor(Color.parseColor("#FFFF00"))
    }

}
