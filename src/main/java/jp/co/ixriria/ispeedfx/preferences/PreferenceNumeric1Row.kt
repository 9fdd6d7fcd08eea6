/*
 * A list row with a title and a numeric input control. Both views are looked up during row
 * initialisation. On skin updates the title takes the skin's basic colour and the input restyles
 * itself through its updateSkin extension.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.updateSkin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow
import jp.co.ixriria.ispeedfx.ng.numeric.NumericInput

class PreferenceNumeric1Row : NGListRow {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    var mainTitleLabel: TextView? = null
    var input: NumericInput? = null

    override fun onInitRow() {
        mainTitleLabel = findViewById(R.id.main_title)
        input = findViewById(R.id.input)
    }

    override fun onUpdateSkin() {
        mainTitleLabel?.setTextColor(Skin.basic)
        // The NumericInput handles its own colours, so this row does not set them one by one.
        input?.updateSkin()
    }
}
