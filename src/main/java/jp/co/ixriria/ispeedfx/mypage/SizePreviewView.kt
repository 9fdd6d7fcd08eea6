/*
 * Draws a size preview. The view is split into a grid of maximumGXSize by maximumGYSize cells, and
 * a block of gxSize by gySize filled cells is centered in it. The block is pale yellow when canPut
 * is true and dark gray otherwise. Each size and flag setter calls invalidate, so the view redraws
 * after every change.
 */
package jp.co.ixriria.ispeedfx.mypage

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat

/**
 * パネルのプレビュー
 * gxSize, gySize;   現在の大きさ
 * maximumGXSize, maximumGYSize; 最大の大きさ
 * panelColor; 色
 * canPut; 追加可能かどうか
 */
class SizePreviewView: View {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var gxSize = 0
        set(newValue) {
            field = newValue
            invalidate()
        }
    var gySize = 0
        set(newValue) {
            field = newValue
            invalidate()
        }
    var panelColor = Color.YELLOW
    var maximumGXSize = 2
        set(newValue) {
            field = newValue
            invalidate()
        }

    var maximumGYSize = 5
        set(newValue) {
            field = newValue
            invalidate()
        }

    var canPut: Boolean = true
        set(newValue) {
            field = newValue
            invalidate()
        }

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gap = 1.dpToPxFloat()
        // The cells divide the view evenly. For example, a view 200 px wide with maximumGXSize 2
        // gives cellX 100, and a block one cell wide then starts at baseLeft 50.
        val cellX = width.toFloat() / maximumGXSize.toFloat()
        val cellY = height.toFloat() / maximumGYSize.toFloat()

        val fullPath = Path()
        paint.color = if (canPut) Color.rgb(255, 255, 153) else Color.rgb(0x44, 0x44, 0x44)
        paint.style = Paint.Style.FILL
        val baseLeft = (width.toFloat() - gxSize * cellX) / 2f
        val baseTop = (height.toFloat() - gySize * cellY) / 2f

        for (x in 0 until gxSize) {
            for (y in 0 until gySize) {
                // Each cell is inset by the 1 dp gap on the left and top, and by twice that on the
                // right and bottom. All cells go into one path, which is drawn in a single call.
                fullPath.addRect(
                    baseLeft + (cellX * x) + gap,
                    baseTop + (cellY * y) + gap,
                    baseLeft + (cellX * x) + cellX - gap * 2f,
                    baseTop + (cellY * y) + cellY - gap * 2f,
                    Path.Direction.CW
                )
            }
        }
        canvas.drawPath(fullPath, paint)
    }
}
