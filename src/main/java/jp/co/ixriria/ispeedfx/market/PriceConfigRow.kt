/*
 * Shows one MarketModel.Record as a row with a name label, a checkbox image and a drag handle, and
 * draws a divider along its bottom edge. The checked state is written straight into the record's
 * visible flag, so a tap on the touch area changes the record itself. Child views are found in
 * onAttachedToWindow, which then reassigns record so that data set earlier is drawn.
 */
package jp.co.ixriria.ispeedfx.market

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.extension.getIllegalValueString
import jp.co.ixriria.ispeedfx.ng.symbol

class PriceConfigRow : LinearLayout {

    var record: MarketModel.Record? = null
        set(value) {
            field = value
            val sym = value?.let { record -> symbol(record.currencyPairCode) }
            // sym is null when there is no record or when symbol() finds nothing for its code.
            // Setting isChecked to false here also writes visible = false into a record that
            // exists but has no symbol.
            if (sym == null) {
                nameLabel?.text = getIllegalValueString()
                checkBox?.setImageResource(R.drawable.select_off)
                isChecked = false
            } else {
                // Assigning through isChecked keeps the checkbox image in step with the record. It
                // writes the same visible value back.
                isChecked = record?.visible ?: false
                nameLabel?.text = sym.name
            }
        }

    var isChecked: Boolean = false
        set(value) {
            field = value
            record?.visible = value
            checkBox?.setImageResource(if (value) R.drawable.select_on_w else R.drawable.select_off)
        }

    var nameLabel: TextView? = null

    var checkBox: ImageView? = null

    // 下端の区切り線用
    private val paint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).also { paint: Paint ->
            paint.color = ContextCompat.getColor(context, R.color.tableViewCellBorderColor)
        }
    }
    var dragger: ImageView? = null

    /*-- Constructor --*/
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /*-- Public Method --*/

    /** スキンを更新する */
    fun onUpdateSkin() {
        nameLabel?.setTextColor(Skin.basic)
    }

    /*-- Override Method --*/
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // The line is drawn at height - 1 so it stays on the view's last pixel row.
        val bottomY = height - 1f
        canvas.drawLine(0f, bottomY, width.toFloat(), bottomY, paint)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        nameLabel = findViewById(R.id.name)

        checkBox = findViewById(androidx.appcompat.R.id.checkbox)

        dragger = findViewById(R.id.dragger)
        dragger?.setImageResource(R.drawable.img_dragger)

        findViewById<View?>(R.id.touch_area)?.let {
            it.isClickable = true
            it.setOnClickListener { isChecked = !isChecked }
        }

        onUpdateSkin()

        // Runs the record setter again now that the views exist. Without it, a record assigned
        // before attach would never reach the labels.
        record = record
    }
}
