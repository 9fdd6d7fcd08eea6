/*
 * Canvas extension functions that draw a price as three text pieces scaled to a rect's height, and
 * small rounded badges carrying a localized letter. Every badge helper funnels into drawMark and
 * differs only in its label and colors. All functions overwrite the caller's Paint style, color
 * and textSize, and drawMark also its strokeWidth, so callers must not expect the paint to be
 * unchanged afterwards.
 */
package jp.co.ixriria.ispeedfx.ng

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.PriceParts
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.TickIndicator
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.getSkinColor
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.foundation.extension.getTextBounds
import jp.co.ixriria.ispeedfx.foundation.extension.setMargin
import jp.co.ixriria.ispeedfx.foundation.extension.setMarginWithRatio
import jp.co.ixriria.ispeedfx.foundation.extension.toRectF

/**
 * Text sizes are 35%, 75% and 55% of the rect height for the left, center and right pieces. Every
 * piece is placed from rect.left plus a horizontal offset, and the center piece sits in a slot one
 * height wide that starts 0.8 heights in.
 */
fun Canvas.drawThreePartPrice(rect: Rect, price: Double, decimalDigits: Int, indicator: TickIndicator, paint: Paint) {
    val parts = PriceParts()
    parts.decimalDigits = decimalDigits
    parts.price = price
    val leftString = parts.leftPart
    val centerString = parts.centerPart
    val rightString = parts.rightPart
    val width = rect.width()
    val height = rect.height()
    // Horizontal offset: for width 200 and height 40 it is 200/2 - 40 = 60, and when the height
    // exceeds half the width it clamps to 0.
    val decPointWidth = Math.max(width / 2f - height, 0f)
    var left = rect.left.toFloat()
    var top = rect.top.toFloat()
    left += decPointWidth
    val righthalfWidth = height * 1f
    var bounds = Rect()
    paint.style = Paint.Style.FILL
    paint.color = Skin.neutral
    paint.textSize = height * 0.35f
    bounds = paint.getTextBounds(leftString)
    val x1 = left + height * 0.8f - bounds.width()
    // Baseline that puts the text bottom on the rect's bottom, measured from rect.top, which is
    // added at draw time.
    val y1 = height - bounds.height() - bounds.top
    // Shared lift of 20% of the height, truncated to whole pixels: for height 40 every piece is
    // raised 8 pixels.
    val up = (height * 0.2).toInt().toFloat()
    drawText(leftString, x1, y1 - up + top, paint)

    paint.textSize = height * 0.55f
    bounds = paint.getTextBounds(rightString)
    val x3 = left + height * 0.8f + righthalfWidth
    val y3 = height - bounds.height() - bounds.top - up
    drawText(rightString, x3, y3 + top, paint)

    paint.textSize = height * 0.75f
    bounds = paint.getTextBounds(centerString)
    val x2 = left + height * 0.8f + (righthalfWidth - bounds.width()) / 2
    val y2 = height - bounds.height() - bounds.top - up
    // Only the center piece takes the tick-indicator color, so it must be drawn after the two
    // neutral pieces.
    paint.color = App.preferences.getColorForTickIndicator(indicator)
    drawText(centerString, x2, y2 + top, paint)
}

/**
 * Draws a filled rounded rect with 2 dp corners and a 1 px skin border, then reuses the same
 * RectF, inset by 20% of its width and height, as the text box. The text size is 70% of the height
 * before the inset.
 */
fun Canvas.drawMark(rect: Rect, marginRatio: Float, text: String, backgroundColor: Int, textColor: Int, paint: Paint) {

    val thickness = 1f

    paint.strokeWidth = thickness
    val round = dpToPxFloat(2)

    val fillRect = rect.toRectF()
    fillRect.setMarginWithRatio(marginRatio, marginRatio)

    paint.style = Paint.Style.FILL
    paint.color = backgroundColor
    drawRoundRect(fillRect, round, round, paint)

    paint.style = Paint.Style.STROKE
    paint.color = getSkinColor("MarkBorderColor")
    drawRoundRect(fillRect, round, round, paint)

    val margin = 0.2f

    val w = fillRect.width()
    val h = fillRect.height()
    fillRect.setMargin(w * margin, h * margin)

    paint.textSize = h * 0.7f
    paint.style = Paint.Style.FILL

    paint.color = textColor
    drawTextInRect(text, fillRect, paint)
}

fun Canvas.drawHighMark(rect: Rect, marginRatio: Float = 0f, paint: Paint) {
    drawMark(rect, marginRatio, "H".getLocalized(),
            Skin.highBG,
            getSkinColor("HighTextColor"),
            paint)
}

fun Canvas.drawLowMark(rect: Rect, marginRatio: Float = 0f, paint: Paint) {
    drawMark(rect, marginRatio, "L".getLocalized(),
            Skin.lowBG,
            getSkinColor("LowTextColor"),
            paint)
}

fun Canvas.drawOpenMark(rect: Rect, marginRatio: Float = 0f, paint: Paint) {
    drawMark(rect, marginRatio, "O".getLocalized(),
            getSkinColor("OpenColor"),
            getSkinColor("OpenTextColor"),
            paint)
}

/**
 * Shares its colors with drawDiffMark, and the two differ only in the label, D versus D2.
 */
fun Canvas.drawDayDiffMark(rect: Rect, marginRatio: Float = 0f, paint: Paint) {
    drawMark(rect, marginRatio, "D".getLocalized(),
            getSkinColor("DiffColor"),
            getSkinColor("DiffTextColor"),
            paint)
}

fun Canvas.drawDiffMark(rect: Rect, marginRatio: Float = 0f, paint: Paint) {
    drawMark(rect, marginRatio, "D2".getLocalized(),
            getSkinColor("DiffColor"),
            getSkinColor("DiffTextColor"),
            paint)
}
