/*
 * List row that exposes a single button for callers to wire up.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.ng.listview.NGListRow

class ChartTargetRow : NGListRow {

    var button: Button? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The button is bound only here, so it stays null until the row initializes.
     */
    override fun onInitRow() {
        super.onInitRow()
        button = findViewById(R.id.button)
    }
}
