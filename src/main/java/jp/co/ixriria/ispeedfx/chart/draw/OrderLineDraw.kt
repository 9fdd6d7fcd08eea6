/*
 * Draws one leg of a pending order on a chart as a horizontal price line with two labels. draw
 * maps the order price through the Y coordinate snapshot and the X logical range, then draws a
 * price label to the right of the plot and strokes the line, dashed when beforeLine is set. It
 * then draws a tag at the left edge whose text comes from getTextFromOrder, or the price while the
 * line is moving. One Paint is reused by every step, so each step sets the style and colour it
 * needs, and properties it leaves alone (strokeWidth, textSize, pathEffect) carry over to later
 * steps and later calls.
 */
package jp.co.ixriria.ispeedfx.chart.draw

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF

import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment as CanvasTextAlignment
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.ng.OCOPattern
import jp.co.ixriria.ispeedfx.order.model.Order
import jp.co.ixriria.ispeedfx.order.model.OrderKind

/**
 * value is the price in Y logical units and formatter turns it into the label text; id picks which
 * leg of orderData getTextFromOrder describes (1 and 2 for OCO and IFD, up to 3 for IFO).
 */
class OrderLineDraw(
    val xCoord: Coordinate.X,
    val yCoord: Coordinate.Y,
    val value: Double,
    val formatter: (Double) -> String,
    val orderData: Order,
    val id: Int,
    val visible: Boolean = true,
    val moving: Boolean = false,
    val beforeLine: Boolean = false
) : Drawable {

    /**
     * Label height in pixels; draw also sets the text size to half of it.
     */
    private val height = dpToPxFloat(20)

    /**
     * These are public and mutable so callers can restyle the labels after construction; draw
     * reads them on every call.
     */
    var labelTextColor = Color.BLACK
    var labelBackgroundColor = Color.RED
    var helperLabelBackgroundColor = Color.RED

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {
        with(xCoord.snapshot()) {
            // The line spans the X logical range in view pixels, and maxX is also where the price
            // label starts, so the label fills the space between the plot's right edge and the
            // canvas edge.
            val minX = logicalToView(xCoord.logical.min).toFloat()
            val maxX = logicalToView(xCoord.logical.max).toFloat()

            val lineH = yCoord.snapshot().logicalToView(value).toFloat()
            // The label is vertically centred on the line: with height at 40 px and lineH at 300,
            // the rect spans 280 to 320.
            val labelRect = RectF(maxX, lineH - height / 2, canvas.width.toFloat(), lineH + height / 2)
            // Dash and gap length used for the dashed line when beforeLine is set.
            val request = dpToPxFloat(5)
            val newline = dpToPxFloat(0)
            // Nothing is drawn unless value lies from yCoord.logical.max up to, but not including,
            // yCoord.logical.min; prices outside that range produce neither the line nor the
            // labels.
            if (value >= yCoord.logical.max
                && value < yCoord.logical.min
            ) {
                val text = formatter(value)
                paint.apply {
                    style = Paint.Style.FILL
                    color = labelBackgroundColor
                }
                canvas.drawRect(labelRect, paint)

                paint.apply {
                    // strokeWidth is never reset, so the 3 px width also applies to the label
                    // outline and to the tag outline drawn later.
                    strokeWidth = 3.0f
                    style = Paint.Style.STROKE
                    color = labelBackgroundColor
                }
                if (beforeLine) {
                    paint.apply {
                        pathEffect = DashPathEffect(floatArrayOf(request, request), 0.0f)
                    }
                    canvas.drawLine(minX, lineH, maxX, lineH, paint)
                    paint.apply {
                        // This replaces the dash effect once the dashed line is drawn, and the
                        // paint keeps the replacement for the outlines that follow.
                        pathEffect = DashPathEffect(floatArrayOf(newline, newline), 0.0f)
                    }
                }
                else {
                    canvas.drawLine(minX, lineH, maxX, lineH, paint)
                }
                paint.apply {
                    // Text size is half the label height, for example 10 px for a 20 px label, and
                    // it stays set for measuring and drawing the tag text.
                    textSize = height * 0.5f
                    style = Paint.Style.FILL
                    color = labelTextColor
                }
                canvas.drawTextInRect(text, labelRect, CanvasTextAlignment.CENTER_MIDDLE, paint)

                paint.apply {
                    style = Paint.Style.STROKE
                    color = labelBackgroundColor
                }
                canvas.drawRect(labelRect, paint)

                // While the line is being moved, the helper label shows the price instead of the order type
                var textFromOrder = getTextFromOrder(orderData, id)
                if (moving) textFromOrder = text

                val r = Rect()
                // The text is measured with the textSize set for the price label, so the tag width
                // matches the size the text is drawn at.
                paint.getTextBounds(textFromOrder, 0, textFromOrder.length, r)
                // This adds 10 px of padding to the measured width: text 60 px wide gives a tag
                // body 70 px wide.
                val textLength = r.width() + 10f
                paint.apply {
                    style = Paint.Style.FILL
                    color = helperLabelBackgroundColor
                }
                // This is half the tag height. The tag is 20 dp tall like the price label, and its
                // pointed tip extends this far past the body.
                val arrow = dpToPxFloat(20) / 2
                canvas.run {
                    val path = Path()
                    path.reset()
                    // Outlines a five-point tag: a rectangle from x 0 to textLength, closed by a
                    // tip at textLength + arrow at the line's own height, so the tag points at the
                    // price line.
                    path.moveTo(0f, lineH + arrow)
                    path.lineTo(textLength, lineH + arrow)
                    path.lineTo(textLength + arrow, lineH)
                    path.lineTo(textLength, lineH - arrow)
                    path.lineTo(0f, lineH - arrow)
                    path.close()
                    drawPath(path, paint)

                    val helperRect = RectF(0f, lineH - arrow, textLength, lineH + arrow)
                    paint.apply {
                        color = labelTextColor
                    }
                    drawTextInRect(textFromOrder, helperRect, paint)

                    paint.apply {
                        style = Paint.Style.STROKE
                        color = helperLabelBackgroundColor
                    }
                    drawPath(path, paint)
                }
            }
        }
    }

    /**
     * Builds the tag text from the order kind, the leg id and that leg's execution condition or
     * OCO pattern. It returns an empty string when no branch matches, including for ids that are
     * not handled.
     */
    fun getTextFromOrder(orderData: Order, id: Int): String {
        var text = ""
        when (orderData.orderKind) {
            //通常
            OrderKind.NEW_LEAVE_ORDER -> {
                when (orderData.executionCondition1Value) {
                    ExecutionConditionCode.LIMIT -> {
                        text = getLocalized("OrderLineHelper_Order_Limit")
                    }
                    ExecutionConditionCode.STOP -> {
                        text = getLocalized("TransactionLineHelper_Order_Stop")
                    }
                    else -> {}
                }
            }
            //OCO
            OrderKind.NEW_OCO -> {
                // For OCO legs the pattern decides the label. With SELL_SELL or BUY_BUY, leg 1 is
                // labelled limit and leg 2 stop, while LIMIT_SELL_BUY labels both legs limit and
                // STOP_SELL_BUY labels both stop.
                when (id) {
                    1 -> {
                        when (orderData.ocoPatternValue) {
                            OCOPattern.SELL_SELL, OCOPattern.BUY_BUY, OCOPattern.LIMIT_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Limit")
                            }
                            OCOPattern.STOP_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Stop")
                            }
                            else -> {}
                        }
                    }
                    2 -> {
                        when (orderData.ocoPatternValue) {
                            OCOPattern.SELL_SELL, OCOPattern.BUY_BUY, OCOPattern.STOP_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Stop")
                            }
                            OCOPattern.LIMIT_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Limit")
                            }
                            else -> {}
                        }
                    }
                }
            }
            //IFD
            OrderKind.NEW_IFD -> {
                when (id) {
                    1 -> {
                        when (orderData.executionCondition1Value) {
                            ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP -> {
                                text = getLocalized("OrderLineHelper_IFDP")
                            }
                            else -> {}
                        }
                    }
                    2 -> {
                        when (orderData.executionCondition2Value) {
                            // The settlement leg also accepts TRAIL, which the parent leg at id 1
                            // does not.
                            ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL -> {
                                text = getLocalized("OrderLineHelper_IFDC")
                            }
                            else -> {}
                        }
                    }
                }
            }
            //IFO
            OrderKind.NEW_IFO -> {
                when (id) {
                    1 -> {
                        when (orderData.executionCondition1Value) {
                            ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP -> {
                                text = getLocalized("OrderLineHelper_IFOP")
                            }
                            else -> {}
                        }
                    }
                    2 -> {
                        when (orderData.executionCondition2Value) {
                            ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP -> {
                                text = getLocalized("OrderLineHelper_IFOC")
                            }
                            else -> {}
                        }
                    }
                    // IFO has a third leg. Legs 2 and 3 share the same label key, and only leg 3
                    // accepts TRAIL.
                    3 -> {
                        when (orderData.executionCondition3Value) {
                            ExecutionConditionCode.LIMIT, ExecutionConditionCode.STOP, ExecutionConditionCode.TRAIL -> {
                                text = getLocalized("OrderLineHelper_IFOC")
                            }
                            else -> {}
                        }
                    }
                }
            }
            //リーブ返済
            OrderKind.SETTLEMENT_LEAVE_ORDER, OrderKind.SELECT_SETTLEMENT_LEAVE_ORDER -> {
                // Settlement leave orders add a TRAIL label that new leave orders lack.
                when (orderData.executionCondition1Value) {
                    ExecutionConditionCode.LIMIT -> {
                        text = getLocalized("OrderLineHelper_Order_Limit")
                    }
                    ExecutionConditionCode.STOP -> {
                        text = getLocalized("TransactionLineHelper_Order_Stop")
                    }
                    ExecutionConditionCode.TRAIL -> {
                        text = getLocalized("TransactionLineHelper_Order_Trail")
                    }
                    else -> {}
                }
            }
            //OCO返済
            OrderKind.SETTLEMENT_OCO, OrderKind.SELECT_SETTLEMENT_OCO_ORDER -> {
                // Uses the same leg and pattern mapping as the new OCO branch above.
                when (id) {
                    1 -> {
                        when (orderData.ocoPatternValue) {
                            OCOPattern.SELL_SELL, OCOPattern.BUY_BUY, OCOPattern.LIMIT_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Limit")
                            }
                            OCOPattern.STOP_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Stop")
                            }
                            else -> {}
                        }
                    }
                    2 -> {
                        when (orderData.ocoPatternValue) {
                            OCOPattern.SELL_SELL, OCOPattern.BUY_BUY, OCOPattern.STOP_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Stop")
                            }
                            OCOPattern.LIMIT_SELL_BUY -> {
                                text = getLocalized("OrderLineHelper_OCO_Limit")
                            }
                            else -> {}
                        }
                    }
                }
            }
            else -> {}
        }
        // An empty result still produces a tag body of 10 px padding with nothing inside.
        return text
    }

}
