/*
 * A list row that shows one mini-chart configuration as two buttons, one for the target (symbol,
 * period, bid/ask) and one for chart settings, and reports taps to a listener. The child views are
 * looked up only in onAttachedToWindow, and the record setter is what fills in the button texts
 * and click handlers. A record can therefore be assigned before attachment, and attachment re-runs
 * the setter to apply it.
 */
package jp.co.ixriria.ispeedfx.multichart

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.localized
import jp.co.ixriria.ispeedfx.ng.MiniChartConfig
import jp.co.ixriria.ispeedfx.ng.symbol

class MultiChartListConfigRow : LinearLayout {

    interface Listener {
        fun onTapTarget(sender: MultiChartListConfigRow)
        fun onTapChartConfig(sender: MultiChartListConfigRow)
    }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    var listener: Listener? = null

    var dragger: ImageView? = null

    var targetButton: Button? = null
    var chartConfigButton: Button? = null

    var paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        dragger = findViewById(R.id.dragger)
        targetButton = findViewById(R.id.target)
        chartConfigButton = findViewById(R.id.chart_config)

        dragger?.setImageResource(R.drawable.img_dragger)

        onUpdateSkin()
        // Re-running the setter with the stored value fills the buttons now that they exist,
        // because a record set before attachment only stored the field while the buttons were
        // still null.
        record = record
    }

    private fun onUpdateSkin() {
    }

    var record: MiniChartConfig? = null
        set(value) {
            // The field is stored even when the value is null or has no symbol. In those cases the
            // buttons keep whatever text and click handlers they had before.
            field = value
            if (value == null) {
                return
            }
            // If the currency pair code resolves to no symbol, the setter stops here and the
            // display is not updated.
            val symbol = value.currencyPairCode.symbol() ?: return
            val name = "${symbol.name} ${value.period.labelString} ${value.bidAsk.labelString}"
            val chartConfigString = "${value.barType.localized}\n${value.technicalLabelString}"

            targetButton?.text = name
            chartConfigButton?.text = chartConfigString

            // Each listener call passes this row, so one listener shared by several rows can tell
            // which row was tapped.
            targetButton?.setOnClickListener { listener?.onTapTarget(this) }
            chartConfigButton?.setOnClickListener { listener?.onTapChartConfig(this) }
        }

}
