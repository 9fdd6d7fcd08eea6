/*
 * A list row with a title label and a segmented control. onInitRow binds both by id, and
 * onUpdateSkin recolours the label and has the control apply the current skin itself.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class GenericSegmentedRow : NGListRow {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Neither override calls the base implementation. Both child fields stay null until this runs,
     * so the ?. calls in onUpdateSkin do nothing before then.
     */
    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        segmented = findViewById(R.id.segmented)
    }

    override fun onUpdateSkin() {
        mainTitleLabel?.setTextColor(Skin.basic)
        segmented?.updateSkin()
    }

    // --------------------------------------------------------------------------------
    // 子Viewたち
    // --------------------------------------------------------------------------------
    /** メインタイトルラベル */
    var mainTitleLabel: TextView? = null
    /** セグメンテッドコントロール */
    var segmented : SegmentedControl? = null
}
