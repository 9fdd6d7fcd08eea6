/*
 * Draws one table-style row as a grid of cells. Subclasses supply the column count, each column's
 * share of the width, the row count per column and a DisplayValue for each cell. onDraw walks the
 * columns from left to right, summing width fractions to place each one, and splits the height
 * evenly among at most two rows. A cell is drawn either as coloured, aligned text or as a bitmap
 * in an inset square at the column's left edge, and one shared paint is recoloured for each text
 * cell.
 */
package jp.co.ixriria.ispeedfx.inquiry

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.IndexPath
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawBitmpInRect
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.BuySellCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * テーブルタイプの View 用の基底クラス.
 */
abstract class InquiryRowView : View {

    /**
     * One cell: its text, colour and alignment, plus an optional bitmap that is drawn instead of
     * the text when present.
     */
    class DisplayValue(text: String?, val color: Int = Skin.basic,
                       textAlignment: Int = CanvasTextAlignment.CENTER,
                       val image: Bitmap? = null
    ) {
        companion object {
            fun left(text: String?, color: Int = Skin.basic): DisplayValue {
                return DisplayValue(text, color, CanvasTextAlignment.LEFT)
            }

            fun center(text: String?, color: Int = Skin.basic): DisplayValue {
                return DisplayValue(text, color, CanvasTextAlignment.CENTER)
            }

            fun right(text: String?, color: Int = Skin.basic): DisplayValue {
                return DisplayValue(text, color, CanvasTextAlignment.RIGHT)
            }

            /**
             * Builds an image-only cell whose text is empty and whose alignment is centre.
             */
            fun image(text: String?, color: Int = Skin.basic, image: Bitmap?): DisplayValue {
                return DisplayValue("", color, CanvasTextAlignment.CENTER, image)
            }
        }

        /**
         * A null text is stored as an empty string, so drawing never receives null.
         */
        val text = text ?: ""
        /**
         * Only the horizontal part of the given alignment is kept, and MIDDLE is OR-ed in, so
         * every cell is vertically centred in its row.
         */
        val textAlignment = CanvasTextAlignment.horizontalAlignment(textAlignment) or CanvasTextAlignment.MIDDLE
    }

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var page = 0
        set(value) {
            field = value
            invalidate()
        }

    abstract fun numberOfColumns(): Int
    /**
     * At most the first two rows of a column are drawn, because onDraw caps this count at 2 and
     * divides the height by it.
     */
    abstract fun numberOfRowsInColumn(column: Int): Int

    /**
     * This is a fraction of the view width, not pixels: onDraw multiplies it by the width and adds
     * it to the running offset, so the columns fill the row when the fractions sum to 1.
     */
    abstract fun columnWidth(column: Int): Float
    abstract fun title(indexPath: IndexPath): String?
    abstract fun displayValue(indexPath: IndexPath): DisplayValue?
    abstract fun setResultRow(row: BaseRow)

    /**
     * BUY maps to Skin.buy, SELL to Skin.sell, and any other code, null included, to Skin.basic;
     * the text is centred.
     */
    protected fun displayValueForBuySell(buySellName: String?, buySellType: BuySellCode?): DisplayValue {
        return DisplayValue.center(buySellName, when (buySellType) {
            BuySellCode.BUY -> Skin.buy
            BuySellCode.SELL -> Skin.sell
            else -> Skin.basic
        })
    }

    protected fun colorForPL(value: Double?): Int {
        return App.preferences.getColorForValue(value)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val height = this.height
        val width = this.width.toFloat()
        paint.textSize = dpToPxFloat(15).toFloat()
        @Suppress("LocalVariableName")
        var _x = 0f
        val n1 = this.numberOfColumns()
        for (i in 0..(n1 - 1)) {
            val colFraction = this.columnWidth(i)
            // For example, with a width of 300px, density 1 and fractions 0.5 and 0.5, the second
            // column has _x = 0.5, so _x1 = 149 and x = 148, and its text rect spans 149 to 297.
            val x = width * colFraction - dpToPx(2)
            val x2 = width * colFraction - dpToPxFloat(2)
            val _x1 = _x * width - dpToPx(1)
            val _x2 = _x * width - dpToPxFloat(1)
            val n2 = this.numberOfRowsInColumn(i).coerceAtMost(2)
            // This is integer division, so a height of 101 with two rows gives rows of 50px,
            // spanning -1..50 and 49..100.
            val rowHeight = height / n2
            val viewRect = Rect(_x1.toInt(), 0, x.toInt() + _x1.toInt(), 0)
            val imageRect = RectF(_x2, 0f, _x2 + x2, 0f)
            for (j in 0..(n2 - 1)) {
                val displayValue = this.displayValue(IndexPath(i, j))
                if (displayValue != null) {
                    viewRect.top = j * rowHeight - 1
                    viewRect.bottom = (j + 1) * rowHeight

                    if (displayValue.image == null) {
                        // draw text-mark
                        paint.color = displayValue.color
                        canvas.drawTextInRect(displayValue.text, viewRect, displayValue.textAlignment, paint)
                    } else {
                        // draw image
                        imageRect.top = (j * rowHeight - 1).toFloat()
                        imageRect.bottom = ((j + 1) * rowHeight).toFloat()
                        // square area whose side is the row height
                        val imageSize = imageRect.bottom - imageRect.top
                        imageRect.right = imageRect.left + imageSize
                        // For a 50px row at density 1 the square is 51 wide, and after the insets
                        // the image box runs 9..40 vertically and 31px from the column's left
                        // edge.
                        imageRect.top += dpToPxFloat(10)
                        imageRect.bottom -= dpToPxFloat(10)
                        imageRect.left += dpToPxFloat(0)
                        imageRect.right -= dpToPxFloat(20)
                        canvas.drawBitmpInRect(displayValue.image, imageRect, paint)
                    }
                }
            }
            // Advances the running fraction so the next column starts where this one ends.
            _x += colFraction
        }
    }
}
