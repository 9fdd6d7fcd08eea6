/*
 * A list row with a main title and a subtitle, exposed as string properties over the two labels
 * looked up at init. It also holds a shared 44 dp row height converted to pixels.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class PreferenceRow : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var mainTitleLabel: TextView? = null
    var subTitleLabel: TextView? = null

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        subTitleLabel = findViewById(R.id.sub_title)
    }

    /**
     * If the label is null, toString on the null text returns the string "null" rather than null.
     */
    var mainTitle: String?
        get() = mainTitleLabel?.text.toString()
        set(v) {
            mainTitleLabel?.text = v
        }
    var subTitle: String?
        get() = subTitleLabel?.text.toString()
        set(v) {
            subTitleLabel?.text = v
        }

    companion object {
        /**
         * Converted once when the companion object is initialised, then reused by every caller.
         */
        val rowHeight = 44.dpToPx()
    }
}
