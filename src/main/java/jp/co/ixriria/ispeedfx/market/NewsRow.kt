/*
 * Displays one NewsRecord as a list row. Setting news writes its date, headline and source name
 * into the two labels and picks the headline color. The labels are looked up in onInitRow, so a
 * value assigned before that only stores the field and leaves the labels untouched.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.foundation.extension.toStringMDHM
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NewsRow: NGListRow {

    var headlineLabel: TextView? = null
    var newsSourceLabel: TextView? = null

    /** ニュースデータ */
    var news: NewsRecord? = null
        set(value) {
            field = value

            // A null record shows the illegal-value text, clears the source and uses the fixed
            // highlight color. It then returns from the setter, which skips the formatting below.
            val actualValue = value ?: run {
                headlineLabel?.text = getIllegalValueString()
                newsSourceLabel?.text = null
                headlineLabel?.setTextColor(Color.parseColor("#FF5555"))
                return
            }

            headlineLabel?.text = "【${actualValue.bodyDate.toStringMDHM("-")}】 ${actualValue.headline}"
            newsSourceLabel?.text = actualValue.sourceName

            // Only a flag of exactly 0 gets the skin's strong color. Every other value, negatives
            // included, uses the fixed highlight color.
            if (actualValue.redTextFlag == 0) {
                headlineLabel?.setTextColor(Skin.strong)
            } else {
                headlineLabel?.setTextColor(Color.parseColor("#FF5555"))
            }
        }

    /** 行の高さを返す */
    companion object {
        val rowHeight = 48.dpToPx()
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        headlineLabel = findViewById(R.id.headline)
        newsSourceLabel = findViewById(R.id.news_source)
    }
}
