/*
 * Holds one chart drawing and renders it onto an Android Canvas: a single or double trend line, a
 * vertical or horizontal line, or one of four Fibonacci tools. Its points are kept in logical
 * chart coordinates. draw applies strokeStyle and strokeWidth and may rewrite the stored endpoints
 * for vertical and horizontal lines. It then converts x0..y1 to view pixels through ViewPort, adds
 * handle circles and crosshairs according to drawMode, and hands the pixel geometry to
 * drawTrendLine, which branches on trendLineType. The checkHit methods project the same stored
 * endpoints and classify a touch point as a HitType constant, so they see whatever draw last
 * wrote. DOUBLE_LINE carries a second segment in the f-suffixed fields.
 */
package jp.co.ixriria.ispeedfx.chart.canvas

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import jp.co.ixriria.ispeedfx.foundation.Period
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Drawing a VERTICAL_LINE or HORIZONTAL_LINE in START_POINT_CROSS_LINE or TREND_LINE_COMPLETE mode
 * overwrites some of x0, y0, x1 and y1, so any reader of those fields after a draw call sees the
 * rewritten values, not the ones that were set.
 */
class TrendLineElement : Element {

    var pairCode : Int = 0
    var time0 : Long = 0
    var time1 : Long = 0

    var time0f : Long = 0
    var time1f : Long = 0

    /**
     * Logical endpoints of the second segment; draw reads them only for DOUBLE_LINE and converts
     * them with the same ViewPort as the main line, while checkHitV2F answers NONE as soon as any
     * of them is NaN.
     */
    var x0f : Double = 0.0
    var x1f : Double = 0.0
    var y0f : Double = 0.0
    var y1f : Double = 0.0

    /**
     * Selects the geometry drawTrendLine produces from the two view points; SINGLE_LINE,
     * SINGLE_LINE2 and SINGLE_LINE3 share identical drawing code, and NONE draws nothing there.
     */
    enum class TrendLineType {
        NONE,
        SINGLE_LINE,
        SINGLE_LINE2, // 線１本
        SINGLE_LINE3, // 線１本
        DOUBLE_LINE,
        VERTICAL_LINE,
        HORIZONTAL_LINE,
        FIBONACCI_RETRACEMENT, // フィボナッチ・リトレースメント
        FIBONACCI_TIMEZONE, // フィボナッチ・タイムゾーン
        FIBONACCI_FAN, // フィボナッチ・ファン
        FIBONACCI_ARC, // フィボナッチアーク
    }

    /**
     * Decides which handles and crosshairs draw adds around the shape; NONE and END_POINT draw
     * nothing at all, START_POINT draws only the start circle.
     */
    enum class DrawMode {
        NONE,
        START_POINT_CROSS_LINE, // 開始点十字線
        END_POINT_CROSS_LINE, // 終点十字線
        START_POINT,
        END_POINT,
        TREND_LINE_COMPLETE, //トレンド引き確定後
        TREND_LINE_EDIT, // 編集中のトレンド線
    }

    var period = Period.DAY
    var drawMode = DrawMode.NONE
    var trendLineType = TrendLineType.NONE
    var radius = dpToPxFloat(8)
    /**
     * Applied to the paint at the top of every draw call, before the strokeWidth field is
     * assigned.
     */
    var strokeStyle = StrokeStyle(Color.YELLOW)
    /**
     * Passed to Color.parseColor each time a TREND_LINE_COMPLETE drawing is rendered; a string it
     * cannot parse makes draw throw IllegalArgumentException.
     */
    var trendLineCompleteColor : String = "#FFFFFF"

    var strokeWidth = dpToPxFloat(1)
    var isEditing : Boolean = false
    /**
     * Radius in pixels of the filled handle circles drawn on endpoints.
     */
    val pointSize = dpToPxFloat(6)
    /**
     * Used as both the dash length and the gap length for every dashed ray and guide line.
     */
    val dashSpaceSize = dpToPxFloat(5)
    /**
     * Text size for percentage and sequence labels; each Fibonacci branch builds its own Paint
     * with this size and the line paint's current color.
     */
    val FIBONACCI_TEXT_SIZE = dpToPxFloat(12)
    /**
     * FIBONACCI_RETRACEMENT places these in reverse order, so TEXT7 sits on the start level and
     * TEXT1 on the end level; the fan and arc use only TEXT3 to TEXT5.
     */
    val FIBONACCI_PERCENTAGE_TEXT1 = "0.0%"
    val FIBONACCI_PERCENTAGE_TEXT2 = "23.6%"
    val FIBONACCI_PERCENTAGE_TEXT3 = "38.2%"
    val FIBONACCI_PERCENTAGE_TEXT4 = "50.0%"
    val FIBONACCI_PERCENTAGE_TEXT5 = "61.8%"
    val FIBONACCI_PERCENTAGE_TEXT6 = "76.4%"
    val FIBONACCI_PERCENTAGE_TEXT7 = "100.0%"

    /**
     * Logical coordinates of the main line's start and end; every draw and hit test converts them
     * to view pixels through ViewPort, so no pixel positions are stored in this class.
     */
    var x0 = 0.0
    var y0 = 0.0
    var x1 = 0.0
    var y1 = 0.0

    constructor() : super() {}
    constructor(x0 : Double, y0 : Double, x1 : Double, y1 : Double) {
        this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1
    }

    fun startPoint(x0 : Double, y0 : Double) {
        this.x0 = x0; this.y0 = y0
    }

    fun endPoint(x1 : Double, y1 : Double) {
        this.x1 = x1; this.y1 = y1
    }

    /**
     * Sets the start of the DOUBLE_LINE second segment, in the same logical units as startPoint.
     */
    fun startPointF(x0f : Double, y0f : Double) {
        this.x0f = x0f; this.y0f = y0f
    }

    fun endPointF(x1f : Double, y1f : Double) {
        this.x1f = x1f; this.y1f = y1f
    }

    /**
     * Works in two passes over drawMode: the first draws start crosshairs from the stored logical
     * start and rewrites endpoints for vertical and horizontal lines, the second works on pixel
     * copies. The first must run before the conversion so a rewritten TREND_LINE_COMPLETE line is
     * projected from its new values.
     */
    override fun draw(canvas : Canvas, paint : Paint, viewPort : ViewPort) {
        strokeStyle.assignTo(paint)
        // Assigned after assignTo so that this field's width is the one in effect for the drawing.
        paint.strokeWidth = strokeWidth

        when (drawMode) {
            DrawMode.START_POINT_CROSS_LINE -> {
                when (trendLineType) {
                    // Crosshair through the projected start: four arms of 20000 pixels each,
                    // right, left, down and up from the point.
                    TrendLineType.VERTICAL_LINE -> {

                        var startX = viewPort.logicalToViewCoordX(x0)
                        var startY = viewPort.logicalToViewCoordY(y0)
                        paint.color = Color.parseColor("#4191E1")
                        var liX = 20000f
                        canvas.drawLine(startX , startY , startX + liX , startY, paint)
                        canvas.drawLine(startX , startY , startX - liX , startY, paint)
                        canvas.drawLine(startX , startY , startX, startY + liX, paint)
                        canvas.drawLine(startX , startY , startX, startY - liX, paint)
                    }
                    // Same crosshair as for VERTICAL_LINE; the start circle and the preview line
                    // for both types come from the second when below.
                    TrendLineType.HORIZONTAL_LINE -> {
                        var startX = viewPort.logicalToViewCoordX(x0)
                        var startY = viewPort.logicalToViewCoordY(y0)
                        paint.color = Color.parseColor("#4191E1")
                        var liX = 20000f
                        canvas.drawLine(startX , startY , startX + liX , startY, paint)
                        canvas.drawLine(startX , startY , startX - liX , startY, paint)
                        canvas.drawLine(startX , startY , startX, startY + liX, paint)
                        canvas.drawLine(startX , startY , startX, startY - liX, paint)
                    }
                    else -> {

                    }
                }
            }
            DrawMode.TREND_LINE_COMPLETE -> {
                when (trendLineType) {
                    // Turns the stored line into a fixed vertical span at x0, logical y from 1000
                    // down to 0; the writes persist in the fields and are what the hit tests use
                    // afterwards.
                    TrendLineType.VERTICAL_LINE -> {
                        // 線の開始点と終了点を設定する
                        y0 = 1000.0
                        y1 = 0.0
                        x1 = x0
                    }
                    // Fixes a horizontal span at y0 from logical x 20000 to -200; both x0 and x1
                    // are overwritten, so the start x that was set is no longer stored.
                    TrendLineType.HORIZONTAL_LINE -> {
                        // 線の開始点と終了点を設定する
                        x0 = 20000.0
                        x1 = -200.0
                        y1 = y0
                    }
                    else -> {

                    }
                }

            }
            else -> {

            }
        }

        // From here x0..y1 are pixel copies that shadow the fields; the fields are reached only
        // through this., as the START_POINT_CROSS_LINE branch below does.
        val x0 = viewPort.logicalToViewCoordX(x0)
        val y0 = viewPort.logicalToViewCoordY(y0)
        val x1 = viewPort.logicalToViewCoordX(x1)
        val y1 = viewPort.logicalToViewCoordY(y1)
        // Default handle color; branches below may change it, and the Fibonacci label paints copy
        // whatever color is set when drawTrendLine runs.
        paint.color = Color.parseColor("#FFFF00")
        // FILL_AND_STROKE makes the handle circles solid; FIBONACCI_ARC later switches this same
        // paint to STROKE.
        paint.style = Paint.Style.FILL_AND_STROKE

        when (drawMode) {
            DrawMode.NONE -> {

            }
            DrawMode.START_POINT_CROSS_LINE -> {
                // The start handle is drawn for every trendLineType; what follows depends on the
                // type.
                canvas.drawCircle(x0, y0, pointSize, paint)
                when (trendLineType) {
                    // Vertical preview: this.x1 and this.y1 are rewritten as in
                    // TREND_LINE_COMPLETE, but this.y0 keeps its set value and the 1000 top exists
                    // only in the local lineY0.
                    TrendLineType.VERTICAL_LINE -> {
                        // 線の開始点と終了点を設定する
                        val lineY0 = 1000.0
                        this.y1 = 0.0
                        this.x1 = this.x0
                        // ViewPortから座標系を割り出す
                        var tx0 = viewPort.logicalToViewCoordX(this.x1)
                        var ty0 = viewPort.logicalToViewCoordY(lineY0)
                        var tx1 = viewPort.logicalToViewCoordX(this.x1)
                        var ty1 = viewPort.logicalToViewCoordY(this.y1)

                        paint.color = Color.parseColor("#FFFF00")

                        drawTrendLine(canvas, paint, tx0, ty0, tx1, ty1 )
                    }
                    // Horizontal preview: this.x1 becomes -200 and this.y1 follows this.y0, while
                    // this.x0 keeps its set value and 20000 is used only through lineX0.
                    TrendLineType.HORIZONTAL_LINE -> {
                        // 線の開始点と終了点を設定する
                        val lineX0 = 20000.0
                        this.x1 = -200.0
                        this.y1 = this.y0
                        // ViewPortから座標系を割り出す
                        var tx0 = viewPort.logicalToViewCoordX(lineX0)
                        var ty0 = viewPort.logicalToViewCoordY(this.y0)
                        var tx1 = viewPort.logicalToViewCoordX(this.x1)
                        var ty1 = viewPort.logicalToViewCoordY(this.y1)

                        paint.color = Color.parseColor("#FFFF00")

                        drawTrendLine(canvas, paint, tx0, ty0, tx1, ty1 )
                    }
                    else -> {
                        // Other types get the same start crosshair that the first when draws for
                        // vertical and horizontal lines, here from the already projected point.
                        paint.color = Color.parseColor("#4191E1")
                        var liX = 20000f
                        canvas.drawLine(x0 , y0 , x0 + liX , y0, paint)
                        canvas.drawLine(x0 , y0 , x0 - liX , y0, paint)
                        canvas.drawLine(x0 , y0 , x0, y0 + liX, paint)
                        canvas.drawLine(x0 , y0 , x0, y0 - liX, paint)

                    }
                }
            }
            DrawMode.START_POINT -> {
                paint.color = Color.parseColor("#FFFF00")
                canvas.drawCircle(x0, y0, pointSize, paint)
            }
            DrawMode.END_POINT_CROSS_LINE -> {
                // The end handle takes the color set before this when; the color is reset after
                // the crosshair so the start handle and the line do not take the crosshair color.
                canvas.drawCircle(x1, y1, pointSize,paint)
                paint.color = Color.parseColor("#4191E1")
                var liX = 20000f
                canvas.drawLine(x1 , y1 , x1 + liX , y1, paint)
                canvas.drawLine(x1 , y1 , x1 - liX , y1, paint)
                canvas.drawLine(x1 , y1 , x1, y1 + liX, paint)
                canvas.drawLine(x1 , y1 , x1, y1 - liX, paint)
                paint.color = Color.parseColor("#FFFF00")

                canvas.drawCircle(x0, y0, pointSize,paint)

                drawTrendLine(canvas, paint, x0, y0, x1, y1)
            }
            DrawMode.END_POINT -> {

            }
            DrawMode.TREND_LINE_COMPLETE -> {
                paint.color = Color.parseColor(trendLineCompleteColor)
                when (trendLineType) {
                    TrendLineType.DOUBLE_LINE -> {
                        var tx0f = viewPort.logicalToViewCoordX(x0f)
                        var tx1f = viewPort.logicalToViewCoordX(x1f)

                        // Both segments are passed in pixels; the second segment is projected here
                        // because drawTrendLine reads its f-arguments only for DOUBLE_LINE.
                        drawTrendLine(canvas, paint, x0, y0, x1, y1, tx0f, viewPort.logicalToViewCoordY(y0f), tx1f, viewPort.logicalToViewCoordY(y1f) )
                    }
                    else -> {
                        drawTrendLine(canvas, paint, x0, y0, x1, y1)
                    }
                }
            }
            DrawMode.TREND_LINE_EDIT -> {
                paint.color = Color.parseColor("#FFFF00")
                when (trendLineType) {
                    TrendLineType.DOUBLE_LINE -> {
                        // Handles go on both main endpoints and on the second segment's end only;
                        // its start gets no circle.
                        canvas.drawCircle(x0, y0, pointSize,paint )
                        canvas.drawCircle(x1 , y1 , pointSize, paint  )

                        var tx0f = viewPort.logicalToViewCoordX(x0f)
                        var tx1f = viewPort.logicalToViewCoordX(x1f)
                        var ty0f = viewPort.logicalToViewCoordY(y0f)
                        var ty1f = viewPort.logicalToViewCoordY(y1f)

                        canvas.drawCircle(tx1f , ty1f , pointSize, paint  )

                        drawTrendLine(canvas, paint, x0, y0, x1, y1, tx0f, ty0f, tx1f, ty1f)
                    }
                    else -> {
                        // 最終決定後のトレンドライン以外は、編集時に、点線の上に点をうつ
                        canvas.drawCircle(x0, y0, pointSize,paint )
                        canvas.drawCircle(x1 , y1 , pointSize, paint  )

                        drawTrendLine(canvas, paint, x0, y0, x1, y1 )
                    }
                }

            }
        }
    }

    /**
     * Classifies a touch point in view pixels against the main line: NONE outside a 15 dp margin,
     * otherwise CENTER, START, END or OTHER, tested in that order.
     */
    fun checkHit(viewPort : ViewPort, x: Float, y: Float): Int {
        var mergin = dpToPxFloat(15)
        // 線の開始点と終了点を設定
        var x0 = viewPort.logicalToViewCoordX(x0)
        var x1 = viewPort.logicalToViewCoordX(x1)
        var y0 = viewPort.logicalToViewCoordY(y0)
        var y1 = viewPort.logicalToViewCoordY(y1)

        val minX = min(x0, x1)
        val maxX = max(x0, x1)
        val minY = min(y0, y1)
        val maxY = max(y0, y1)

        // Cheap rejection first: the line's bounding box grown by the margin on every side; for a
        // vertical line minX equals maxX, so the box is two margins wide.
        if (x < minX-mergin || x > maxX+mergin || y < minY-mergin || y > maxY+mergin) return HitType.NONE
        // 点と線の距離を計算
        val mergin2 : Float = mergin
        // Perpendicular distance from (x, y) to the infinite line through both ends, from the 2D
        // cross product divided by the segment length. Example: ends (0,0) and (100,0), touch
        // (50,10) gives |100*10 - 0*50| / 100 = 10.
        val d =
            abs((x1 - x0) * (y - y0) - (y1 - y0) * (x - x0)) / sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))
        // When both ends project to the same pixel the division gives NaN, this comparison is
        // false, and the touch goes on to the point checks.
        if (mergin2 <= d) return HitType.NONE


        // The midpoint is checked before these, so a touch within the margin of it reports CENTER
        // even if an end is as close; in the example above the midpoint (50,0) is 10 pixels away.
        // When both ends are within the margin, START wins over END.
        val distanceToStart = distance(x0, y0, x, y);
        val distanceToEnd = distance(x1, y1, x, y);

        val centerY = (y0 + y1) / 2
        val centerX = (x0 + x1) / 2

        if (distance(centerX, centerY, x, y)<mergin2) return HitType.CENTER

        // 点から開始点または終了点までの距離を計算
        return if (distanceToStart < mergin2) {
            HitType.START
        } else if (distanceToEnd < mergin2) {
            HitType.END
        } else {
            HitType.OTHER
        }

    }

    /**
     * Same line test as checkHit but without a CENTER result, and Fibonacci tools can also be
     * picked by their guide lines outside the line's box.
     */
    fun checkHitV2(viewPort : ViewPort, x: Float, y: Float): Int {
        var mergin = dpToPxFloat(15)
        // 線の開始点と終了点を設定
        var x0 = viewPort.logicalToViewCoordX(x0)
        var x1 = viewPort.logicalToViewCoordX(x1)
        var y0 = viewPort.logicalToViewCoordY(y0)
        var y1 = viewPort.logicalToViewCoordY(y1)

        val minX = min(x0, x1)
        val maxX = max(x0, x1)
        val minY = min(y0, y1)
        val maxY = max(y0, y1)

        if (x < minX-mergin || x > maxX+mergin || y < minY-mergin || y > maxY+mergin) {
            // Outside the box a retracement is selected anywhere in the horizontal band within the
            // margin of its start or end level, whatever x is, and a time zone anywhere in the
            // vertical band around x0 or x1; no inner Fibonacci level is tested.
            if(this.trendLineType == TrendLineType.FIBONACCI_RETRACEMENT) {
                if (y0+mergin > y && y > y0-mergin) {
                    return HitType.SELECT
                } else if (y1+mergin > y && y > y1-mergin) {
                    return HitType.SELECT
                }
                return HitType.NONE
            } else if(this.trendLineType == TrendLineType.FIBONACCI_TIMEZONE) {
                if (x0+mergin > x && x > x0-mergin) {
                    return HitType.SELECT
                } else if (x1+mergin > x && x > x1-mergin) {
                    return HitType.SELECT
                }

                return HitType.NONE
            }
            else {
                return HitType.NONE
            }
        }
        // 点と線の距離を計算
        val mergin2 : Float = mergin
        val d =
            abs((x1 - x0) * (y - y0) - (y1 - y0) * (x - x0)) / sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))

        // Rejects a zero-length line here, where checkHit lets it fall through to the point
        // checks.
        if (d.isNaN()) return HitType.NONE

        if (mergin2 <= d) return HitType.NONE
        val distanceToStart = distance(x0, y0, x, y);
        val distanceToEnd = distance(x1, y1, x, y);

        // 点から開始点または終了点までの距離を計算
        return if (distanceToStart < mergin) {
            HitType.START
        } else if (distanceToEnd < mergin) {
            HitType.END
        } else {
            HitType.OTHER
        }
    }


    /**
     * Hit test of the DOUBLE_LINE second segment with the same box and distance tests as
     * checkHitV2; any touch that passes them reports OTHER_F, since all three branches of the
     * final if return it.
     */
    fun checkHitV2F(viewPort : ViewPort, x: Float, y: Float): Int {
        if(x0f.isNaN() || y0f.isNaN() || x1f.isNaN() || y1f.isNaN()) return HitType.NONE

        var mergin = dpToPxFloat(15)
        // 線の開始点と終了点を設定
        var x0 = viewPort.logicalToViewCoordX(x0f)
        var x1 = viewPort.logicalToViewCoordX(x1f)
        var y0 = viewPort.logicalToViewCoordY(y0f)
        var y1 = viewPort.logicalToViewCoordY(y1f)

        val minX = min(x0, x1)
        val maxX = max(x0, x1)
        val minY = min(y0, y1)
        val maxY = max(y0, y1)

        if (x < minX-mergin || x > maxX+mergin || y < minY-mergin || y > maxY+mergin) return HitType.NONE
        // 点と線の距離を計算
        val mergin2 : Float = mergin
        val d =
            abs((x1 - x0) * (y - y0) - (y1 - y0) * (x - x0)) / sqrt((x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0))
        if (mergin2 <= d) return HitType.NONE
        val distanceToStart = distance(x0, y0, x, y);
        val distanceToEnd = distance(x1, y1, x, y);

        // 点から開始点または終了点までの距離を計算
        return if (distanceToStart < mergin) {
            HitType.OTHER_F
        } else if (distanceToEnd < mergin) {
            HitType.OTHER_F
        } else {
            HitType.OTHER_F
        }

    }
    /**
     * Euclidean distance in pixels between two view points; (0,0) and (3,4) give 5.
     */
    fun distance(x0 : Float, y0 : Float ,x1: Float, y1: Float): Float {
        val dx = x1 - x0
        val dy = y1 - y0
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Draws the shape for trendLineType from endpoints already in view pixels; the f-arguments
     * default to 0 and only DOUBLE_LINE reads them. Branches set paint.pathEffect, and
     * FIBONACCI_ARC sets paint.style, without restoring them, so the paint leaves with whatever
     * the branch set last.
     */
    fun drawTrendLine(canvas : Canvas, paint : Paint, vx0: Float, vy0: Float, vx1 : Float , vy1: Float , vx0f : Float = 0.0f, vy0f : Float = 0.0f, vx1f : Float = 0.0f, vy1f : Float = 0.0f ) {
        when (trendLineType) {
            TrendLineType.VERTICAL_LINE -> {
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)
            }

            TrendLineType.HORIZONTAL_LINE -> {
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)
            }
            // Solid segment, then a dashed ray from the end point along 200 times the segment's
            // own vector. Example: (0,0) to (10,5) extends from (10,5) to (2010,1005); a
            // zero-length segment gets a zero-length ray.
            TrendLineType.SINGLE_LINE -> {
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)

                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect

                var liX = 200f

                canvas.drawLine(vx1, vy1, vx1 + (vx1 - vx0) * liX , vy1 + (vy1 - vy0) * liX, paint )

            }
            // Same drawing as SINGLE_LINE.
            TrendLineType.SINGLE_LINE2 -> {

                canvas.drawLine(vx0, vy0, vx1, vy1, paint)

                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect

                var liX = 200f

                canvas.drawLine(vx1, vy1, vx1 + (vx1 - vx0) * liX , vy1 + (vy1 - vy0) * liX, paint )

            }
            TrendLineType.SINGLE_LINE3 -> {

                canvas.drawLine(vx0, vy0, vx1, vy1, paint)

                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect

                var liX = 200f

                canvas.drawLine(vx1, vy1, vx1 + (vx1 - vx0) * liX , vy1 + (vy1 - vy0) * liX, paint )

            }
            // Main segment and its dashed ray as for SINGLE_LINE, then the second segment, then
            // its own dashed ray with the same factor liX.
            TrendLineType.DOUBLE_LINE -> {
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)

                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect

                var liX = 200f

                canvas.drawLine(vx1, vy1, vx1 + (vx1 - vx0) * liX , vy1 + (vy1 - vy0) * liX, paint )

                // Replaces the dashed effect before the second segment so that segment is not
                // drawn with the main ray's dashes.
                val dashPathEffect2 =
                    DashPathEffect(floatArrayOf(dpToPxFloat(0), dpToPxFloat(0)), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect2
                canvas.drawLine(vx0f, vy0f, vx1f, vy1f, paint)


                // 点線の幅と間隔
                val dashWidth2: Float = dashSpaceSize
                val dashGap2: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect3 =
                    DashPathEffect(floatArrayOf(dashWidth2, dashGap2), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect3

                canvas.drawLine(vx1f, vy1f, vx1f + (vx1f - vx0f) * liX , vy1f + (vy1f - vy0f) * liX, paint )
            }
            TrendLineType.NONE -> {

            }

            // Horizontal levels between the start level vy0 and the end level vy1 at the listed
            // fractions of vy1 - vy0; each runs 20000 pixels both ways from vx0 and is labelled at
            // vx1.
            TrendLineType.FIBONACCI_RETRACEMENT -> {
                val dashPathEffect2 =
                    DashPathEffect(floatArrayOf(dpToPxFloat(0), dpToPxFloat(0)), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect2


                /* fibo */
                val y2_0 = 0.236F
                val y3_8 = 0.382F
                val y61_8 = 0.618F
                val y76_4 = 0.764F
                val y50 = 0.5F

                val len = 20000F
                // Example: vy0 = 100 and vy1 = 300 give lenRate 200 and inner levels at y 147.2,
                // 176.4, 200, 223.6 and 252.8.
                val lenRate = vy1 - vy0

                val fibo23_6_y = (y2_0 * lenRate) + vy0
                val fibo38_2_y = (y3_8 * lenRate) + vy0
                val fibo61_8_y  = (y61_8 * lenRate) + vy0
                val fibo76_4_y = (y76_4 * lenRate ) + vy0
                val fibo50_y = (y50 * lenRate ) + vy0

                canvas.drawLine(vx0, vy0, vx0 + len, vy0, paint)
                canvas.drawLine(vx0, vy0, vx0 - len, vy0, paint)

                canvas.drawLine(vx0, fibo23_6_y, vx0 + len, fibo23_6_y, paint)
                canvas.drawLine(vx0, fibo23_6_y, vx0 - len, fibo23_6_y, paint)

                canvas.drawLine(vx0, fibo38_2_y, vx0 + len, fibo38_2_y, paint)
                canvas.drawLine(vx0, fibo38_2_y, vx0 - len, fibo38_2_y, paint)

                canvas.drawLine(vx0, fibo50_y, vx0 + len, fibo50_y, paint)
                canvas.drawLine(vx0, fibo50_y, vx0 - len, fibo50_y, paint)

                canvas.drawLine(vx0, fibo61_8_y, vx0 + len, fibo61_8_y, paint)
                canvas.drawLine(vx0, fibo61_8_y, vx0 - len, fibo61_8_y, paint)

                canvas.drawLine(vx0, fibo76_4_y, vx0 + len, fibo76_4_y, paint)
                canvas.drawLine(vx0, fibo76_4_y, vx0 - len, fibo76_4_y, paint)

                canvas.drawLine(vx0, vy1, vx0 + len, vy1, paint)
                canvas.drawLine(vx0, vy1, vx0 - len, vy1, paint)

                // A separate Paint for text keeps the line paint's stroke and path effect off the
                // labels; only the color is copied.
                val paint2 = Paint()
                paint2.isAntiAlias = true
                paint2.style = Paint.Style.FILL_AND_STROKE
                paint2.textSize = FIBONACCI_TEXT_SIZE
                paint2.color = paint.color

                // Labels count down from the start: 100.0% is written at vy0 and 0.0% at vy1, so
                // the level at 23.6% of the height carries 76.4% and the one at 76.4% carries
                // 23.6%.
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT7, vx1, vy0, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT6, vx1, fibo23_6_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT5, vx1, fibo38_2_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT4, vx1, fibo50_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT3, vx1, fibo61_8_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT2, vx1, fibo76_4_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT1, vx1, vy1, paint2 )

            }
            // Vertical lines at vx0 plus len times 0, 1, 2, 3, 5, 8, 13, 21 and 34, one per pass.
            // len is the signed horizontal pixel distance between the points, so a start to the
            // right of the end puts the lines to the left. Labels sit at vy1 and lines run 20000
            // pixels up and down from vy0.
            TrendLineType.FIBONACCI_TIMEZONE -> {
                var fiboBefore = 0
                var fiboAfter = 1

                val LEN = 20000F
                val FIBONACCI_NUM = 9

                val len = vx1 - vx0

                // Pass 0 draws the zero line at vx0 without advancing the pair. Each later pass
                // draws fiboBefore + fiboAfter, then shifts the pair: (0,1) gives 1, then (1,1)
                // gives 2, (1,2) gives 3 and (2,3) gives 5. With len 10 the lines fall at vx0 + 0,
                // 10, 20, 30, 50, 80, 130, 210 and 340.
                for (i in 0 until FIBONACCI_NUM) {
                    val fibnacciX = vx0 + (fiboBefore + fiboAfter) * len

                    val paint2 = Paint()
                    paint2.isAntiAlias = true
                    paint2.style = Paint.Style.FILL_AND_STROKE
                    paint2.textSize = FIBONACCI_TEXT_SIZE
                    paint2.color = paint.color

                    // vx0はviewのx軸の開始点
                    if (i == 0) {
                        canvas.drawText("${fiboBefore}", vx0, vy1, paint2 )

                        canvas.drawLine(vx0, vy0, vx0, vy0 + LEN, paint)
                        canvas.drawLine(vx0, vy0, vx0, vy0 - LEN, paint)

                    } else {
                        canvas.drawText("${fiboBefore + fiboAfter}", fibnacciX, vy1, paint2 )
                        canvas.drawLine(fibnacciX, vy0, fibnacciX, vy0 + LEN, paint)
                        canvas.drawLine(fibnacciX, vy0, fibnacciX, vy0 - LEN, paint)
                        // 0,1,1,2,3,5,8,・・
                        val temp = fiboAfter
                        fiboAfter = (fiboBefore + fiboAfter)
                        fiboBefore = temp
                    }
                }

            }

            // Dashed guide from start to end, then three solid rays from the start. All three end
            // at x = vx0 + 200 * (vx1 - vx0), with end y equal to the shared value vy0 + 200 *
            // (vy1 - vy0) multiplied by 0.618, 0.5 or 0.382.
            TrendLineType.FIBONACCI_FAN -> {
                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)


                val dashPathEffect2 =
                    DashPathEffect(floatArrayOf(dpToPxFloat(0), dpToPxFloat(0)), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect2

                /* fibo */
                val y4_0 = 0.38200003F
                val y61_8 = 0.61800003F
                val y50 = 0.5F

                val len = 200F
                val lenRateY = vy1 - vy0
                val lenRateX = vx1 - vx0

                // Example: start (100,100) and end (110,120) give a shared end y of 4100, scaled
                // to about 2533.8, 2050 and 1566.2, with every ray ending at x 2100.
                val fibo38_2_y_end = (lenRateY * len) + vy0
                val fibo61_8_y_end = (lenRateY * len) + vy0
                val fibo50_y_end = (lenRateY * len) + vy0

                val fibo38_2_x_end = (lenRateX * len) + vx0
                val fibo50_x_end = (lenRateX * len) + vx0

                canvas.drawLine(vx0, vy0, fibo38_2_x_end, fibo38_2_y_end * y61_8, paint)
                canvas.drawLine(vx0, vy0, fibo38_2_x_end, fibo50_y_end * y50, paint)
                canvas.drawLine(vx0, vy0, fibo50_x_end, fibo61_8_y_end * y4_0, paint)

                val lenRate3 = lenRateY

                val fibo23_6_y = (y61_8 * lenRate3) + vy0
                val fibo38_2_y = (y50 * lenRate3) + vy0
                val fibo61_8_y  = (y4_0 * lenRate3) + vy0

                val paint2 = Paint()
                paint2.isAntiAlias = true
                paint2.style = Paint.Style.FILL_AND_STROKE
                paint2.textSize = FIBONACCI_TEXT_SIZE
                paint2.color = paint.color

                // Labels sit at vx1 on levels of the start-to-end height: 38.2% at vy0 + 0.618 of
                // it, 50.0% halfway, 61.8% at vy0 + 0.382 of it; in the example above that is y
                // 112.36, 110 and 107.64.
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT3, vx1, fibo23_6_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT4, vx1, fibo38_2_y, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT5, vx1, fibo61_8_y, paint2 )
            }

            // Dashed guide from start to end, then three half circles centred on the end point
            // with radii 0.382, 0.5 and 0.618 of the guide's length. Example: (0,0) to (30,40) is
            // 50 pixels long, giving radii 19.1, 25 and 30.9.
            TrendLineType.FIBONACCI_ARC -> {
                // 点線の幅と間隔
                val dashWidth: Float = dashSpaceSize
                val dashGap: Float = dashSpaceSize
                // PathEffectを作成
                val dashPathEffect =
                    DashPathEffect(floatArrayOf(dashWidth, dashGap), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect
                canvas.drawLine(vx0, vy0, vx1, vy1, paint)

                val dash = distance(vx0, vy0, vx1, vy1)

                var diff_0_382 = 0.382F * dash
                var diff_0_5 = 0.5F * dash
                var diff_0_618 = dash * 0.618F

                var circle_0_382_arc = RectF(vx1 - diff_0_382, vy1 - diff_0_382, vx1 + diff_0_382, vy1 + diff_0_382)
                var circle_0_5_arc = RectF(vx1 - diff_0_5, vy1 - diff_0_5, vx1 + diff_0_5, vy1 + diff_0_5)
                var circle_0_618_arc = RectF(vx1 - diff_0_618, vy1 - diff_0_618, vx1 + diff_0_618, vy1 + diff_0_618)

                // Drops the dashed effect before the arcs, and the style set below becomes STROKE
                // so the arcs are not filled as the FILL_AND_STROKE set in draw would fill them.
                val dashPathEffect2 =
                    DashPathEffect(floatArrayOf(dpToPxFloat(0), dpToPxFloat(0)), 0f) // 点線の幅と間隔、位相のオフセット
                paint.pathEffect = dashPathEffect2

                // 描画スタイルを線（STROKE）に設定
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = strokeWidth

                val paint2 = Paint()
                paint2.isAntiAlias = true
                paint2.style = Paint.Style.FILL_AND_STROKE
                paint2.textSize = FIBONACCI_TEXT_SIZE
                paint2.color = paint.color

                // Canvas angles run clockwise from the positive x axis with y growing downward, so
                // start 180 with a 180 sweep draws the upper half and start 360 the lower half.
                // The arcs therefore lie on the start point's vertical side, and on the lower side
                // when vy0 equals vy1.
                var startAngle = 180F

                // 傾きによって180or360にする！！
                if (vy0 >= vy1) {
                    startAngle = 360F
                    // Negating the radii moves the labels below the centre in this case, so each
                    // label sits at the outer point of its arc. In the example vy0 0 is less than
                    // vy1 40, so the upper half is drawn and labels land at y 20.9, 15 and 9.1.
                    diff_0_382 *= -1
                    diff_0_618 *= -1
                    diff_0_5 *= -1
                }

                canvas.drawArc(circle_0_382_arc, startAngle, 180F,false, paint )
                canvas.drawArc(circle_0_5_arc, startAngle, 180F,false, paint )
                canvas.drawArc(circle_0_618_arc, startAngle, 180F,false, paint )

                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT3, vx1, vy1 - diff_0_382, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT4, vx1, vy1 - diff_0_5, paint2 )
                canvas.drawText(FIBONACCI_PERCENTAGE_TEXT5, vx1, vy1 - diff_0_618, paint2 )
            }
        }

    }

}
