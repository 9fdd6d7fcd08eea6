/*
 * A list row that shows a single line of text and cannot be selected. It takes its colour from the
 * current skin and can indent its label on request.
 */
package jp.co.ixriria.ispeedfx.alert

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.TextView
import androidx.media.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NotifySettingTextRow : NGListRow {

    var textLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()
        // The label is found once here; the other methods use this reference.
        textLabel = findViewById(R.id.text)

        canSelectRow = false
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        // Reapplied on each skin update so the text follows the current theme.
        textLabel?.setTextColor(Skin.basic)
    }

    fun doLabelIndent() {
        (textLabel?.layoutParams as ViewGroup.MarginLayoutParams).run {
            val p = 8.dpToPx()
            // Adds 8dp to the current left margin, so 16dp becomes 24dp. Setting the params again
            // applies the new margin.
            setMargins(leftMargin + p, topMargin, rightMargin, bottomMargin)
            textLabel?.layoutParams = this
        }
    }
}
