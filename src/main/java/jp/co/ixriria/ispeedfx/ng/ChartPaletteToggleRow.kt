/*
 * List row holding a title label and a palette switch, both looked up when the row initializes.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class ChartPaletteToggleRow : NGListRow {

    var mainTitleLabel: TextView? = null
    /**
     * Setting the title localizes it into the label. It must be non-null, and a value set before
     * onInitRow binds the label is not shown.
     */
    var mainTitle: String? = null
        set(v) {
            field = v
            mainTitleLabel?.text = v!!.getLocalized()
        }
    var switch: SwitchCompat? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInitRow() {
        super.onInitRow()

        mainTitleLabel = findViewById(R.id.main_title)
        mainTitleLabel?.setTextColor(Skin.basic)

        // The row itself cannot be selected.
        canSelectRow = false

        switch = findViewById(R.id.palette_use_switch)
    }
}
