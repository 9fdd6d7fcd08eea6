/*
 * A list row with a title label and a button that cannot itself be selected. On init it looks up
 * the button by R.id.button and turns off row selection. On a skin update it colors the title with
 * Skin.basic. The button is the row's only interactive part.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class TFAMethodButtonRow: NGListRow {
    var titleLabel: TextView? = null
    var button: Button? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInitRow() {
        super.onInitRow()
        button = findViewById(R.id.button)
        canSelectRow = false
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        // This has an effect only once titleLabel has been assigned, because onInitRow looks up
        // only the button.
        titleLabel?.setTextColor(Skin.basic)
    }

}
