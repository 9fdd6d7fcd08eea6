package jp.co.ixriria.ispeedfx.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class NGCurrentPriceView : HorizontalScrollView {
  constructor(context: Context) : super(context)
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
    context,
    attrs,
    defStyleAttr,
    defStyleRes
  )

  var label: String = ""
    set(value) {
      field = value
      invalidate()
    }
  var labelTextColor = getSkinColor("MiniChartCurrentPriceForegroundColor")
  var labelBackgroundColor = getSkinColor("MiniChartCurrentPriceBackgroundColor")

  private val LABEL_WIDTH = dpToPxFloat(50)
  private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val path = Path()

  override fun onDraw(canvas: Canvas) {

    val paint = this.paint
    val w = this.width.toFloat()
    val h = this.height.toFloat()
    val halfHeight = h / 2f
    // The label occupies the rightmost 50dp; the price line runs left of it.
    val leftX = w - LABEL_WIDTH

    paint.style = Paint.Style.FILL
    paint.color = labelBackgroundColor
    paint.strokeWidth = 2f
    // The price line is drawn at mid-height in the label background colour.
    canvas.drawLine(0f, halfHeight, leftX, halfHeight, paint)

    // This traces a tag shape that points left at leftX. It reaches full height after halfHeight,
    // so a taller view has a longer point. The path is reset and reused on every draw.
    path.reset()
    path.moveTo(leftX, halfHeight)
    path.lineTo(leftX + halfHeight, 0f)
    path.lineTo(w, 0f)
    path.lineTo(w, h)
    path.lineTo(leftX + halfHeight, h)
    path.close()
    canvas.drawPath(path, paint)

    // Text starts after the point, so its usable width is 50dp minus half the height.
    val labelRect = RectF(leftX + halfHeight, 0f, w, h)

    paint.color = labelTextColor
    paint.textSize = labelRect.height() * 0.5f
    canvas.drawTextInRect(label, labelRect, CanvasTextAlignment.LEFT_MIDDLE, paint)
  }
}
