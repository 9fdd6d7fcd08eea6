/*
 * Base list row showing a key label, a value label and an indent spacer. onInitRow looks the three
 * views up, onUpdateSkin colours the labels from Skin, and set fills them in. Rows built from it
 * never take selection.
 */
package jp.co.ixriria.ispeedfx.account

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

open class AccountRow : NGListRow {
    companion object {
        /**
         * Set to 30 dp per row; AccountButtonRow uses its own 60 dp value.
         */
        val rowHeight = dpToPx(30)
    }

    var indentView: View? = null
    var keyLabel: TextView? = null
    var valueLabel: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    override fun onInitRow() {
        super.onInitRow()
        indentView = findViewById<View>(R.id.indent)
        keyLabel = findViewById<TextView>(R.id.key)
        valueLabel = findViewById<TextView>(R.id.value)
        canSelectRow = false
    }

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        keyLabel?.setTextColor(Skin.keyText)
        valueLabel?.setTextColor(Skin.basic)
    }

    /**
     * Text is shown as given. The indent width is 5 + 10 × indentLevel dp, so level 0 gives 5 dp
     * and level 1 gives 15 dp. Assigning layoutParams back makes the view lay out again. If the
     * spacer's params are not LinearLayout params, the width stays as it was.
     */
    fun set(key: String, indentLevel: Int, value: String) {
        keyLabel?.text = key
        valueLabel?.text = value
        (indentView?.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.width = dpToPx(5 + (indentLevel * 10))
            indentView?.layoutParams = it
        }
    }
}
