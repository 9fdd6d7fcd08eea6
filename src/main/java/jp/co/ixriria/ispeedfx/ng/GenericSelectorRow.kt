/*
 * A list row that shows only a main title. The mainTitle setter stores the text and copies it to
 * the label once onInitRow has bound it, and onUpdateSkin recolours that label after the base
 * class skin update.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

open class GenericSelectorRow : NGListRow {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /** メインタイトル */
    var mainTitle: String? = null
        set(value) {
            field = value
            // Before onInitRow the label is null, so the text is only stored here and is not
            // copied over later.
            mainTitleLabel?.text = value
        }

    // --------------------------------------------------------------------------------
    // 子Viewたち
    // --------------------------------------------------------------------------------
    /** メインタイトルラベル */
    var mainTitleLabel: TextView? = null

    override fun onInitRow() {
        super.onInitRow()
        mainTitleLabel = findViewById(R.id.main_title)
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        mainTitleLabel?.setTextColor(Skin.basic)
    }

    companion object {
        /** 行の高さ共通 */
        val rowHeight = dpToPx(50)
    }
}
