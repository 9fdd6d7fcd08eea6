/*
 * Draws a horizontal dashed cross line at a given value across the chart's plot width, with a
 * filled value label from the line's right end to the canvas edge. It can also draw a helper copy
 * of the label at the left edge and a plus icon near the right end. Both coordinate systems are
 * snapshotted at the start of draw and map logical values to view pixels. One Paint is reused for
 * every step, so each step sets the style and colour it needs before drawing.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF

import androidx.appcompat.content.res.AppCompatResources

import java.util.concurrent.atomic.AtomicBoolean

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Drawable
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect

class ValueCrossLineDrawV4(
    /**
     * X 座標系.
     */
    val xCoord: Coordinate.X,

    /**
     * Y 座標系.
     */
    val yCoord: Coordinate.Y,

    /**
     * 値.
     */
    val value: Double,

    /**
     * 値の書式.
     */
    val formatter: (Double) -> String,

    /**
     * ヘルパーの表示.
     */
    val helper: AtomicBoolean,

    /**
     * 移動中.
     */
    val isMoving: Boolean = false,
) : Drawable {

    /**
     * ラベルの高さ.
     */
    private val height = 20.dpToPxFloat()

    /**
     * ヘルパーラベルの横幅.
     */
    private val helperWidth = 50.dpToPxFloat()

    /**
     * テキスト色.
     */
    private var labelTextColor = Color.BLACK

    /**
     * 背景色.
     */
    private var labelBackgroundColor = Color.parseColor("#FFCC00")

    /**
     * 背景色 ※ヘルパー側.
     */
    private var helperLabelBackgroundColor = Color.parseColor("#FFCC00")

    /**
     * The stroke width and dash effect set for the line remain on this Paint for the later fills
     * and text, and for the next draw call.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        // Snapshots are taken once, so left, right and top all come from the same transform.
        val xTransform = xCoord.snapshot()
        val yTransform = yCoord.snapshot()

        // The line spans from the view X of the logical minimum to that of the logical maximum.
        val left = xTransform.logicalToView(xCoord.logical.min)
        val right = xTransform.logicalToView(xCoord.logical.max)
        val top = yTransform.logicalToView(value)

        // The label is centred vertically on the line. For example, with height 40px and top at
        // 300, the rect runs from 280 to 320, ending at the canvas's right edge.
        val rect = RectF(
            right,
            top - height / 2,
            canvas.width.toFloat(),
            top + height / 2,
        )

        if (value < yCoord.logical.max || value >= yCoord.logical.min) return

        // The value is formatted once and reused for both the main label and the helper label.
        val label = formatter(value)

        // ラベル
        paint.style = Paint.Style.FILL
        paint.color = labelBackgroundColor
        canvas.drawRect(rect, paint)

        // クロスライン
        paint.strokeWidth = 3f
        paint.style = Paint.Style.STROKE

        // Dashes are 4dp on and 4dp off, with phase 0.
        val intervals = floatArrayOf(4.dpToPxFloat(), 4.dpToPxFloat())
        paint.pathEffect = DashPathEffect(intervals, 0f)

        canvas.drawLine(left, top, right, top, paint)

        // ラベルのテキスト
        paint.textSize = height * 0.5f
        paint.style = Paint.Style.FILL
        paint.color = labelTextColor
        canvas.drawTextInRect(
            label,
            rect,
            TextAlignment.CENTER_MIDDLE,
            paint,
        )

        // The flag is read on each draw, so a toggle made elsewhere takes effect on the next
        // redraw without rebuilding this object.
        if (helper.get()) {
            // ヘルパーの矩形
            val helperRect = RectF(
                0f,
                top - height / 2,
                helperWidth,
                top + height / 2,
            )
            paint.style = Paint.Style.FILL
            paint.color = helperLabelBackgroundColor
            canvas.drawRect(helperRect, paint)

            // ヘルパーのテキスト
            paint.color = labelTextColor
            canvas.drawTextInRect(
                label,
                helperRect,
                TextAlignment.CENTER_MIDDLE,
                paint,
            )
        }

        // The icon is skipped while the line is being moved.
        if (!isMoving) {
            // 50px 四方のアイコンをラインの右端から 15px 内側に置く
            val icon =
                AppCompatResources.getDrawable(App.context, R.drawable.button_plus_yellow_solid)
                    ?.mutate()
            // For example, right at 1000 and top at 300 give bounds of 935, 275, 985, 325. If the
            // resource lookup returns null, nothing is drawn.
            icon?.setBounds(
                (right - 15f - 50f).toInt(),
                (top - 50f / 2).toInt(),
                (right - 15f).toInt(),
                (top + 50f / 2).toInt()
            )
            icon?.draw(canvas)
        }
    }
}
