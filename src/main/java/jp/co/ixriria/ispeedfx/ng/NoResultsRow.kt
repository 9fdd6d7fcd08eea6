/*
 * Builds a list row that cannot be selected and shows the fixed localized message "MSG_1400". Each
 * skin update recolors the message with Skin.light. The label is only found in onInitRow, so an
 * earlier onUpdateSkin call does nothing through its safe call.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.media.R

import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class NoResultsRow : NGListRow {
    var titleLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    override fun onInitRow() {
        super.onInitRow()

        titleLabel = findViewById(R.id.title)
        titleLabel?.text = getLocalized("MSG_1400")

        setCanSelectRow(false)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        titleLabel?.setTextColor(Skin.light)
    }
}
