package jp.co.ixriria.ispeedfx.multichart

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout

/**
 * The overlay that MultiChartItemView lays over its chart: four command buttons and a cancel
 * button, stacked in the middle. The command buttons carry the tags "0" to "3", which the item
 * view reads back as the command index.
 */
class MultiChartCommandView(context: Context) : LinearLayout(context) {
    var button1: Button? = null
    var button2: Button? = null
    var button3: Button? = null
    var button4: Button? = null
    var cancelButton: Button? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // Touches on the dimmed background stop here and do not reach the chart below.
        isClickable = true
        button1 = addButton("0")
        button2 = addButton("1")
        button3 = addButton("2")
        button4 = addButton("3")
        cancelButton = addButton(null)
    }

    private fun addButton(tag: String?): Button {
        val button = Button(context)
        button.tag = tag
        addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return button
    }
}
