/*
 * A FrameLayout footer that, on every attach to a window, looks up its child with the date id and
 * keeps it as a TextView.
 */
package jp.co.ixriria.ispeedfx.ng

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R

class NGFooterView : FrameLayout {

    /**
     * Null before the first attach, and null after any attach that finds no child with the date
     * id.
     */
    var dateLabel: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        dateLabel = findViewById<View>(R.id.date) as TextView?
    }
}
