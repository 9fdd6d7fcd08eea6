package jp.co.ixriria.ispeedfx.chart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.Env
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.illegalValueString

class LegendView : View {
  var title: String = ""
    set(value) {
      field = value
      invalidate()
    }
  var legends: List<Any> = emptyList()
    set(value) {
      field = value
      // Zero forces the next draw to remeasure the key column and resize the view.
      keyWidth = 0
      invalidate()
    }
  var values: Map<String, String> = emptyMap()
    set(value) {
      field = value
      invalidate()
    }

  val lineHeight = dpToPxFloat(13)
  val titleFGColor = Env.chartSkinColor("LegendTitleColor")
  val titleBGColor = Env.chartSkinColor("LegendTitleBackgroundColor")
  private var keyWidth: Int = 0

  private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

  constructor(context: Context) : super(context) { this.updateSkin() }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    this.updateSkin()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    this.updateSkin()
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
          super(context, attrs, defStyleAttr, defStyleRes) {
    this.updateSkin()
  }

  fun updateSkin() {
    this.setBackgroundColor(Env.chartSkinColor("LegendBackgroundColor"))
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    // A zero key width means this pass only measures and resizes, then returns without painting.
    // The next draw paints with the cached width. The width starts at 40dp and only grows, so it
    // never falls back to zero on its own.
    val keyWidth = if (this.keyWidth == 0) {
      var keyWidth: Float = dpToPxFloat(40)
      var hasLegend = false
      paint.textSize = lineHeight * 0.7f
      for (legend in legends) {
        when (legend) {
          is Legend -> {
            hasLegend = true
            keyWidth = keyWidth.coerceAtLeast(paint.measureText(legend.label))
          }
          is LegendTitle -> {
            // A title may extend up to 40dp past the key column before it widens that column.
            keyWidth = keyWidth.coerceAtLeast(
              paint.measureText(legend.title) - dpToPxFloat(40)  // タイトル幅からは40dp分を引いて比較する
            )
          }
        }
      }
      this.keyWidth = keyWidth.toInt()
      // 文字幅を再計算したのでサイズ調整
      (layoutParams as? FrameLayout.LayoutParams)?.run {
        // The extra 40dp leaves room for the value column, but only when there are Legend rows.
        width = this@LegendView.keyWidth + if (hasLegend) dpToPxFloat(40).toInt() else 0
        // Height is one line per entry; for example, 5 entries take 5 × 13dp.
        height = legends.size * lineHeight.toInt()
        // This resize applies only when the parent uses FrameLayout.LayoutParams; otherwise the
        // size is left unchanged.
        this@LegendView.layoutParams = this
      }
      invalidate()
      return
    } else this.keyWidth

    // Text fills 70% of a row; 13dp gives 9.1dp.
    paint.textSize = lineHeight * 0.7f
    for ((i, legend) in this.legends.withIndex()) {
      val top = i * lineHeight.toInt()
      when (legend) {
        is Legend -> {
          val rect = Rect(dpToPx(4), top, keyWidth, top + lineHeight.toInt())
          // A legend without a stroke style is drawn in the title colour.
          paint.color = legend.strokeStyle?.strokeColor ?: this.titleFGColor
          canvas.drawTextInRect(
            legend.label,  // label
            rect,
            CanvasTextAlignment.LEFT_MIDDLE,
            paint
          )
          // value
          rect.left = keyWidth
          rect.right = this.width - dpToPx(4)
          // A legend with no entry in values shows illegalValueString.
          val text = this.values[legend.legendID] ?: illegalValueString
          canvas.drawTextInRect(
            text,
            rect,
            CanvasTextAlignment.RIGHT_MIDDLE,
            paint
          )
        }
        is LegendTitle -> {
          // title
          val rect = Rect(dpToPx(4), top, width, top + lineHeight.toInt())
          paint.color = titleBGColor
          canvas.drawRect(rect, paint)
          paint.color = titleFGColor
          canvas.drawTextInRect(
            legend.title,
            rect,
            CanvasTextAlignment.LEFT_MIDDLE,
            paint
          )
        }
      }
    }
  }
}
