/*
 * A non-selectable list row showing one text view, looked up by the id text when the row is
 * initialised. Each skin update recolors that text with Skin.basic.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.media.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class TFASettingDeviceTextRow: NGListRow {
    var textLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInitRow() {
        super.onInitRow()
        textLabel = findViewById(R.id.text)

        // The row only displays text, so taps on it are not handled as selections.
        canSelectRow = false
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        textLabel?.setTextColor(Skin.basic)
    }
}
