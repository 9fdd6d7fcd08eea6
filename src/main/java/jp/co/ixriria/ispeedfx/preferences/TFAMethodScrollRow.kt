/*
 * A non-selectable list row holding a text label and a scrolling area with a confirm-button layout
 * below it. On init it binds these views by id and records the combined height of the scroll view
 * and the button layout in a shared companion value. A skin update recolors the text with
 * Skin.basic.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class TFAMethodScrollRow: NGListRow {

    companion object {
        /**
         * This is shared by every instance, so each row's onInitRow overwrites the value left by
         * the previous one.
         */
        var rowHeight = 0
    }

    var textLabel: TextView? = null
    var scrollView: ScrollViewWithListener? = null
    var button: Button? = null

    var scrollInnerLayout: LinearLayout? = null
    var tfaConfirmButtonLayout: LinearLayout? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInitRow() {
        super.onInitRow()
        textLabel = findViewById(R.id.text)
        scrollView = findViewById(jp.co.welvevik.ispeed_fx.R.id.scroll)
        button = findViewById(jp.co.welvevik.ispeed_fx.R.id.button)
        scrollInnerLayout = findViewById(jp.co.welvevik.ispeed_fx.R.id.scroll_inner_layout)
        tfaConfirmButtonLayout = findViewById(jp.co.welvevik.ispeed_fx.R.id.tfa_confirm_button_layout)

        canSelectRow = false

        // These are the heights at init time, which are 0 for views not yet laid out. The !!
        // throws if either view is missing from the layout.
        rowHeight = scrollView?.height!! + tfaConfirmButtonLayout?.height!!
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        textLabel?.setTextColor(Skin.basic)
    }
}
