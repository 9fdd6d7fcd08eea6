/*
 * A list row that shows a "more" title: it finds its title view once at row setup, turns off row
 * selection, and recolors the title whenever the skin changes.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.media.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

// 「もっとみる」用の行クラス
class MoreRow : NGListRow {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var titleLabel: TextView? = null

    override fun onInitRow() {
        super.onInitRow()

        titleLabel = findViewById(R.id.title)

        setCanSelectRow(false)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()

        // If no title view was found at setup, this does nothing.
        titleLabel?.setTextColor(Skin.sectionHeaderText)
    }
}
