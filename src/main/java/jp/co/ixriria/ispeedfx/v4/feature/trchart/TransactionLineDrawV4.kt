/*
 * Draws one horizontal trade line on a chart canvas, together with its price tag on the right,
 * labels on the left and, when the line is selected, detail boxes and a tap button. The value of
 * transactionType picks one of two layouts. SUMMARY and LIST draw a solid line, a 合計 or 個別 tag
 * and, when selected, amount and valuation P/L boxes plus a settle button. ORDER draws a dashed
 * line, a tag from getOrderPatternText joined to a tag from getExecConditionText, an optional
 * amount, trail or expected P/L box, a cancel or minus button, overlays for inactive or
 * unconfirmed orders, and a reason banner when impossible is non-empty. The three color fields
 * must be set before draw, and draw records the settle or cancel button's bounds in buttonRect
 * while creating its Paint and Path objects afresh on each call.
 */
package jp.co.ixriria.ispeedfx.v4.feature.trchart

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

import androidx.appcompat.content.res.AppCompatResources

import java.util.Locale

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.chart.canvas.TextAlignment
import jp.co.ixriria.ispeedfx.chart.draw.Coordinate
import jp.co.ixriria.ispeedfx.chart.draw.Drawable
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.foundation.extension.drawTextInRect
import jp.co.ixriria.ispeedfx.foundation.extension.getComma
import jp.co.ixriria.ispeedfx.fxapi.APIGetOrderHistory
import jp.co.ixriria.ispeedfx.fxapi.APIGetPositionSummary
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.ExecutionConditionCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OpenCloseKbnCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.OrderTypeCode
import jp.co.ixriria.ispeedfx.ng.BaseRow

/**
 * One instance describes one line: value is its price, the two axis objects place it, formatter
 * turns value into the right-hand price text, and the boolean flags choose decorations. The
 * runtime type of row must match transactionType, because draw casts row to APIGetOrderHistory.Row
 * for ORDER and to APIGetPositionSummary.Row for a selected SUMMARY line; a mismatch throws
 * ClassCastException. The var parameters (value, epl, impossible, execution, unconfirmed,
 * isChartOrderScreen, trailRange, beforeLine) can change on the same instance, and draw reads the
 * ones it uses again on every call.
 */
class TransactionLineDrawV4(
        val xCoord: Coordinate.X,
        val yCoord: Coordinate.Y,
        var value: Double,
        val formatter: (Double) -> String,
        val transactionType: TransactionType, // サマリーか、発注中か
        val transactionId: Int,
        val uniqueNo: Int,
        val visible: Boolean = true,
        val row: BaseRow,
        val moving:Boolean = false,  // 移動中か
        var beforeLine:Boolean = false, // 移動前の線か
        val selected: Boolean = false,  // 選択された
        val subSelected: Boolean = false, // サブ選択された
        val inactive: Boolean = false,   // 使用不能
        var unconfirmed: Boolean = false, // 未確定
        val delete: Boolean = false, // 削除中マーク

        val pl:Double = Double.NaN,         // 選択されたときのみ評価損益を表示
        var epl:String = "",                // 選択されたとき、決済の場合は見込損益を表示
        val amount: Int = 0,       // 選択されたときに数量を表示
        var impossible:String = "", // 不可能要素、空でなければ理由を表示する
        val basisRate: Double = Double.NaN,
        var execution: ExecutionConditionCode = ExecutionConditionCode.MARKET,
        var isChartOrderScreen: Boolean = false,
        var trailRange: Double = Double.NaN
): Drawable {
    /**
     * Full height of every tag, box and button: 20dp converted to pixels. Draw uses half of it
     * above and half below the line's y position.
     */
    private val height = dpToPxFloat(20)
    /**
     * Pixels added to each measured text width so that every tag is wider than its text. Both
     * branches and the reason banner use it.
     */
    val WIDTH_ADJUST = 20f

    /**
     * Fill color of the tags and boxes and the text color of the cancel button. The default 0 is a
     * fully transparent Android color int, so callers set this field, frameColor and textColor
     * before draw.
     */
    var backgroundColor = 0
    /**
     * Stroke color for the trade line, the tag outlines and the settle-button glyphs, and the fill
     * of the cancel button.
     */
    var frameColor = 0
    /**
     * Color of the label text, also used as the fill of the minus button's disc.
     */
    var textColor = 0

    /** Where the settle or cancel button was last drawn (null until a selected line draws one), for the chart's tap. */
    var buttonRect: RectF? = null

    /**
     * Computes view positions from the axes on every call and then paints in a fixed order, so
     * later shapes cover earlier ones: price tag, line, left tags, optional boxes and button,
     * overlays, and finally the banner. In each branch nothing is painted unless the range test on
     * value passes.
     */
    override fun draw(canvas: Canvas) {
        // SUMMARY and LIST share one layout and differ only in tag text and button; ORDER has its
        // own layout with dashed strokes.
        when(transactionType) {
            TransactionType.SUMMARY, TransactionType.LIST -> {

                // Paint color for every shape in this branch's inactive overlay.
                val TRANSPARENT = Color.parseColor("#00FFFFFF")

                // Both branches take one snapshot per axis at the start and read all positions for
                // this draw from it.
                val xC = xCoord.snapshot()
                val yC = yCoord.snapshot()

                // The line runs from the view position of the axis logical min to that of its max.
                // xmax is also the right end at which the buttons are placed and the left edge of
                // the price text area.
                val xmin = xC.logicalToView(xCoord.logical.min)
                val xmax = xC.logicalToView(xCoord.logical.max)
                // Vertical pixel position of the price; every tag in this branch is centred on it.
                val ypos = yC.logicalToView(value)
                // Half the tag height, so each 20dp tag spans ypos-hh2 to ypos+hh2.
                val hh2  = height/2f

                // Price text area, from the plot's right end to the canvas edge and one tag tall.
                // The price text is centred here, not in the tag shape.
                val frameRect = RectF(xmax, ypos-hh2, canvas.width.toFloat(), hh2+ypos)

                val padding = dpToPxFloat(5)
                // Width of the right-hand price tag shape, which starts 50dp in from the canvas
                // edge.
                val quantityCharWidth = dpToPxFloat(50) // 好みの文字幅
                // Text size for every label in this branch: 10dp in pixels.
                val quantityTextWidth = dpToPxFloat(10) // 評価損益と数量ラベルのテキストサイズ

                //-----------------金額表示エリア--------------------
                if(!(value < yCoord.logical.max) && !(value >= yCoord.logical.min)) {
                    // 金額表示---------------------------
                    // 隙間を背景色で塗る
                    val valueLabelText = formatter(value)
                    // The price tag is drawn flush with the right edge of the canvas.
                    val valueLabelRight: Float = canvas.width.toFloat()
                    // Half the 20dp tag height. The tag's slanted tip rises this far and also runs
                    // this far across.
                    val valueLabelOffset = dpToPxFloat(20)/2
                    // The tag's left tip sits at the line's height. For example, a 1080px-wide
                    // canvas at 3x density gives 1080 - 150 = 930.
                    val valueLabelX: Float = valueLabelRight - quantityCharWidth
                    val valueLabelY: Float = ypos
                    // The slant's horizontal run equals the half-height, so the tip edges lie at
                    // 45 degrees.
                    val valueLabelA: Float = valueLabelOffset
                    val valueLabelPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    valueLabelPaint.style = Paint.Style.FILL
                    // Filled with backgroundColor so the tag covers whatever lies under it before
                    // the text is drawn.
                    valueLabelPaint.color = backgroundColor
                    val valueLabelRow: Path = Path()

                    // Five-point outline: the tip at the left middle, slants to the top and bottom
                    // 10dp further in, then straight runs to the canvas edge.
                    valueLabelRow.reset()
                    valueLabelRow.moveTo(valueLabelX, valueLabelY)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                    valueLabelRow.close()
                    // The price tag in this branch is filled only and has no outline, while ORDER
                    // strokes one.
                    canvas.drawPath(valueLabelRow, valueLabelPaint)

                    val valueTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    valueTextPaint.textSize = quantityTextWidth
                    valueTextPaint.style = Paint.Style.FILL
                    valueTextPaint.color = textColor
                    // The text rectangle is frameRect itself, which starts at xmax rather than at
                    // the tag's tip.
                    val valueTextRect: RectF = frameRect
                    // The price is centred both ways inside that rectangle.
                    canvas.drawTextInRect(valueLabelText, valueTextRect, TextAlignment.CENTER_MIDDLE, valueTextPaint)

                    // 取引ラインをcanvasに描く---------------------
                    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // A solid 3px stroke; the ORDER branch adds a dash effect instead.
                    linePaint.strokeWidth = 3f
                    linePaint.style = Paint.Style.STROKE
                    linePaint.color = frameColor
                    // Horizontal at ypos, from xmin to xmax.
                    canvas.drawLine(xmin, ypos, xmax, ypos, linePaint)

                    // 取引種別を左端にラベル表示---------------------
                    val quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // SUMMARY shows 合計 and LIST shows 個別; only these two types reach this branch.
                    val quantityLabelText:String = if(this.transactionType==TransactionType.SUMMARY) "合計" else "個別"
                    quantityLabelPaint.textSize = quantityTextWidth
                    quantityLabelPaint.style = Paint.Style.FILL
                    quantityLabelPaint.color = backgroundColor
                    // The tag width grows with its text: the measured width plus 20px, not
                    // counting the arrow point.
                    val quantityLabelWidth = quantityLabelPaint.measureText(quantityLabelText)+WIDTH_ADJUST
                    // Same 10dp half-height as hh2, kept as a separate value for the left-side
                    // shapes and the buttons.
                    val arrowOffset = dpToPxFloat(20)/2
                    val quantityLabelRow: Path = Path()

                    // Right-pointing arrow: a rectangle from x=0 to quantityLabelWidth with a
                    // point arrowOffset further right at the line's height.
                    quantityLabelRow.reset()
                    quantityLabelRow.moveTo(0f, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth+arrowOffset, ypos)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos-arrowOffset)
                    quantityLabelRow.lineTo(0f, ypos-arrowOffset)
                    quantityLabelRow.close()

                    // This tag is filled only; unlike the boxes shown when selected, it gets no
                    // outline.
                    canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // The text fits the rectangular part only, leaving the arrow point empty.
                    val textRect: RectF = RectF(0f, ypos-arrowOffset, quantityLabelWidth, ypos+arrowOffset)
                    textPaint.textSize = quantityTextWidth
                    textPaint.style = Paint.Style.FILL
                    textPaint.color = textColor
                    // Uses drawTextInRect without an alignment argument, unlike the price text,
                    // which passes CENTER_MIDDLE.
                    canvas.drawTextInRect(quantityLabelText, textRect, textPaint)

                    // 選択されている場合、数量を表示-----------------
                    if(selected) {
                        val quantity = amount
                        val quantityText0 = "数量 "
                        // Amounts of 10000 and up are shown in units of 万. For example, 12500
                        // gives man=1 and sen=2500, and "2500" trimmed of trailing zeros is "25",
                        // so "1.25万". 10050 pads to "0050" and trims to "005", giving "1.005万".
                        // Smaller amounts go straight to getComma.
                        val quantityStr = if(quantity>=10000) {
                            val man = quantity/10000
                            val sen = quantity%10000
                            // An exact multiple needs its own case because trimming "0000" leaves
                            // an empty fraction and a bare dot; 10000 therefore gives "1.0万".
                            if(sen==0) {
                                "${getComma(man)}.0万"
                            } else {
                                "${getComma(man)}.${sen.toString().padStart(4, '0').trimEnd('0')}万"
                            }
                        } else getComma(quantity)
                        // The 数量 prefix followed by the formatted amount, for example "数量 1.25万".
                        val quantityText:String = "$quantityText0$quantityStr"
                        val quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        quantityLabelPaint.textSize = quantityTextWidth
                        quantityLabelPaint.style = Paint.Style.FILL
                        quantityLabelPaint.color = backgroundColor
                        // Box width is the measured text plus 20px.
                        val quantityBoxWidth = quantityLabelPaint.measureText(quantityText)+WIDTH_ADJUST
                        // The box starts 15px past the type tag's arrow point.
                        val quantityBoxLeft = quantityLabelWidth+arrowOffset+15
                        // Right edge of the amount box; the P/L box is placed 15px after it.
                        val quantityLabel = quantityBoxWidth+quantityBoxLeft
                        val quantityLabelRow: Path = Path()
                        quantityLabelRow.reset()
                        quantityLabelRow.moveTo(quantityBoxLeft, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos-arrowOffset)
                        quantityLabelRow.lineTo(quantityBoxLeft, ypos-arrowOffset)
                        quantityLabelRow.close()

                        // The box is filled first. The path is then rebuilt and stroked in
                        // frameColor so the outline sits on top of the fill.
                        canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                        // The same Paint is switched to stroke for the outline, so these settings
                        // must stay after the fill draw.
                        quantityLabelPaint.style = Paint.Style.STROKE
                        quantityLabelPaint.color = frameColor
                        quantityLabelPaint.strokeWidth = 3f
                        quantityLabelRow.reset()
                        quantityLabelRow.moveTo(quantityBoxLeft, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos-arrowOffset)
                        quantityLabelRow.lineTo(quantityBoxLeft, ypos-arrowOffset)
                        quantityLabelRow.close()
                        canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        val textRect: RectF = RectF(quantityBoxLeft, ypos-arrowOffset, quantityLabel, ypos+arrowOffset)
                        textPaint.textSize = quantityTextWidth
                        textPaint.style = Paint.Style.FILL
                        textPaint.color = textColor
                        // The text is drawn last so neither the fill nor the outline covers it.
                        canvas.drawTextInRect(quantityText, textRect, textPaint)

                        // 選択されている場合、評価損益を表示 --------------------------
                        val plText0 = "評価損益 "
                        // A non-negative P/L gets an explicit plus sign. NaN, the default, fails
                        // the >= test and gets no sign.
                        val plText1 = if (pl>=0.0) "+"+getComma(pl) else getComma(pl)
                        // The 円 suffix follows the number after a space.
                        val plText = "${plText0}${plText1} 円"
                        val plLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        plLabelPaint.textSize = quantityTextWidth
                        plLabelPaint.style = Paint.Style.FILL
                        plLabelPaint.color = backgroundColor
                        // Sized the same way as the amount box: the measured text plus 20px.
                        val plLabelWidth = plLabelPaint.measureText(plText)+WIDTH_ADJUST
                        // The P/L box starts 15px after the amount box.
                        val plLabelLeft = quantityLabel+15
                        val plLabelRight = plLabelWidth+plLabelLeft
                        val plLabelRow: Path = Path()
                        plLabelRow.reset()
                        plLabelRow.moveTo(plLabelLeft, ypos+arrowOffset)
                        plLabelRow.lineTo(plLabelRight, ypos+arrowOffset)
                        plLabelRow.lineTo(plLabelRight, ypos-arrowOffset)
                        plLabelRow.lineTo(plLabelLeft, ypos-arrowOffset)
                        plLabelRow.close()

                        // Fill first, outline second, the same order as the amount box.
                        canvas.drawPath(plLabelRow, plLabelPaint)

                        // The outline reuses quantityLabelRow's Path object, reset to the P/L box
                        // corners.
                        plLabelPaint.style = Paint.Style.STROKE
                        plLabelPaint.color = frameColor
                        plLabelPaint.strokeWidth = 3f
                        quantityLabelRow.reset()
                        quantityLabelRow.moveTo(plLabelLeft, ypos+arrowOffset)
                        quantityLabelRow.lineTo(plLabelRight, ypos+arrowOffset)
                        quantityLabelRow.lineTo(plLabelRight, ypos-arrowOffset)
                        quantityLabelRow.lineTo(plLabelLeft, ypos-arrowOffset)
                        quantityLabelRow.close()
                        canvas.drawPath(quantityLabelRow, plLabelPaint)

                        val rectPL: RectF = RectF(plLabelLeft, ypos-arrowOffset, plLabelRight, ypos+arrowOffset)

                        val plntPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        plntPaint.textSize = quantityTextWidth // 文字サイズ
                        plntPaint.style = Paint.Style.FILL // 塗りつぶす
                        plntPaint.color = textColor

                        // Label text is drawn after the box outline.
                        canvas.drawTextInRect(plText, rectPL, plntPaint)

                        // The button depends only on transactionType here, and both buttons
                        // overwrite buttonRect.
                        when(transactionType) {
                            TransactionType.SUMMARY -> {
                                // ポジション一括決済ボタンを描く
                                val r = row as APIGetPositionSummary.Row
                                // The button is placed at the line's right end, 10dp above and
                                // below ypos.
                                allSettlementButton(canvas, xmax, ypos, arrowOffset)
                            }
                            TransactionType.LIST -> {
                                // ストリーミングリストのポジション一括決済ボタンを描く
                                streamingSettlementButton(canvas, xmax, ypos, arrowOffset)
                            }
                            else -> { }
                        }

                    }

                    // inactive---------------------------------
                    if(inactive) {
                        // Inactive overlay: after everything else in this branch, it repeats the
                        // price tag, line and type tag shapes using the TRANSPARENT paint.
                        run {
                            // 金額表示
                            val valueLabelPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                            valueLabelPaint.style = Paint.Style.FILL
                            valueLabelPaint.color = TRANSPARENT

                            val valueLabelRow: Path = Path()
                            valueLabelRow.reset()
                            valueLabelRow.moveTo(valueLabelX, valueLabelY)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                            valueLabelRow.close()
                            canvas.drawPath(valueLabelRow, valueLabelPaint)
                            // 取引ライン
                            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            linePaint.strokeWidth = 3f
                            linePaint.style = Paint.Style.STROKE
                            linePaint.color = TRANSPARENT
                            canvas.drawLine(xmin, ypos, xmax, ypos, linePaint)
                            val quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityLabelPaint.textSize = quantityTextWidth
                            quantityLabelPaint.style = Paint.Style.FILL
                            quantityLabelPaint.color = TRANSPARENT
                            // The width is computed again from the same text and text size, so the
                            // overlay's arrow matches the tag drawn earlier.
                            val quantityLabelWidth = quantityLabelPaint.measureText(quantityLabelText) + WIDTH_ADJUST
                            val arrowOffset = dpToPxFloat(20) / 2
                            val quantityLabelRow: Path = Path()

                            quantityLabelRow.reset()
                            quantityLabelRow.moveTo(0f, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth + arrowOffset, ypos)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos - arrowOffset)
                            quantityLabelRow.lineTo(0f, ypos - arrowOffset)
                            quantityLabelRow.close()

                            canvas.drawPath(quantityLabelRow, quantityLabelPaint)
                        }
                    }
                }
            } // END SummaryかList
            // Pending-order lines: a dashed trade line and a rectangular pattern tag joined to an
            // arrow-shaped execution tag, each filled and then outlined, with dashed outlines
            // while unconfirmed.
            TransactionType.ORDER -> {
                //--------------------------------------------------------------------------------------------------------------
                // 発注中ライン
                //--------------------------------------------------------------------------------------------------------------
                val I = if(inactive) {
                    Color.parseColor("#00FFFFFF") /* transparent */
                } else {
                    if(unconfirmed) {
                        Color.parseColor("#00000000") /* transparent */
                    } else {
                        Color.parseColor("#00000000") /* transparent */
                    }
                }

                // Throws ClassCastException if an ORDER line was built with any other row type.
                val orderRow: APIGetOrderHistory.Row = row as APIGetOrderHistory.Row

                // 選択時に右側へ表示する数量/損益文字列--------------
                var quantity: String = ""
                var quantityLabelText = ""
                // Only selected or subSelected lines get text for the extra box; otherwise both
                // strings stay empty.
                if (selected || subSelected) {
                    // Opening orders show the order amount. Closing orders show the trail width
                    // when execution is TRAIL and the expected P/L string epl otherwise.
                    when (orderRow.tradeType) {
                        OpenCloseKbnCode.OPEN -> {
                            quantityLabelText = "数量 "
                            // Same 万 formatting as the SUMMARY branch. For example, 25000 gives
                            // man=2 and sen=5000, trimmed to "5", so "2.5万".
                            quantity = if(orderRow.amountOfOrder>=10000) {
                                val man = orderRow.amountOfOrder/10000
                                val sen = orderRow.amountOfOrder%10000
                                if(sen==0) {
                                    "${getComma(man)}.0万"
                                } else {
                                    "${getComma(man)}.${sen.toString().padStart(4, '0').trimEnd('0')}万"
                                }
                            } else getComma(orderRow.amountOfOrder)
                        }
                        OpenCloseKbnCode.CLOSE -> {
                            when (execution) {
                                ExecutionConditionCode.TRAIL -> {
                                    quantityLabelText = "トレール幅 "
                                    // One decimal place in the Japanese locale. For example, a
                                    // trailRange of 12.34 gives "12.3pips", and the NaN default
                                    // formats as NaN text.
                                    quantity = String.format(Locale.JAPAN,"%.1f",trailRange) + "pips"
                                }
                                else -> {
                                    quantityLabelText = "見込損益 "
                                    // epl is shown exactly as given; with its empty default the
                                    // box holds only the label.
                                    quantity = epl
                                }
                            }
                        }
                    }
                }
                // Joined once here and used both for the selected box and for the box width in the
                // unconfirmed overlay.
                val quantityText = quantityLabelText + quantity

                // Positions are computed the same way as in the SUMMARY/LIST branch.
                val xC = xCoord.snapshot()
                val yC = yCoord.snapshot()

                val xmin = xC.logicalToView(xCoord.logical.min)
                val xmax = xC.logicalToView(xCoord.logical.max)
                val ypos = yC.logicalToView(value)

                val hh2 = height/2f

                // Price text area, from the plot's right end to the canvas edge.
                val frameRect = RectF(xmax, ypos-hh2, canvas.width.toFloat(), hh2+ypos)

                // 5dp, used as both the dash length and the gap for every dashed stroke in this
                // branch.
                val WDARCB = dpToPxFloat(5)
                // Width of the price tag shape measured in from the canvas edge: 50dp.
                val QuantityCH = dpToPxFloat(50)
                // Text size for every label on an order line: 10dp.
                val QuantitTestH = dpToPxFloat(10)

                //ライン右側の情報表示--------------
                if (!(value < yCoord.logical.max) && !(value >= yCoord.logical.min)) {
                    // Price text produced by the caller-supplied formatter.
                    val valueLabelText = formatter(value)
                    val valueLabelRight: Float = canvas.width.toFloat()
                    val valueLabelOffset = dpToPxFloat(20) / 2
                    // For example, a 1080px-wide canvas at 3x density puts the tag's tip at x =
                    // 930.
                    val valueLabelX: Float = valueLabelRight - QuantityCH
                    val valueLabelY = ypos
                    val valueLabelA: Float = valueLabelOffset

                    // One Path is reused: built for the fill, reset, then rebuilt for the outline.
                    val valueLabelRow: Path = Path()
                    val valueLabelPaint2 = Paint(Paint.ANTI_ALIAS_FLAG)
                    val valueTextRect2: RectF = frameRect
                    // 隙間を背景色で塗る
                    valueLabelPaint2.style = Paint.Style.FILL
                    // The fill uses backgroundColor and covers what lies underneath before the
                    // outline and text are drawn.
                    valueLabelPaint2.color = backgroundColor

                    valueLabelRow.reset()
                    valueLabelRow.moveTo(valueLabelX, valueLabelY)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                    valueLabelRow.close()
                    // Drawn before the outline, so the outline stroke lands on top of the fill
                    // edge.
                    canvas.drawPath(valueLabelRow, valueLabelPaint2)

                    // 枠表示
                    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    linePaint.strokeWidth = 3f
                    linePaint.style = Paint.Style.STROKE
                    linePaint.color = frameColor

                    // Unconfirmed orders get a dashed outline on the price tag, with anti-aliasing
                    // switched off for the dashed stroke.
                    if(unconfirmed) {
                        linePaint.isAntiAlias = false
                        linePaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)
                    }

                    valueLabelRow.reset()
                    valueLabelRow.moveTo(valueLabelX, valueLabelY)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                    valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                    valueLabelRow.close()
                    // Outline in frameColor over the fill, solid unless the order is unconfirmed.
                    canvas.drawPath(valueLabelRow, linePaint)

                    val valueTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    valueTextPaint.textSize = QuantitTestH // 文字サイズ
                    valueTextPaint.style = Paint.Style.FILL // 塗りつぶす
                    valueTextPaint.color = textColor
                    // Text is drawn after the outline so the stroke does not cover it.
                    canvas.drawTextInRect(valueLabelText, valueTextRect2, TextAlignment.CENTER_MIDDLE, valueTextPaint)

                    // The order line itself is always dashed, confirmed or not: a 5dp dash
                    // followed by a 5dp gap.
                    val typePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    typePaint.isAntiAlias = false
                    typePaint.strokeWidth = 3f // 線の太さ
                    typePaint.style = Paint.Style.STROKE //線だけ
                    typePaint.color = frameColor // 色
                    typePaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)
                    // 取引ラインをcanvasに描く
                    canvas.drawLine(xmin, ypos, xmax, ypos, typePaint)

                    // 取引種別を左端にラベル表示---------------------
                    val Letter: String = getOrderPatternText(orderRow)
                    var quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    quantityLabelPaint.textSize = QuantitTestH
                    quantityLabelPaint.style = Paint.Style.FILL
                    quantityLabelPaint.color = backgroundColor
                    // This tag is a plain rectangle without an arrow point, because the execution
                    // tag attaches to its right edge.
                    val quantityLabelWidth = quantityLabelPaint.measureText(Letter)+WIDTH_ADJUST
                    val arrowOffset = dpToPxFloat(20)/2

                    val quantityLabelRow = Path()

                    quantityLabelRow.reset()
                    quantityLabelRow.moveTo(0f, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos-arrowOffset)
                    quantityLabelRow.lineTo(0f, ypos-arrowOffset)
                    quantityLabelRow.close()

                    // Filled in backgroundColor before the outline is stroked.
                    canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                    // The outline uses the same Paint turned into a 3px stroke, dashed while the
                    // order is unconfirmed.
                    quantityLabelPaint.style = Paint.Style.STROKE
                    quantityLabelPaint.color = frameColor
                    quantityLabelPaint.strokeWidth = 3f

                    if(unconfirmed) {
                        quantityLabelPaint.isAntiAlias = false
                        quantityLabelPaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)
                    }

                    quantityLabelRow.reset()
                    quantityLabelRow.moveTo(0f, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos+arrowOffset)
                    quantityLabelRow.lineTo(quantityLabelWidth, ypos-arrowOffset)
                    quantityLabelRow.lineTo(0f, ypos-arrowOffset)
                    quantityLabelRow.close()

                    // Outline drawn over the fill, using the rebuilt rectangle.
                    canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                    val rectTx: RectF = RectF(0f, ypos - arrowOffset, quantityLabelWidth, ypos + arrowOffset)

                    val LetterText: String = Letter

                    val lntPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    lntPaint.textSize = QuantitTestH
                    lntPaint.style = Paint.Style.FILL
                    lntPaint.color = textColor

                    // Pattern text in drawTextInRect's default alignment.
                    canvas.drawTextInRect(LetterText, rectTx, lntPaint)

                    // 執行条件をラベル表示---------------------
                    quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // A fresh Paint is needed here because the previous one still carries the
                    // stroke style and possibly the dash effect.
                    val quantityLabel1Text = getExecConditionText(execution)
                    quantityLabelPaint.textSize = QuantitTestH
                    quantityLabelPaint.style = Paint.Style.FILL
                    quantityLabelPaint.color = backgroundColor
                    // Absolute right edge of the execution tag's rectangle: its measured text plus
                    // 20px, added to the pattern tag's width because the tag starts there.
                    val quantityLabel1Width = quantityLabelPaint.measureText(quantityLabel1Text)+WIDTH_ADJUST+quantityLabelWidth
                    // The arrow point sits 10dp beyond that edge, and the amount box starts 15px
                    // after the point.
                    val quantityLabel1 = quantityLabel1Width+arrowOffset

                    val quantityLabel1Row: Path = Path()
                    quantityLabel1Row.reset()
                    // Starts at the pattern tag's right edge, so the two tags join into one label.
                    quantityLabel1Row.moveTo(quantityLabelWidth, ypos+arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabel1Width, ypos+arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabel1, ypos)
                    quantityLabel1Row.lineTo(quantityLabel1Width, ypos-arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabelWidth, ypos-arrowOffset)
                    quantityLabel1Row.close()

                    // Fill first, then the outline, the same as the pattern tag.
                    canvas.drawPath(quantityLabel1Row, quantityLabelPaint)

                    quantityLabelPaint.style = Paint.Style.STROKE
                    quantityLabelPaint.color = frameColor
                    quantityLabelPaint.strokeWidth = 3f

                    if(unconfirmed) {
                        quantityLabelPaint.isAntiAlias = false
                        quantityLabelPaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)
                    }

                    // The path is rebuilt unchanged for the outline after the fill draw.
                    quantityLabel1Row.reset()
                    quantityLabel1Row.moveTo(quantityLabelWidth, ypos+arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabel1Width, ypos+arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabel1, ypos)
                    quantityLabel1Row.lineTo(quantityLabel1Width, ypos-arrowOffset)
                    quantityLabel1Row.lineTo(quantityLabelWidth, ypos-arrowOffset)
                    quantityLabel1Row.close()

                    canvas.drawPath(quantityLabel1Row, quantityLabelPaint)

                    // The text starts 5px into the tag so it clears the shared edge.
                    val rect1Tx: RectF = RectF(quantityLabelWidth+5, ypos-arrowOffset, quantityLabel1Width, ypos+arrowOffset)

                    val lnt1Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    lnt1Paint.textSize = QuantitTestH // 文字サイズ
                    lnt1Paint.style = Paint.Style.FILL // 塗りつぶす
                    lnt1Paint.color = textColor

                    canvas.drawTextInRect(quantityLabel1Text, rect1Tx, lnt1Paint)

                    // 選択されている場合、数量を表示-----------------
                    if (selected || subSelected) {
                        var quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        quantityLabelPaint.textSize = QuantitTestH
                        quantityLabelPaint.style = Paint.Style.FILL
                        quantityLabelPaint.color = backgroundColor
                        // This local width hides the pattern tag's width of the same name inside
                        // this block.
                        val quantityLabelWidth = quantityLabelPaint.measureText(quantityText)+WIDTH_ADJUST

                        // Right edge of the box, whose left edge is the execution arrow point plus
                        // 15px. For example, an arrow point at 120px puts the box from 135 to 135
                        // plus the text width plus 20.
                        val quantityLabel = quantityLabelWidth+(quantityLabel1+15)
                        var quantityLabelRow = Path()
                        quantityLabelRow.reset()
                        quantityLabelRow.moveTo(quantityLabel1+15, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos-arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel1+15, ypos-arrowOffset)
                        quantityLabelRow.close()

                        // Filled in backgroundColor before the outline.
                        canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                        quantityLabelPaint.style = Paint.Style.STROKE
                        quantityLabelPaint.color = frameColor
                        quantityLabelPaint.strokeWidth = 3f

                        if(unconfirmed) {
                            quantityLabelPaint.isAntiAlias = false
                            quantityLabelPaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)
                        }

                        // A new Path is created for the outline instead of resetting the old one;
                        // the shape is the same.
                        quantityLabelRow = Path()
                        quantityLabelRow.reset()
                        quantityLabelRow.moveTo(quantityLabel1+15, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos+arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel, ypos-arrowOffset)
                        quantityLabelRow.lineTo(quantityLabel1+15, ypos-arrowOffset)
                        quantityLabelRow.close()
                        canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                        val rectQT: RectF = RectF(quantityLabel1+15, ypos-arrowOffset, quantityLabel, ypos+arrowOffset)

                        val lntQTPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        lntQTPaint.textSize = QuantitTestH // 文字サイズ
                        lntQTPaint.style = Paint.Style.FILL // 塗りつぶす
                        lntQTPaint.color = textColor

                        // Text is drawn last, over the fill and the outline.
                        canvas.drawTextInRect(quantityText, rectQT, lntQTPaint)

                    } //if

                    // 選択されている場合、取消・マイナスボタンを描く
                    if (selected) {
                        // Unconfirmed: a minus button is drawn unless this is the chart order
                        // screen and an opening order, in which case no button is drawn.
                        // minusButton does not update buttonRect.
                        if(unconfirmed) {
                            if(!isChartOrderScreen || orderRow.tradeType != OpenCloseKbnCode.OPEN) {
                                minusButton(canvas, xmax, ypos, arrowOffset)
                            }
                        } else {
                            // Confirmed: opening orders get the cancel button, which records
                            // buttonRect; closing orders get the minus button.
                            when (orderRow.tradeType) {
                                OpenCloseKbnCode.OPEN -> {
                                    cancelButton(canvas, xmax, ypos, arrowOffset)
                                }
                                OpenCloseKbnCode.CLOSE -> {
                                    minusButton(canvas, xmax, ypos, arrowOffset)
                                }
                            }
                        }
                    }

                    // inactive---------------------------------
                    if(inactive) {
                        run {
                            val valueLabelPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                            valueLabelPaint.style = Paint.Style.FILL
                            valueLabelPaint.color = I

                            val valueLabelRow: Path = Path()
                            valueLabelRow.reset()
                            valueLabelRow.moveTo(valueLabelX, valueLabelY)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                            valueLabelRow.close()
                            // Same five-point outline as the price tag drawn earlier.
                            canvas.drawPath(valueLabelRow, valueLabelPaint)

                            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            linePaint.isAntiAlias = false
                            linePaint.strokeWidth = 3f // 線の太さ
                            linePaint.style = Paint.Style.STROKE // 線だけ
                            linePaint.color = I // 色
                            linePaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)

                            // 取引ラインをcanvasに描く
                            canvas.drawLine(xmin, ypos, xmax, ypos, linePaint)
                            // 取引種別を左端にラベル表示---------------------
                            val quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityLabelPaint.textSize = QuantitTestH
                            quantityLabelPaint.style = Paint.Style.FILL
                            quantityLabelPaint.color = I
                            // The widths are computed again from the same texts and sizes, so the
                            // overlay shapes line up with the tags drawn earlier.
                            val quantityLabelWidth = quantityLabelPaint.measureText(Letter)+WIDTH_ADJUST

                            val quantityLabelRow: Path = Path()

                            quantityLabelRow.reset()
                            quantityLabelRow.moveTo(0f, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos - arrowOffset)
                            quantityLabelRow.lineTo(0f, ypos - arrowOffset)
                            quantityLabelRow.close()

                            // Pattern tag rectangle, without outline or text.
                            canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                            // 執行条件をラベル表示---------------------
                            val quantityLabel1Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityLabel1Paint.textSize = QuantitTestH
                            quantityLabel1Paint.style = Paint.Style.FILL
                            quantityLabel1Paint.color = I
                            // Absolute right edge, computed exactly as for the execution tag drawn
                            // earlier.
                            val quantityLabel1Width = quantityLabel1Paint.measureText(quantityLabel1Text) + WIDTH_ADJUST + quantityLabelWidth

                            val quantityLabel1Row: Path = Path()
                            quantityLabel1Row.reset()
                            quantityLabel1Row.moveTo(quantityLabelWidth, ypos + arrowOffset)
                            quantityLabel1Row.lineTo(quantityLabel1Width, ypos + arrowOffset)
                            // The point lies arrowOffset past the rectangle, matching
                            // quantityLabel1 in the main drawing.
                            quantityLabel1Row.lineTo(arrowOffset + quantityLabel1Width, ypos)
                            quantityLabel1Row.lineTo(quantityLabel1Width, ypos - arrowOffset)
                            quantityLabel1Row.lineTo(quantityLabelWidth, ypos - arrowOffset)
                            quantityLabel1Row.close()

                            // Execution tag arrow, filled only.
                            canvas.drawPath(quantityLabel1Row, quantityLabel1Paint)
                        }

                    }

                    // 未確定------------------------------------
                    if(unconfirmed) {

                        // Unconfirmed overlay: the same shapes as the inactive overlay plus the
                        // amount box, also in color I. Both overlays can run for the same line.
                        run {
                            // 線枠を描く--------------------------------
                            val valueLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            valueLabelPaint.style = Paint.Style.FILL
                            valueLabelPaint.color = I

                            val valueLabelRow: Path = Path()
                            valueLabelRow.reset()
                            valueLabelRow.moveTo(valueLabelX, valueLabelY)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY - valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelRight, valueLabelY + valueLabelOffset)
                            valueLabelRow.lineTo(valueLabelX + valueLabelA, valueLabelY + valueLabelOffset)
                            valueLabelRow.close()
                            canvas.drawPath(valueLabelRow, valueLabelPaint)

                            val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            linePaint.isAntiAlias = false
                            linePaint.strokeWidth = 3f // 線の太さ
                            linePaint.style = Paint.Style.STROKE // 線だけ
                            linePaint.color = I // 色
                            linePaint.pathEffect = DashPathEffect(floatArrayOf(WDARCB, WDARCB), 0f)

                            // 取引ラインをcanvasに描く
                            canvas.drawLine(xmin, ypos, xmax, ypos, linePaint)

                            // 取引種別を左端にラベル表示---------------------
                            val quantityLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityLabelPaint.textSize = QuantitTestH
                            quantityLabelPaint.style = Paint.Style.FILL
                            quantityLabelPaint.color = I
                            val quantityLabelWidth = quantityLabelPaint.measureText(Letter)+WIDTH_ADJUST

                            val quantityLabelRow: Path = Path()

                            quantityLabelRow.reset()
                            quantityLabelRow.moveTo(0f, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos + arrowOffset)
                            quantityLabelRow.lineTo(quantityLabelWidth, ypos - arrowOffset)
                            quantityLabelRow.lineTo(0f, ypos - arrowOffset)
                            quantityLabelRow.close()

                            // Pattern tag rectangle in the overlay color.
                            canvas.drawPath(quantityLabelRow, quantityLabelPaint)

                            // 執行条件をラベル表示---------------------
                            val quantityLabel1Paint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityLabel1Paint.textSize = QuantitTestH
                            quantityLabel1Paint.style = Paint.Style.FILL
                            quantityLabel1Paint.color = I
                            val quantityLabel1Width = quantityLabel1Paint.measureText(quantityLabel1Text)+WIDTH_ADJUST+quantityLabelWidth
                            // Arrow point position, used as the reference for the amount box that
                            // follows.
                            val quantityLabel1 = arrowOffset+quantityLabel1Width

                            val quantityLabel1Row: Path = Path()
                            quantityLabel1Row.reset()
                            quantityLabel1Row.moveTo(quantityLabelWidth, ypos+arrowOffset)
                            quantityLabel1Row.lineTo(quantityLabel1Width, ypos+arrowOffset)
                            quantityLabel1Row.lineTo(quantityLabel1, ypos)
                            quantityLabel1Row.lineTo(quantityLabel1Width, ypos-arrowOffset)
                            quantityLabel1Row.lineTo(quantityLabelWidth, ypos-arrowOffset)
                            quantityLabel1Row.close()

                            // Execution tag arrow in the overlay color.
                            canvas.drawPath(quantityLabel1Row, quantityLabel1Paint)

                            // 数量欄---------------------
                            val quantityBoxPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                            quantityBoxPaint.textSize = QuantitTestH
                            quantityBoxPaint.style = Paint.Style.FILL
                            quantityBoxPaint.color = I
                            val quantityBoxWidth = quantityBoxPaint.measureText(quantityText)+WIDTH_ADJUST
                            // Same placement as the selected amount box, 15px after the execution
                            // arrow. With an empty quantityText the box is 20px wide.
                            val quantityBoxLeft = quantityLabel1+15
                            val quantityBoxRight = quantityBoxWidth+quantityBoxLeft

                            val quantityBoxRow: Path = Path()
                            quantityBoxRow.reset()
                            quantityBoxRow.moveTo(quantityBoxLeft, ypos+arrowOffset)
                            quantityBoxRow.lineTo(quantityBoxRight, ypos+arrowOffset)
                            quantityBoxRow.lineTo(quantityBoxRight, ypos-arrowOffset)
                            quantityBoxRow.lineTo(quantityBoxLeft, ypos-arrowOffset)
                            quantityBoxRow.close()
                            // This box is drawn even for lines that are not selected, because it
                            // does not depend on selected or subSelected.
                            canvas.drawPath(quantityBoxRow, quantityBoxPaint)
                        }
                    }

                    // Non-empty impossible text adds a banner above the line holding an info icon
                    // and the reason.
                    if(impossible != "") {
                        val expLabelText = impossible
                        // The !! throws NullPointerException if getDrawable returns null. mutate
                        // gives this drawable its own state, so changes to it are not shared with
                        // other drawables loaded from the same resource.
                        val Exc: android.graphics.drawable.Drawable? = AppCompatResources.getDrawable(App.context, R.drawable.icon_info_solid)
                        val excLabel: android.graphics.drawable.Drawable = Exc!!.mutate()

                        val expLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        expLabelPaint.textSize = QuantitTestH
                        expLabelPaint.style = Paint.Style.FILL
                        // The fill and the outline share one fixed color, so the banner reads as a
                        // solid block under the dark text from explntPaint.
                        expLabelPaint.color = Color.parseColor("#FFCC00")
                        // The icon slot is 20dp, truncated to whole pixels.
                        val expIconWidth = (arrowOffset*2).toInt().toFloat()
                        // For example, at 3x density 100px of text and a 60px icon slot give 100 +
                        // 60 + 20 + 15 = 195px.
                        val expLabelWidth = expLabelPaint.measureText(expLabelText)+expIconWidth+WIDTH_ADJUST+15 // テキスト幅、アイコン幅、余白
                        // The banner is 20dp tall, with its bottom 15px above the top of the
                        // line's tags (ypos - arrowOffset). At 3x density with ypos 500, top = 500
                        // - (90 + 15) = 395 and bottom = 500 - (30 + 15) = 455.
                        val expTop = ypos - (arrowOffset+arrowOffset+arrowOffset+15)
                        val expBottom = ypos - (arrowOffset+15)

                        val expLabelRow: Path = Path()
                        expLabelRow.reset()

                        // Starts at x=0 so the banner lines up with the left tags.
                        expLabelRow.moveTo(0f, expTop)
                        expLabelRow.lineTo(expLabelWidth, expTop)
                        expLabelRow.lineTo(expLabelWidth, expBottom)
                        expLabelRow.lineTo(0f, expBottom)
                        expLabelRow.close()

                        // Fill first, then the 3px outline in the same color.
                        canvas.drawPath(expLabelRow, expLabelPaint)

                        expLabelPaint.style = Paint.Style.STROKE
                        expLabelPaint.color = Color.parseColor("#FFCC00")
                        expLabelPaint.strokeWidth = 3f

                        expLabelRow.reset()
                        expLabelRow.moveTo(0f, expTop)
                        expLabelRow.lineTo(expLabelWidth, expTop)
                        expLabelRow.lineTo(expLabelWidth, expBottom)
                        expLabelRow.lineTo(0f, expBottom)
                        expLabelRow.close()

                        // The outline widens the banner's visible edge by half the stroke on each
                        // side.
                        canvas.drawPath(expLabelRow, expLabelPaint)

                        // The text begins 15px after the icon slot.
                        val expTextLeft = expIconWidth+15
                        val rectExpTx: RectF = RectF(expTextLeft, expTop, expLabelWidth, expBottom)

                        val explntPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        explntPaint.textSize = QuantitTestH
                        explntPaint.style = Paint.Style.FILL
                        explntPaint.color = Color.parseColor("#333333")

                        // Reason text in drawTextInRect's default alignment.
                        canvas.drawTextInRect(expLabelText, rectExpTx, explntPaint)

                        // 情報アイコン
                        val iconInset = 4f/2
                        // The icon box runs from x=15 to 4px before the text and sits 2px inside
                        // the banner's top and bottom. For example, a 60px slot gives x from 15 to
                        // 71.
                        excLabel.setBounds(15, (expTop+iconInset).toInt(), (expTextLeft-4f).toInt(),
                                (expTop+arrowOffset+arrowOffset-iconInset).toInt())
                        // Drawn last so the icon sits above the banner fill.
                        excLabel.draw(canvas)

                    }
                }
            } // END ORDER
        } // END when
    }
    /**
     * Maps the order pattern and its side to the left tag text. The inner when over tradeType has
     * no else, so it covers every OpenCloseKbnCode value. The unmapped side of the IFD and IFO
     * parents and children, and any pattern not listed here, yield an empty string.
     */
    fun getOrderPatternText(row: APIGetOrderHistory.Row): String {
        return when (row.orderPattern) {
            OrderTypeCode.SINGLE -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> "新規"
                    OpenCloseKbnCode.CLOSE -> "決済"
                }
            }
            OrderTypeCode.IFD_PARENT -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> "IFD一次"
                    OpenCloseKbnCode.CLOSE -> ""
                }
            }
            OrderTypeCode.IFD_CHILD -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> ""
                    OpenCloseKbnCode.CLOSE -> "IFD二次"
                }
            }
            OrderTypeCode.OCO -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> "新OCO"
                    OpenCloseKbnCode.CLOSE -> "決OCO"
                }
            }
            OrderTypeCode.IFD_OCO_PARENT -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> "IFO一次"
                    OpenCloseKbnCode.CLOSE -> ""
                }
            }
            OrderTypeCode.IFD_OCO_CHILD -> {
                when (row.tradeType) {
                    OpenCloseKbnCode.OPEN -> ""
                    OpenCloseKbnCode.CLOSE -> "IFO二次"
                }
            }
            else -> { "" }
        }
    }

    /**
     * Returns a one-character tag for LIMIT, STOP and TRAIL. Any other condition, including MARKET
     * (the constructor default), gives an empty string and therefore an empty tag 20px wide.
     */
    fun getExecConditionText(execution: ExecutionConditionCode):String {
        val execText =
                when (execution) {
                    ExecutionConditionCode.LIMIT -> "指"
                    ExecutionConditionCode.STOP -> "逆"
                    ExecutionConditionCode.TRAIL -> "ト"
                    else -> ""
                }
        return "$execText"
    }

    //ポジション一括決済ボタンを描く
    fun allSettlementButton(canvas: Canvas, lineRight: Float, y: Float, hh2: Float) {
        // Pill-shaped button 40dp wide that ends 15px left of lineRight and spans y±hh2. It is
        // drawn white with a frameColor outline, the text 全決 and a right-pointing chevron.
        val size = dpToPxFloat(40)
        val padding = 15f
        val rect = RectF(lineRight-padding-size, y-hh2, lineRight-padding, y+hh2)
        // Stored on every call; a LIST line's streaming button overwrites it in the same way.
        buttonRect = rect
        val color = frameColor

        // The radius is just under half the height, so the ends are nearly semicircles: a 20dp
        // height gives 9.5dp.
        val cornerRadius = rect.height()*0.475f

        // 背景
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = Color.WHITE
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint)
        // 枠
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = color
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // 全決済
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint2.style = Paint.Style.FILL
        paint2.color = color
        paint2.textAlign = Paint.Align.CENTER
        // Text size is 48% of the button height, and the text is centre-aligned at 40% of the
        // width so it clears the chevron.
        paint2.textSize = rect.height()*0.48f // 48%
        paint2.isFakeBoldText = true
        // The baseline is centerY minus the average of descent and ascent; since ascent is
        // negative, this centres the glyphs vertically.
        canvas.drawText(
                // 文字部分
                "全決",
                //横位置
                rect.left+rect.width()*0.4f,
                //縦中央
                rect.centerY()-(paint2.descent()+paint2.ascent())/2,
                paint2
        )


        // >>>>
        val paint3 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint3.style = Paint.Style.STROKE
        paint3.strokeWidth = 4f
        paint3.color = color
        paint3.strokeCap = Paint.Cap.ROUND
        paint3.strokeJoin = Paint.Join.ROUND

        // The chevron's apex is at 88% of the width, and each arm goes back sh horizontally and sh
        // up or down. At a 20dp height, sh is 4.6dp.
        val sw = rect.right-(rect.width()*0.12f)
        val sx = sw
        val cy = rect.centerY()
        val sh = rect.height()*0.23f // 23%
        val sy = cy-sh
        val tx = sw-sh
        val ty = cy+sh

        val path = Path()
        path.moveTo(tx, sy)
        path.lineTo(sx, cy)
        path.lineTo(tx, ty)
        // An open path stroked with round caps and joins, forming a single > shape.
        canvas.drawPath(path, paint3)

    }

    //ストリーミングリストポジションの一括決済ボタンを描く
    fun streamingSettlementButton(canvas: Canvas, lineRight: Float, y: Float, hh2: Float) {
        // Same geometry and colors as allSettlementButton, with 即決 in place of 全決.
        val size = dpToPxFloat(40)
        val padding = 15f
        // Placed exactly where the SUMMARY button would be, so buttonRect has the same meaning for
        // both types.
        val rect = RectF(lineRight-padding-size, y-hh2, lineRight-padding, y+hh2)
        buttonRect = rect
        val color = frameColor

        val cornerRadius = rect.height()*0.475f

        // 背景
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = Color.WHITE
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint)
        // 枠
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = color
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // 即決
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint2.style = Paint.Style.FILL
        paint2.color = color
        paint2.textAlign = Paint.Align.CENTER
        paint2.textSize = rect.height()*0.48f // 48%
        paint2.isFakeBoldText = true
        canvas.drawText(
                // 文字部分
                "即決",
                //横位置
                rect.left+rect.width()*0.4f,
                //縦中央
                rect.centerY()-(paint2.descent()+paint2.ascent())/2,
                paint2
        )


        // >>>>
        val paint3 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint3.style = Paint.Style.STROKE
        paint3.strokeWidth = 4f
        paint3.color = color
        paint3.strokeCap = Paint.Cap.ROUND
        paint3.strokeJoin = Paint.Join.ROUND

        // Same chevron placement as the settle-all button: apex at 88% of the width.
        val sw = rect.right-(rect.width()*0.12f)
        val sx = sw
        val cy = rect.centerY()
        val sh = rect.height()*0.23f // 23%
        val sy = cy-sh
        val tx = sw-sh
        val ty = cy+sh

        val path = Path()
        path.moveTo(tx, sy)
        path.lineTo(sx, cy)
        path.lineTo(tx, ty)
        canvas.drawPath(path, paint3)

    }

    fun cancelButton(canvas: Canvas, lineRight: Float, y: Float, hh2: Float) {
        // Colors are inverted compared with the settle buttons: filled with frameColor, with 取消
        // and an X drawn in backgroundColor.
        val size = dpToPxFloat(40)
        val padding = 15f
        val rect = RectF(lineRight-padding-size, y-hh2, lineRight-padding, y+hh2)
        // The recorded bounds are the same as for the settle buttons, since the size and padding
        // are the same.
        buttonRect = rect
        val color = frameColor

        val cornerRadius = rect.height()*0.475f

        // 背景
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = color
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint)
        // 枠
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 3f
        paint.color = color
        // The outline uses the fill color, so it only keeps the outer edge consistent with the
        // other buttons.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        // 取消
        val paint2 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint2.style = Paint.Style.FILL
        paint2.color = backgroundColor
        paint2.textAlign = Paint.Align.CENTER
        paint2.textSize = rect.height()*0.48f // 48%
        paint2.isFakeBoldText = true
        // Text is centred at 38% of the width, leaving the right side for the X.
        canvas.drawText(
                // 文字部分
                "取消",
                //横位置
                rect.left+rect.width()*0.38f,
                //縦中央
                rect.centerY()-(paint2.descent()+paint2.ascent())/2,
                paint2
        )

        // xxx
        val paint3 = Paint(Paint.ANTI_ALIAS_FLAG)
        paint3.style = Paint.Style.STROKE
        paint3.strokeWidth = 4f
        paint3.color = backgroundColor
        paint3.strokeCap = Paint.Cap.ROUND
        paint3.strokeJoin = Paint.Join.ROUND

        // The X is centred at 80% of the width, and each stroke spans ±16% of the height: ±3.2dp
        // at a 20dp height.
        val sw = rect.right-(rect.width()*0.2f)

        canvas.drawLine(sw-rect.height()*0.16f, rect.centerY()-rect.height()*0.16f, sw+rect.height()*0.16f, rect.centerY()+rect.height()*0.16f, paint3)
        canvas.drawLine(sw-rect.height()*0.16f, rect.centerY()+rect.height()*0.16f, sw+rect.height()*0.16f, rect.centerY()-rect.height()*0.16f, paint3)

    }

    /**
     * A circle with diameter 2*hh2 ending 15px left of lineRight, filled with textColor and ringed
     * and barred in backgroundColor. Unlike the other buttons, it does not write buttonRect.
     */
    fun minusButton(canvas: Canvas, lineRight: Float, y: Float, hh2: Float) {
        val padding = 15f
        // At a 10dp hh2 the disc is 20dp across, half the width of the pill buttons.
        val rect: RectF = RectF(lineRight - padding - hh2 * 2, y - hh2, lineRight - padding, y+hh2)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = textColor

        canvas.drawOval(rect, bgPaint)

        val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        edgePaint.style = Paint.Style.STROKE
        edgePaint.strokeWidth = 2f
        edgePaint.color = backgroundColor
        // Inset by half of the 2px stroke so the ring stays inside the disc's bounds.
        val inset = edgePaint.strokeWidth/2f
        val edgeRect = RectF(rect.left+inset, rect.top+inset, rect.right-inset, rect.bottom-inset)
        canvas.drawOval(edgeRect, edgePaint)

        val innerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        innerPaint.style = Paint.Style.FILL
        innerPaint.color = backgroundColor

        val cx = rect.centerX()
        val cy = rect.centerY()
        // The bar's half-width is 25% of the diameter and its height 8.3% of it, and a corner
        // radius of half the height rounds its ends fully. At 20dp the bar is 10dp long and about
        // 1.7dp tall.
        val width = rect.width()*0.25f
        val height = rect.height()*0.083f
        canvas.drawRoundRect(
                RectF(cx-width, cy-height/2, cx+width, cy+height/2),
                height/2, height/2,
                innerPaint
        )

    }

}
