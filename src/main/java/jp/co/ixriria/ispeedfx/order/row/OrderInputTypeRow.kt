/*
 * A standalone layout, not an OrderRow, that offers rate or pips input and exposes the choice as
 * the string constants PIPS and RATE. The control is looked up and relabelled each time the view
 * attaches, so get and set need an attach first.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class OrderInputTypeRow : LinearLayout {
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    lateinit var segmented: SegmentedControl

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.segmented = findViewById(R.id.segmented)

        this.segmented.items = (listOf(
            "OrderStreamingInputByRate".getLocalized(),
            "OrderStreamingInputByPips".getLocalized()
        ))
    }

    fun get(): String =
        when (segmented.selectedIndex) {
            1 -> PIPS
            else -> RATE
        }

    fun set(type: String) {
        // Any string other than PIPS selects index 0, so set("x") followed by get() returns
        // "Rate".
        when {
            (type == PIPS) -> segmented.selectedIndex = 1
            else -> segmented.selectedIndex = 0
        }
    }

    companion object {
        const val PIPS = "Pips"
        const val RATE = "Rate"
    }
}
