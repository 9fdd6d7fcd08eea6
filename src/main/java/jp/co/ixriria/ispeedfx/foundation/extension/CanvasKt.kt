/*
 * Draws text and bitmaps placed by a point or rectangle, shrinking the paint's text size when text
 * would overflow the rectangle. Rect overloads convert to RectF and delegate, and the canvas-first
 * functions only forward to the extensions. The passed Paint is changed: textAlign is set to LEFT
 * and left that way, while textSize is changed only for the duration of a call and then restored.
 */
package jp.co.ixriria.ispeedfx.foundation.extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment

/**
 * Centres horizontally using measureText and vertically by moving the baseline by half of ascent
 * plus descent; with ascent -30 and descent 10 the baseline lands at y + 10.
 */
fun Canvas.drawTextInCenter(text: String, x: Float, y: Float, paint: Paint) {
    val fontMetrics = paint.fontMetrics
    val textWidth = paint.measureText(text)
    val textCenterY = y - (fontMetrics.ascent + fontMetrics.descent) / 2
    paint.textAlign = Paint.Align.LEFT
    drawText(text, x - textWidth / 2, textCenterY, paint)
}

/**
 * A null source rectangle draws the whole bitmap, stretched to fill rect without keeping its
 * aspect ratio.
 */
fun Canvas.drawBitmpInRect(bitmap: Bitmap, rect: RectF, paint: Paint) {
    drawBitmap(bitmap, null, rect, paint)
}

fun Canvas.drawBitmpInRect(bitmap: Bitmap, rect: Rect, paint: Paint) {
    drawBitmpInRect(bitmap, rect.toRectF(), paint)
}

/**
 * Only the width is checked: text that fits is centred as-is, otherwise the size is scaled by rect
 * width over bounds width with a 5% margin, e.g. size 40, bounds 200, rect 100 gives 19.
 */
fun Canvas.drawTextInRect(text: String, rect: RectF, paint: Paint) {
    val bounds = Rect()
    paint.getTextBounds(text, 0, text.length, bounds)

    if (bounds.width() <= rect.width()) {
        drawTextInCenter(text, rect.centerX(), rect.centerY(), paint)
    } else {
        val oldSize = paint.textSize
        paint.textSize = rect.width() * oldSize / bounds.width() * 0.95f
        val fontMetrics = paint.fontMetrics
        val textWidth = paint.measureText(text)
        val textCenterY = rect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2
        paint.textAlign = Paint.Align.LEFT
        drawText(text, rect.centerX() - textWidth / 2, textCenterY, paint)
        // Restoring the size leaves the caller's paint as it was apart from textAlign.
        paint.textSize = oldSize
    }
}

fun Canvas.drawTextInRect(text: String, rect: Rect, paint: Paint) {
    drawTextInRect(text, rect.toRectF(), paint)

}

fun Canvas.drawTextInRect(text: String, rect: Rect, textAlignment: Int, paint: Paint) {
    drawTextInRect(text, rect.toRectF(), textAlignment, paint)
}

/**
 * Empty text draws nothing. The width pass and the height pass each shrink the size and
 * re-measure, so the height check sees bounds that are already narrowed. The baseline is placed at
 * rect.bottom for bottom, at centerY plus half the bounds height for middle, and at top plus the
 * bounds height otherwise.
 */
fun Canvas.drawTextInRect(text: String, rect: RectF, textAlignment: Int, paint: Paint) {
    if (text.isEmpty()) return
    val oldSize = paint.textSize
    val textRect = Rect()
    paint.getTextBounds(text, 0, text.length, textRect)

    if (rect.width() < textRect.width()) {
        paint.textSize = paint.textSize * rect.width() / textRect.width() * 0.95f
        paint.getTextBounds(text, 0, text.length, textRect)
    }

    if (rect.height() < textRect.height()) {
        paint.textSize = paint.textSize * rect.height() / textRect.height() * 0.95f
        paint.getTextBounds(text, 0, text.length, textRect)
    }

    paint.getTextBounds(text, 0, text.length, textRect)
    val textWidth = textRect.width()
    val textHeight = textRect.height()

    val x = when {
        CanvasTextAlignment.isRight(textAlignment) -> rect.right - textWidth
        CanvasTextAlignment.isCenter(textAlignment) -> rect.centerX() - textWidth / 2
        else -> rect.left
    }

    val y = when {
        CanvasTextAlignment.isBottom(textAlignment) -> rect.bottom
        CanvasTextAlignment.isMiddle(textAlignment) -> rect.centerY() - textHeight / 2 + textHeight
        else -> rect.top + textHeight
    }

    drawText(text, x, y, paint)

    // Restores the caller's text size only when a shrink pass changed it.
    if (paint.textSize != oldSize) paint.textSize = oldSize
}

// the forms that take the canvas as the first argument
@JvmName("drawTextInRectOf")
fun drawTextInRect(canvas: Canvas, text: String, rect: RectF, paint: Paint) = canvas.drawTextInRect(text, rect, paint)
/**
 * Each of these has the same JVM signature as the matching extension, whose receiver becomes the
 * first parameter, so JvmName renames them to avoid a clash; the overloads still differ by
 * parameter types.
 */
@JvmName("drawTextInRectOf")
fun drawTextInRect(canvas: Canvas, text: String, rect: Rect, paint: Paint) = canvas.drawTextInRect(text, rect, paint)
@JvmName("drawTextInRectOf")
fun drawTextInRect(canvas: Canvas, text: String, rect: RectF, textAlignment: Int, paint: Paint) = canvas.drawTextInRect(text, rect, textAlignment, paint)
@JvmName("drawTextInRectOf")
fun drawTextInRect(canvas: Canvas, text: String, rect: Rect, textAlignment: Int, paint: Paint) = canvas.drawTextInRect(text, rect, textAlignment, paint)
@JvmName("drawBitmpInRectOf")
fun drawBitmpInRect(canvas: Canvas, bitmap: Bitmap, rect: RectF, paint: Paint) = canvas.drawBitmpInRect(bitmap, rect, paint)
@JvmName("drawBitmpInRectOf")
fun drawBitmpInRect(canvas: Canvas, bitmap: Bitmap, rect: Rect, paint: Paint) = canvas.drawBitmpInRect(bitmap, rect, paint)
