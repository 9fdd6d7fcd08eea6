/*
 * Drives a row with a tappable area that asks the listener to pick a price from the chart.
 * Enabling goes through isEnabledChartPriceSetButton, which toggles the area and switches its
 * background shape and label between a lighter enabled palette and a darker disabled palette.
 * onInitRow finds the views, sets the localized label and reports taps as onTapChartPriceSet.
 */
package jp.co.ixriria.ispeedfx.order.row

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized

class OrderChartPriceSetRow : OrderRow {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * These are hex strings that Color.parseColor parses on each setter call, and the enabled
     * colours are lighter than the disabled ones.
     */
    val ENABLE_BUTTON_AREA_COLOR = "#535353"
    val ENABLE_BUTTON_TEXT_COLOR = "#FFFFFF"
    val DISABLE_BUTTON_AREA_COLOR = "#404040"
    val DISABLE_BUTTON_TEXT_COLOR = "#A6A6A6"

    var chartPriceSetButtonArea: LinearLayout? = null

    var chartPriceSetButtonText: TextView? = null

    var isEnabledChartPriceSetButton = false
        set(value) {
            // The value is stored even while the views are not yet found, so onInitRow can apply
            // it later.
            field = value

            this.chartPriceSetButtonArea?.isEnabled = value

            // Recolour the first shape of the button's state list background
            if (value) {
                // Each step is a safe cast, so if the background is not a state list of gradient
                // shapes, the background colour stays as it is while the text colour still
                // changes.
                val stateDrawable = this.chartPriceSetButtonArea?.background as? StateListDrawable
                val constantState = stateDrawable?.constantState as? DrawableContainer.DrawableContainerState
                // Only children[0] is recoloured, and the other state shapes keep the colours from
                // their drawables.
                val shape = constantState?.children?.get(0) as? GradientDrawable
                shape?.setColor(Color.parseColor(ENABLE_BUTTON_AREA_COLOR))
                this.chartPriceSetButtonText?.setTextColor(Color.parseColor(ENABLE_BUTTON_TEXT_COLOR))
            } else {
                val stateDrawable = this.chartPriceSetButtonArea?.background as? StateListDrawable
                val constantState = stateDrawable?.constantState as? DrawableContainer.DrawableContainerState
                val shape = constantState?.children?.get(0) as? GradientDrawable
                shape?.setColor(Color.parseColor(DISABLE_BUTTON_AREA_COLOR))
                this.chartPriceSetButtonText?.setTextColor(Color.parseColor(DISABLE_BUTTON_TEXT_COLOR))
            }
        }

    override fun onInitRow() {
        super.onInitRow()

        this.chartPriceSetButtonArea = findViewById(R.id.chart_price_set_button_area)
        this.chartPriceSetButtonText = findViewById(R.id.chart_price_set_button_text)

        this.chartPriceSetButtonText?.text = "SelectInChart".getLocalized()
        this.chartPriceSetButtonArea?.apply {
            // This applies a value set before the view lookup, which the setter could not pass to
            // the area at that time.
            isEnabled = this@OrderChartPriceSetRow.isEnabledChartPriceSetButton
            setOnClickListener {
                orderRowListener?.onTapChartPriceSet(row = this@OrderChartPriceSetRow)
            }
        }
    }
}
