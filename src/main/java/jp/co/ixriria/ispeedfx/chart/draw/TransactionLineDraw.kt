/*
 * Draws a horizontal price line for a position or order row across the chart's x range, with a
 * value label at the right edge and a help label at the left. draw maps the value to a view y
 * through snapshots of the shared coordinates and skips values outside the y range. It then paints
 * the right label, the line and the left label with one Paint, resetting style and color between
 * steps. The left label's text and shape depend on the row's type; for order history rows
 * getTextFromOrderHistory picks the text from the order pattern, trade type and execution
 * condition, and the shape becomes an arrow instead of a rounded tab.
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
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionList
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * row decides both the left label's text and its shape; moving swaps that text for the formatted
 * value, and beforeLine draws the line dashed.
 */
class TransactionLineDraw(
    val xCoord            : Coordinate.X,
    val yCoord            : Coordinate.Y,
    val value             : Double,

    val formatter         : (Double) -> String,
    val transactionType   : TransactionType,
    val transactionId     : Int,
    val uniqueNo          : Int,
    val visible           : Boolean = true,
    val row               : BaseRow,

    val moving            : Boolean = false,
    val beforeLine        : Boolean = false

) : Drawable {

    /**
     * Label height, 20dp; the right label, the left label and the rounded cap are all centered on
     * the line's y with this height, and the text size is half of it.
     */
    private val height     = 20.dpToPxFloat()
    /**
     * Colors are public so the owner can set them after construction; draw reads them on each
     * call. labelBackgroundColor fills the right label and also strokes the line and the label
     * border.
     */
    var labelTextColor: Int     = Color.BLACK
    var labelBackgroundColor:Int        = Color.RED
    var helperLabelBackgroundColor: Int = Color.RED
    /**
     * One Paint per instance is reused by every step of draw; each step sets the style and color
     * it needs, and later steps inherit the stroke width and text size set earlier.
     */
    private val paint      = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun draw(canvas: Canvas) {

        // Local snapshots shadow the properties and do the logical-to-view mapping, while the x
        // range and the y bounds below are still read from the live properties through this.
        val xCoord = xCoord.snapshot()
        val yCoord = yCoord.snapshot()

        // The line spans the x axis from its logical min to its logical max; the right label
        // starts at endX and runs to the canvas's right edge.
        val startX = xCoord.logicalToView(this.xCoord.logical.min)
        val endX = xCoord.logicalToView(this.xCoord.logical.max)
        val drawY = yCoord.logicalToView(value)

        val labelRect = RectF(
            endX,
            drawY - (height) / 2,
            canvas.width.toFloat(),
            drawY + (height) / 2
        )

        val fiveDp = 5.dpToPxFloat()

        // Only values in the half-open range [min, max) of the y axis are drawn; with min 100 and
        // max 110, a value of 110 is skipped and a value of 100 is drawn.
        if (value >= this.yCoord.logical.max) return
        if (value < this.yCoord.logical.min) return

        // From here value is the formatted text, shadowing the numeric property.
        val value = this.formatter(value)

        paint.style     = Paint.Style.FILL
        paint.color      = this.labelBackgroundColor
        canvas.drawRect(labelRect, paint)

        // Stroke width 3 set here also outlines the right label and the left shape below.
        paint.strokeWidth = 3f
        paint.style       = Paint.Style.STROKE
        paint.color       = this.labelBackgroundColor

        if (beforeLine) {
            // beforeLine draws the line with 5dp dashes and 5dp gaps.
            paint.pathEffect  = DashPathEffect(floatArrayOf(fiveDp, fiveDp), 0f)
            canvas.drawLine(startX, drawY, endX, drawY, paint)
            paint.pathEffect  = DashPathEffect(floatArrayOf(0.dpToPxFloat(), 0.dpToPxFloat()), 0f)
        } else {
            canvas.drawLine(startX, drawY, endX, drawY, paint)
        }

        // Text size is half the label height, 10dp; it stays set when the help text is measured
        // below, so the left label's width matches the drawn text.
        paint.textSize  = height * 0.5f
        paint.style     = Paint.Style.FILL
        paint.color      = labelTextColor
        canvas.drawTextInRect(
            value,
            labelRect,
            CanvasTextAlignment.CENTER_MIDDLE,
            paint
        )

        paint.style     = Paint.Style.STROKE
        paint.color      = this.labelBackgroundColor
        canvas.drawRect(labelRect, paint)

        // Summary and list rows get a fixed text per row type, order history rows get a text that
        // depends on the order, and any other row gets an empty string.
        val helpText = when(val row = row) {
            is APIGetPositionSummary.Row -> {
                "TransactionLineHelper_Summary".getLocalized()
            }
            is APIGetPositionList.Row -> {
                "TransactionLineHelper_List".getLocalized()
            }
            is APIGetOrderHistory.Row -> {
                getTextFromOrderHistory(row)
            }
            else -> {
                ""
            }
        }

        // 移動中は値、それ以外はヘルプ文言を表示する
        val helpTextOrnull  = if (moving) value else helpText

        // 左にラベル描画
        val helpTextBound   = Rect()
        // Measured at the current 10dp text size; an empty string gives zero width, which leaves a
        // shape 10px wide.
        paint.getTextBounds(helpTextOrnull,0,helpTextOrnull.length,helpTextBound)
        // Adds 10 pixels, not dp, of padding to the measured text width.
        val leftRectWidth   = helpTextBound.width()+10f
        paint.style     = Paint.Style.FILL
        paint.color      = this.helperLabelBackgroundColor

        val leftRectXL  = 0f
        val leftRectXR  = leftRectWidth

        val leftRectYT  = drawY - (20.dpToPxFloat()/2)
        val leftRectYB  = drawY + (20.dpToPxFloat()/2)

        // 20dp halved five times, or 0.625dp; it insets the vertical bar on the cap so that the
        // bar stays inside the label's top and bottom.
        val plusWidth   = (20.dpToPxFloat()/2)/2/2/2/2

        val helpTxtPath = Path()
        helpTxtPath.reset()

        // Order history rows get a pentagon: the rectangle plus a point 10dp to the right of its
        // right edge, at the line's y. Other rows get a plain rectangle that is capped by a half
        // circle further down.
        if (this.row is APIGetOrderHistory.Row) {

            helpTxtPath.moveTo(leftRectXL, leftRectYB)
            helpTxtPath.lineTo(leftRectXR, leftRectYB)
            helpTxtPath.lineTo(leftRectXR + (20.dpToPxFloat()/2), drawY)
            helpTxtPath.lineTo(leftRectXR, leftRectYT)
            helpTxtPath.lineTo(leftRectXL, leftRectYT)
        } else {

            helpTxtPath.moveTo(leftRectXL, leftRectYB)
            helpTxtPath.lineTo(leftRectXR, leftRectYB)
            helpTxtPath.lineTo(leftRectXR, leftRectYT)
            helpTxtPath.lineTo(leftRectXL, leftRectYT)
        }

        helpTxtPath.close()

        // BG
        canvas.drawPath(helpTxtPath,paint)

        // The text box covers only the rectangle part, not the arrow point or the cap, and uses
        // drawTextInRect's overload without an alignment argument.
        val leftLabelRect = RectF(
                0f,
                drawY - (20.dpToPxFloat()/2),
                leftRectWidth,
                drawY + (20.dpToPxFloat()/2)
        )

        paint.color      = this.labelTextColor
        canvas.drawTextInRect(
            helpTextOrnull,
            leftLabelRect,
            paint
        )

        // The outline uses the same color as the fill and the stroke width of 3 set for the line.
        paint.style     = Paint.Style.STROKE
        paint.color      = this.helperLabelBackgroundColor
        canvas.drawPath(helpTxtPath,paint)

        // For rows other than order history, the tab is closed with a half circle of radius 10dp
        // centered on the rectangle's right edge.
        if (this.row !is APIGetOrderHistory.Row) {

            // 閉じ BG
            paint.style     = Paint.Style.FILL_AND_STROKE
            paint.color      = this.helperLabelBackgroundColor
            // Bounds a 20dp circle centered at (leftRectXR, drawY); the sweep from 270 degrees
            // through 0 to 90 covers its right half.
            val currentShapeArea = RectF(leftRectXR - (20.dpToPxFloat() / 2), leftRectYT, leftRectXR + (20.dpToPxFloat() / 2), leftRectYB)
            // With useCenter false, the fill closes the arc with its chord, which is the vertical
            // diameter, so a filled half disc is drawn.
            canvas.drawArc(currentShapeArea, 270f, 180f, false, paint)

            // 閉じ 線
            paint.style     = Paint.Style.STROKE
            paint.color      = this.helperLabelBackgroundColor
            canvas.drawArc(currentShapeArea, 270f, 180f, false, paint)

            // 閉じ 線の中の線
            paint.strokeWidth = 5f
            paint.style     = Paint.Style.STROKE
            paint.color      = this.helperLabelBackgroundColor
            // A 5px vertical bar runs along the join between the rectangle and the half disc,
            // shortened by plusWidth at each end. The width of 5 stays on the paint until the next
            // draw sets 3 again before its first stroke.
            canvas.drawLine(leftRectXR, leftRectYT + plusWidth, leftRectXR, leftRectYB - plusWidth, paint)
        }
    }

    //MEMO orderpatformにより小さいヘルプ Labelを判断する
    fun getTextFromOrderHistory(row: APIGetOrderHistory.Row) : String {
        // Looks up the help text by order pattern, then trade type, then execution condition;
        // combinations without a label, every MARKET condition and any pattern not listed give an
        // empty string. For example, SINGLE with OPEN and TRAIL gives an empty string, while
        // SINGLE with CLOSE and TRAIL gives the trail label. The inner when expressions have no
        // else, so they must name every trade type and every condition.
        return when(row.orderPattern) {

            OrderTypeCode.SINGLE -> {
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_Limit".getLocalized() //指値　しさし
                            ExecutionConditionCode.STOP  -> "TransactionLineHelper_Order_Stop".getLocalized() //逆指値　ぎゃくさし
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET  -> ""
                        }

                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_Limit".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_Stop".getLocalized()
                            ExecutionConditionCode.TRAIL -> "TransactionLineHelper_Order_Trail".getLocalized()
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }
            }

            // IFD parent orders are labeled only when opening, and only for a limit or stop
            // condition.
            OrderTypeCode.IFD_PARENT -> { //IFD親注文(Single)
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_IFDP".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_IFDP".getLocalized()
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> ""
                            ExecutionConditionCode.STOP -> ""
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }


            }           //IFD親注文(Single)
            // IFD child orders are labeled only when closing, for a limit, stop or trail
            // condition.
            OrderTypeCode.IFD_CHILD -> {
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> ""
                            ExecutionConditionCode.STOP -> ""
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }

                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_IFDC".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_IFDC".getLocalized()
                            ExecutionConditionCode.TRAIL -> "TransactionLineHelper_Order_IFDC".getLocalized()
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }

            }            //IFD子注文(Single)
            // OCO orders get separate limit and stop labels, and a trail label only when closing.
            OrderTypeCode.OCO -> {
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_OCO_Limit".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_OCO_Stop".getLocalized()
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_OCO_Limit".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_OCO_Stop".getLocalized()
                            ExecutionConditionCode.TRAIL -> "TransactionLineHelper_Order_OCO_Trail".getLocalized()
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }
            }                  //OCO　注文
            // Follows the same rule as IFD_PARENT, using the IFD-OCO parent label.
            OrderTypeCode.IFD_OCO_PARENT -> {    //IFD-OCO親注文
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_IFOP".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_IFOP".getLocalized()
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> ""
                            ExecutionConditionCode.STOP -> ""
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }
            }           //IFD-OCO親注文
            // Follows the same rule as IFD_CHILD, using the IFD-OCO child label.
            OrderTypeCode.IFD_OCO_CHILD -> {    //IFD-OCO子注文
                when(row.tradeType) {
                    OpenCloseKbnCode.OPEN -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> ""
                            ExecutionConditionCode.STOP -> ""
                            ExecutionConditionCode.TRAIL -> ""
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                    OpenCloseKbnCode.CLOSE -> {
                        when(row.execCondition) {
                            ExecutionConditionCode.LIMIT -> "TransactionLineHelper_Order_IFOC".getLocalized()
                            ExecutionConditionCode.STOP -> "TransactionLineHelper_Order_IFOC".getLocalized()
                            ExecutionConditionCode.TRAIL -> "TransactionLineHelper_Order_IFOC".getLocalized()
                            ExecutionConditionCode.MARKET -> ""
                        }
                    }
                }
            }          //IFD-OCO子注文
            else -> ""
        }
    }
}
