/*
 * Draws a circular rate gauge: a background image, tick marks, up to eleven rate labels, a red arc
 * for the opening rate and a yellow needle for the current rate. The constructors size the gauge
 * from the display, and onAttachedToWindow runs the set-up chain in a fixed order: pick the scale
 * pattern, then build paints and ovals, then build label strings and positions, then the opening
 * arc, then the needle. The label step must come before the opening arc and the needle, because
 * their angles are read back from the label strings. onDraw replaces the geometry with the real
 * view size, clears the canvas and paints the layers. While circleAnimationRun is true, each draw
 * posts resetOnDrawRunnable, which runs the set-up chain again and invalidates, so the needle
 * moves one step toward its goal on each frame.
 */
package jp.co.ixriria.ispeedfx.screens

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import java.math.BigDecimal
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.dpToPxFloat
import jp.co.ixriria.ispeedfx.screens.CircleMeterView.CircleMeterScalePattern.ALL_SCALE
import jp.co.ixriria.ispeedfx.screens.CircleMeterView.CircleMeterScalePattern.NON_SCALE
import jp.co.ixriria.ispeedfx.screens.CircleMeterView.CircleMeterScalePattern.ONE_SCALE
import jp.co.ixriria.ispeedfx.screens.CircleMeterView.CircleMeterScalePattern.TWO_SCALE
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * @brief サークルメータ. 【CircleMeterView】
 */
class CircleMeterView : View {
    /**
     * Angles follow Android's drawArc convention: degrees measured clockwise from the 3 o'clock
     * direction.
     */
    companion object {
        /** 定数. */
        // アニメーションを行う場合は true
        const val ANIMATION = true
        /**
         * Each animation frame moves the needle by 1/10 of the gap that remains, so it slows down
         * as it nears the goal.
         */
        const val ANIMATION_DIVISION_NUMBER = 10
        /**
         * Delay in milliseconds between animation redraws, which is about 30 frames per second.
         */
        const val UPDATE_CANVAS_TIME: Long = 33
        /**
         * Index of x and y in the two-element point lists and arrays used by the label and needle
         * code.
         */
        const val X_POINT_ELEMENT = 0
        const val Y_POINT_ELEMENT = 1
        /** サークル開始位置の角度. */
        const val CIRCLE_START_DEGREE: Float = 125f
        /** サークル全長の角度. */
        const val CIRCLE_ALL_DEGREE: Float = 290f
        const val CIRCLE_ONE_ROUND_DEGREE: Float = 360f
        /**
         * The gauge runs from 125° for 290°, so it ends at 415°, which is the same direction as
         * 55°; the opening arc is anchored at this end.
         */
        const val HIGH_PRICE_DEGREE: Float = 55f
    }

    /** 定数. */
    val TAG = "CircleMeterView"
    /**
     * The circle takes 78% of the half side, so 22% of the half side is left as a margin on each
     * edge of the square.
     */
    val CIRCLE_MAGNIFICATION = 0.78
    /**
     * This stays 0 inside this class, so label 3 starts at the frame's left edge, plus the length
     * offset that rateTextPosition may add.
     */
    var RATE_TEXT_3_POINT_X_COEFFICIENT = 0.00f
        private set

    /**
     * Sets how many equal sections the 290° arc is split into: 0, 1, 2 or 10, as mapped in
     * setCircleScale and circleRateToDegreeByRateText.
     */
    enum class CircleMeterScalePattern {
        NON_SCALE, ONE_SCALE, TWO_SCALE, ALL_SCALE
    }

    enum class HighLowAnimationFlag {
        HIGH_ANIMATION, LOW_ANIMATION, NON_ANIMATION
    }

    /**
     * 定形値.
     */
    var widthPx: Float = 0.0f
    /**
     * widthPx and heightPx are display pixels that getCircleMeterLengthItem reads. Only that
     * method uses them, together with the blank fields below.
     */
    var heightPx: Float = 0.0f

    /**
     * ブランク値.
     */
    var blankWidthPx: Float = 0.0f
    var blankHeightPx: Float = 0.0f
    var unitBlankWidthPx: Float = 0.0f
    var unitBlankHeightPx: Float = 0.0f

    /**
     * 可変値.
     */
    var circleFrameBlankWidthPx: Float = 0.0f
    /**
     * These frame sizes start out derived from the display. From the first onDraw on, getFrameSize
     * overwrites circleFrameWidthPx and circleFrameHeightPx with the view size.
     */
    var circleFrameBlankHeightPx: Float = 0.0f
    var circleFrameWidthPx: Float = 0.0f
    var circleFrameHeightPx: Float = 0.0f
    var unitCircleFrameWidthPx: Float = 0.0f
    var unitCircleFrameHeightPx: Float = 0.0f

    /**
     * Corners of the square that bounds the gauge circle, in view pixels. Each set* method copies
     * them into its own RectF or path at the time it runs.
     */
    var rectTopPoint: Float = 0.0f
    var rectLeftPoint: Float = 0.0f
    var rectBottomPoint: Float = 0.0f
    var rectRightPoint: Float = 0.0f

    /** Rate Text. */
    /** ハイロー価格. */
    var endRate = 0.0
    /**
     * startRate and endRate are the first and last label values. highLowRateDiffAnalysis and
     * rateTextValue read them.
     */
    var startRate = 0.0
    /**
     * The needle's goal angle comes from this rate, through circleRateToDegreeByRateText.
     */
    var currentRate = 0.0
    /** 小数点. */
    var decimalDigits = 0

    /**
    ###################################################################
    [サークルの拡大縮小比率とユニット長]
    ###################################################################
     */
    var tenScaleLineLength: Float = 0.0f
    /**
     * Degrees per labelled section, which is 290 divided by scaleCount.
     */
    var unitTenScale: Float = 0.0f
    var scaleLineThick: Float = 0.0f
    var unitOneHundredScale: Float = 0.0f
    var oneHundredScaleLineLength: Float = 0.0f

    /**
    ########## 計算・処理用変数等 ##########
     */
    /** ハイロー円の中心座標 (戻り値：circleCenterX, circleCenterY) */
    var circleRadius: Float = 0.0f
    /**
     * Centre and radius follow the current rect values; degreeToPoint uses them to place the
     * needle.
     */
    var circleCenterX: Float = 0.0f
    var circleCenterY: Float = 0.0f
    /**
     * Half the difference between the frame's width and height, used to centre the square on the
     * longer axis.
     */
    var unitLength: Float = 0.0f

    /** 矢印. */
    /** 針の角度(実態) */
    var needleCurrentDegree = 0.0
    /**
     * The goal angle in degrees (125 to 415) and the step taken on the last frame.
     * needleCurrentDegree moves toward the goal one step per frame.
     */
    var needleGoalDegree: Double = 0.0
    var needleUnitPlusDegree: Double = 0.0
    /** 期初値 */
    var openingRate = 0.0
    /** 高値・安値 */
    var highRate = 0.0
    /**
     * When highRate equals lowRate, the ticks, the opening arc and the needle are turned off.
     */
    var lowRate = 0.0
    /** 期初値の円の角度 (戻り値：openingPriceCircleDegree) */
    var openingPriceCircleDegree: Double = 0.0

    /**
    ###################################################################
    [ハイロー円]
    ###################################################################
     */
    /** ハイロー価格円. */
    var circleAnimationRun = false
        set(value) {
            // Setting this field always invalidates. Setting it to true starts the repost loop in
            // onDraw, and setting it to false lets the next draw end that loop.
            field = value
            invalidate()
        }
    var highLowPriceCirclePaint: Paint? = null
    /**
     * isHighLowPriceCircleImageOnDraw controls the plain stroked arc.
     * isHighLowPriceCircleProgramOnDraw controls the background drawable.
     */
    var highLowPriceCircleRectF: RectF? = null
    var isHighLowPriceCircleImageOnDraw = false
    /* true: ハイロー円の表示, false : 非表示 */
    var circleMeterScalePattern: CircleMeterScalePattern = ALL_SCALE
    // Drawable
    var isHighLowPriceCircleProgramOnDraw = true
    /**
     * This value is subtracted from left and top and added to right and bottom. Being negative, it
     * shrinks the opening arc's oval by 5 px on each side.
     */
    var highLowPriceCircleVSSize = -5.0f
    /**
     * Loaded in both constructors from R.drawable.circle_meter_bg and stretched to the rect square
     * on every draw.
     */
    var drawableImageCircleMeter: Drawable? = null

    /**
    ###################################################################
    [期初値に対応するハイロー円]
    ###################################################################
     */
    /** 期初値の円. */
    var isOpeningPriceCircleOnDraw = true
    /* true : 期初値の円の表示, false : 非表示 */
    var openingPriceCirclePaint: Paint? = null
    /**
     * The oval for the opening-rate arc, rebuilt on each setOpeningPriceCircle call.
     */
    var openingPriceCircleRectF: RectF? = null

    /**
    ###################################################################
    [サークルの目盛り]
    ###################################################################
     */
    /** サークルの目盛り. */
    var tenTemp: Float = 0.0f
    var oneHundredTemp: Float = 0.0f
    var scaleCount: Float = 0.0f
    /**
     * The tick paints are replaced on every setCircleScale call, so changes made to them from
     * outside do not last past the next set-up pass.
     */
    var circleTenScalePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var circleOneHundredScalePaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var isCircleTenScaleOnDraw = true
    /* true : exist, false : non-exist */
    var isCircleOneHundredScaleOnDraw = false
    /* true : exist, false : non-exist */
    var circleTenScaleRectF: RectF? = null
    var circleOneHundredScaleRectF: RectF? = null

    /**
    ###################################################################
    [サークルも目盛り数値]
    ###################################################################
     */
    /** サークルも目盛り数値. */
    var rateText1 = ""
    var rateText2 = ""
    var rateText3 = ""
    var rateText4 = ""
    var rateText5 = ""
    var rateText6 = ""
    var rateText7 = ""
    var rateText8 = ""
    var rateText9 = ""
    var rateText10 = ""
    var rateText11 = ""

    /**
     * Label baselines are given as fractions of the frame width and height. Labels 1 to 11 run
     * clockwise from the lower left to the lower right, and the y values mirror in pairs (1 and
     * 11, 2 and 10, and so on).
     */
    val RATE_TEXT_1_POINT_X_COEFFICIENT = 0.16666667f
    val RATE_TEXT_1_POINT_Y_COEFFICIENT = 0.8936427f

    val RATE_TEXT_2_POINT_X_COEFFICIENT = 0.03f
    val RATE_TEXT_2_POINT_Y_COEFFICIENT = 0.71164733f

    val RATE_TEXT_3_POINT_Y_COEFFICIENT = 0.47109047f
    val RATE_TEXT_4_POINT_X_COEFFICIENT = 0.052500002f
    val RATE_TEXT_4_POINT_Y_COEFFICIENT = 0.27062646f

    val RATE_TEXT_5_POINT_X_COEFFICIENT = 0.19958334f
    val RATE_TEXT_5_POINT_Y_COEFFICIENT = 0.11099768f

    val RATE_TEXT_6_POINT_X_COEFFICIENT = 0.44583333f
    val RATE_TEXT_6_POINT_Y_COEFFICIENT = 0.05800464f

    val RATE_TEXT_7_POINT_X_COEFFICIENT = 0.68875f
    val RATE_TEXT_7_POINT_Y_COEFFICIENT = 0.11099768f

    val RATE_TEXT_8_POINT_X_COEFFICIENT = 0.84458333f
    val RATE_TEXT_8_POINT_Y_COEFFICIENT = 0.27062646f

    val RATE_TEXT_9_POINT_X_COEFFICIENT = 0.8925f
    val RATE_TEXT_9_POINT_Y_COEFFICIENT = 0.47109047f

    val RATE_TEXT_10_POINT_X_COEFFICIENT = 0.85999995f
    val RATE_TEXT_10_POINT_Y_COEFFICIENT = 0.71164733f

    val RATE_TEXT_11_POINT_X_COEFFICIENT = 0.71875f
    val RATE_TEXT_11_POINT_Y_COEFFICIENT = 0.8936427f

    /**
     * When rateText1 has 5 or 6 characters, labels 1 to 6 move right by this fraction of the frame
     * width.
     */
    val RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS = 0.03f
    val RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS = 0.01f
    /**
     * When any label has 8 characters, the text size is cut by this fraction of the frame width.
     */
    val RATE_TEXT_LENGTH_8_STRING_SIZE_PLUS = 0.004f

    var circleRateTextPaint: Paint? = null
    /**
     * These are assigned only in rateTextPosition. If circleRateTextView reads them before
     * setCircleRateText has run, Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var text1Point: List<Float>
    lateinit var text2Point: List<Float>
    lateinit var text3Point: List<Float>
    lateinit var text4Point: List<Float>
    lateinit var text5Point: List<Float>
    lateinit var text6Point: List<Float>
    lateinit var text7Point: List<Float>
    lateinit var text8Point: List<Float>
    lateinit var text9Point: List<Float>
    lateinit var text10Point: List<Float>
    lateinit var text11Point: List<Float>
    var isCircleRateTextOnDraw = true
    /* true : show rate text, false : don't */
    val RATE_TEXT_SIZE_MAGNIFICATION = 0.029166667f

    /**
    ###################################################################
    [針]
    ###################################################################
     */
    var isNeedleOnDraw = true
    /* true : needle, false : none */
    var needlePaint: Paint? = null
    /**
     * Rebuilt on each setNeedle call from the centre, radius and needleCurrentDegree current at
     * that moment.
     */
    var needlePath: Path? = null

    /** アニメーション中の再描画処理. */
    private val resetOnDrawRunnable = Runnable {
        // Same chain as onAttachedToWindow, but run after onDraw has stored the view-size
        // geometry, so these ovals and the needle use the real view size; the invalidate then
        // draws again and reposts.
        highLowRateDiffAnalysis(startRate, endRate)
        setHighLowPriceCircle()
        setCircleScale()
        setCircleRateText()
        setOpeningPriceCircle()
        setNeedle()
        invalidate()
    }

    /**
    ###################################################################
     */

    /**
     * コンストラクタ.
     * @param context オブジェクトコンテキスト
     * @param attri オブジェクト属性
     */
    constructor(context: Context?, attri: AttributeSet) : super(context, attri) {
        // The drawable and a display-based geometry are set here, so the set* methods called from
        // onAttachedToWindow have non-zero rects before the first layout.
        drawableImageCircleMeter = ResourcesCompat.getDrawable(resources, R.drawable.circle_meter_bg, null) // 画像セット
        getCircleMeterLengthItem()
    }

    /**
     * Same set-up as the attribute constructor, for views created in code.
     */
    constructor(context: Context?) : super(context) {
        drawableImageCircleMeter = ResourcesCompat.getDrawable(resources, R.drawable.circle_meter_bg, null)
        getCircleMeterLengthItem()
    }

    /**
     * Rate Range Circle Meter View. [attached to windows]
     */
    override fun onAttachedToWindow() {
        // The order of calls below is required. setCircleRateText fills rateText1..11, and
        // setOpeningPriceCircle and setNeedle parse those strings to get their angles.
        super.onAttachedToWindow()

        // ハイローの値より、パターンを決める
        highLowRateDiffAnalysis(startRate, endRate)

        // ＜ハイロー円＞設定 Part1/2
        setHighLowPriceCircle()

        // ＜サークル目盛り＞設定 Part1/2
        setCircleScale()

        // ＜サークル目盛り数値＞設定 Part1/2
        setCircleRateText()

        // ＜期初値の円＞設定 Part1/2
        setOpeningPriceCircle()

        // ＜針＞設定 Part1/2
        setNeedle()
    }

    /**
     * Draw Rate Range Circle Meter.
     * @param canvas キャンバス
     */
    override fun onDraw(canvas: Canvas) {
        // Layers are drawn in call order, so later ones cover earlier ones: background, then
        // ticks, then labels, then opening arc, then needle on top.
        super.onDraw(canvas)

        // Viewのサイズを取得
        getFrameSize()
        // ハイロー円のサイズ設定 (サークルの大きさ等)
        setCircleMeterSize()
        // View を クリア
        canvasClear(canvas)

        // ＜ハイロー円＞表示 Part1/2
        highLowPriceCircleView(canvas)

        // ＜サークル目盛り＞表示 Part1/2
        circleScaleView(canvas)

        // ＜サークル目盛り数値＞表示 Part1/2
        circleRateTextView(canvas)

        // ＜期初値の円＞表示
        openingPriceCircleView(canvas)

        // ＜針＞表示
        needleView(canvas)

        // 表示を更新
        if (ANIMATION) {
            if (circleAnimationRun) {
                // One runnable is posted per draw while the flag is true. The runnable
                // invalidates, and that invalidate leads to the next draw.
                handler.postDelayed(resetOnDrawRunnable, UPDATE_CANVAS_TIME)
            }
        }
    }

    // Rate差額(Range)分析
    fun highLowRateDiffAnalysis(startRate: Double, endRate: Double) {
        // 目盛りの描画パターン設定
        val n = 10.0.pow(decimalDigits).toInt()
        // Both rates are scaled by 10^decimalDigits so the range is counted in smallest decimal
        // units; with 2 digits, 1.00 becomes about 100.
        val startRoundPoint = startRate * n
        val endRoundPoint = endRate * n
        val rateRange = endRoundPoint - startRoundPoint
        // ONE_SCALE is picked when the scaled start is 0 or the scaled range is exactly 1. A
        // negative range goes to TWO_SCALE. Example: start 1.00, end 1.05 and 2 digits give a
        // range of about 5, which is TWO_SCALE.
        when {
            (rateRange == 0.0) -> circleMeterScalePattern = NON_SCALE
            (startRoundPoint == (startRoundPoint / rateRange)) -> circleMeterScalePattern = ONE_SCALE
            (rateRange < 10.0) -> circleMeterScalePattern = TWO_SCALE
            else -> circleMeterScalePattern = ALL_SCALE
        }
    }

    /**
     * Viewのサイズを取得 (Screen Sizeは設定しない)
     */
    fun getFrameSize() {
        // Uses the laid-out size, which is 0 before layout.
        circleFrameWidthPx = width.toFloat()
        circleFrameHeightPx = height.toFloat()
    }

    /**
     * サークルメータのサイズ設定.
     */
    fun setCircleMeterSize() {
        // Fits a square, with the shorter side as its size, into the centre of the frame. Example:
        // a 1000×600 frame gives unitLength 200, top 66, left 266, bottom 534, right 734 and
        // radius 234, so the square is 468 px on a side.
        val halfWidth = circleFrameWidthPx / 2
        val halfHeight = circleFrameHeightPx / 2
        // A frame that is wide or exactly square takes this branch; a tall frame takes the else
        // branch.
        if ((circleFrameWidthPx - circleFrameHeightPx) >= 0) {
            // 高さと幅の差をunitLengthとして使う
            unitLength = halfWidth - halfHeight

            // 矩形の変数
            rectTopPoint = 0f + (halfHeight * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = unitLength + ((halfWidth - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = circleFrameHeightPx - (halfHeight * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = circleFrameWidthPx - unitLength - ((halfWidth - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()

            circleCenterX = halfWidth
            circleCenterY = halfHeight
            // The radius is the distance from the centre to the top edge of the square, which is
            // 78% of the shorter half side.
            circleRadius = circleCenterY - rectTopPoint
        } else {
            // 高さと幅の差をunitLengthとして使う
            unitLength = halfHeight - halfWidth

            // 矩形の変数
            rectTopPoint = unitLength + ((halfHeight - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = 0f + (halfWidth * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = circleFrameHeightPx - unitLength - ((halfHeight - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = circleFrameWidthPx - (halfWidth * (1 - CIRCLE_MAGNIFICATION)).toFloat()

            circleCenterX = halfWidth
            circleCenterY = halfHeight
            // Mirror of the landscape case, with the radius taken from the horizontal inset
            // instead.
            circleRadius = halfWidth - rectLeftPoint
        }
    }

    /**
     * Canvas を CLEAR.
     */
    fun canvasClear(canvas: Canvas?) {
        // Clears to transparent, so a needle drawn on the previous animation frame does not
        // remain.
        canvas!!.drawColor(0, PorterDuff.Mode.CLEAR)
    }

    /**
     * ＜ハイロー円＞設定 Part1/2
     */
    fun setHighLowPriceCircle() {
        // A new paint is created on each call, and this call is repeated on every animation frame.
        highLowPriceCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        highLowPriceCirclePaint!!.style = Paint.Style.STROKE
        highLowPriceCirclePaint!!.strokeWidth = 10f
        highLowPriceCirclePaint!!.color = Color.parseColor("#00bfff")

        // The RectF copies the rect values at call time. Later changes made by setCircleMeterSize
        // reach it only on the next setHighLowPriceCircle call.
        highLowPriceCircleRectF = RectF(rectLeftPoint, rectTopPoint, rectRightPoint, rectBottomPoint
        )
        // drawArc(rectF: RectF,  1.Float: start "startAngle" of angle,  2.Float: Angle will "sweepAngle" draw at, 3.Boolean: use center point, 4.Paint: paint)
    }

    fun highLowPriceCircleView(canvas: Canvas?) {
        // Starting at 125° and sweeping 290° clockwise leaves a 70° gap from 55° to 125°, centred
        // straight down.
        if (isHighLowPriceCircleImageOnDraw) canvas!!.drawArc(highLowPriceCircleRectF!!, CIRCLE_START_DEGREE, CIRCLE_ALL_DEGREE, false, highLowPriceCirclePaint!!)

        if (isHighLowPriceCircleProgramOnDraw) {
            // The drawable bounds are truncated to whole pixels, so they can sit up to 1 px inside
            // the float square.
            drawableImageCircleMeter!!.setBounds((rectLeftPoint).toInt(), (rectTopPoint).toInt(), (rectRightPoint).toInt(), (rectBottomPoint).toInt())
            drawableImageCircleMeter!!.draw(canvas!!)
        }
    }

    /**
     * ＜期初値の円＞設定
     */
    fun setOpeningPriceCircle() {
        // When highRate equals lowRate there is no range to mark, so the arc is hidden.
        isOpeningPriceCircleOnDraw = if (highRate == lowRate) {
            false
        } else {
            true
        }

        // dpの変数作成
        val strokeWidthPx = dpToPxFloat(5f)

        // 期初値同定
        openingPriceCircleDegree = (CIRCLE_ONE_ROUND_DEGREE - circleRateToDegreeByRateText(openingRate) + HIGH_PRICE_DEGREE) * -1
        // The sweep above simplifies to D − 415, where D is the angle of the opening rate.
        // Example: D = 270 gives −145, so the arc runs counter-clockwise from 55° back to 270°,
        // covering the part between the opening rate and the gauge end.
        openingPriceCirclePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        openingPriceCirclePaint!!.style = Paint.Style.STROKE
        openingPriceCirclePaint!!.strokeWidth = strokeWidthPx
        openingPriceCirclePaint!!.color = Color.RED
        // Built inside the gauge square because highLowPriceCircleVSSize is negative.
        openingPriceCircleRectF = RectF(rectLeftPoint - highLowPriceCircleVSSize, rectTopPoint - highLowPriceCircleVSSize, rectRightPoint + highLowPriceCircleVSSize, rectBottomPoint + highLowPriceCircleVSSize)
    }

    fun openingPriceCircleView(canvas: Canvas?) {
        if (isOpeningPriceCircleOnDraw) {
            // A negative sweep draws counter-clockwise, away from the 55° start.
            canvas!!.drawArc(openingPriceCircleRectF!!, HIGH_PRICE_DEGREE, openingPriceCircleDegree.toFloat(), false, openingPriceCirclePaint!!)
        }
    }

    /**
     * ＜サークル目盛り＞設定
     */
    fun setCircleScale() {
        // パターン間の境界点は、パターンの多い内容を設定
        when {
            (highRate == lowRate) -> {
                // Both tick flags depend only on whether high and low are equal; the scale pattern
                // decides only the tick count.
                isCircleTenScaleOnDraw = false
                isCircleOneHundredScaleOnDraw = false
            }
            else -> {
                isCircleTenScaleOnDraw = true
                isCircleOneHundredScaleOnDraw = true
            }
        }

        when {
            (circleMeterScalePattern == NON_SCALE) -> scaleCount = 0f
            (circleMeterScalePattern == ONE_SCALE) -> scaleCount = 1f
            (circleMeterScalePattern == TWO_SCALE) -> scaleCount = 2f
            (circleMeterScalePattern == ALL_SCALE) -> scaleCount = 10f
        }

        // １０等高線の設定
        unitTenScale = CIRCLE_ALL_DEGREE / scaleCount
        // Example: ALL_SCALE gives 290 / 10 = 29° per section and TWO_SCALE gives 145°.
        scaleLineThick = 0.5f
        tenScaleLineLength = 30f
        tenTemp = 0f
        circleTenScalePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circleTenScalePaint.style = Paint.Style.STROKE
        // The stroke width works as the radial length of a tick: each 0.5° sliver is stroked 30 px
        // thick.
        circleTenScalePaint.strokeWidth = tenScaleLineLength
        circleTenScalePaint.color = Color.WHITE
        // Variables for rectangle field (Value is a point)
        circleTenScaleRectF = RectF(rectLeftPoint - 5f, rectTopPoint - 5f, rectRightPoint + 5f, rectBottomPoint + 5f)

        // １００等分の薄めの等高線
        unitOneHundredScale = 2.9f
        // 2.9° is 290° divided by 100.
        oneHundredScaleLineLength = 5f
        oneHundredTemp = 0f
        circleOneHundredScalePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circleOneHundredScalePaint.style = Paint.Style.STROKE
        circleOneHundredScalePaint.strokeWidth = oneHundredScaleLineLength
        circleOneHundredScalePaint.color = Color.WHITE
        // The 100-step oval is the bare square, while the 10-step oval is 5 px larger on every
        // side.
        circleOneHundredScaleRectF = RectF(rectLeftPoint, rectTopPoint, rectRightPoint, rectBottomPoint)
    }

    fun circleScaleView(canvas: Canvas?) {
        // drawArc( 1.RectF oval, 2.Float startAngle, 3.Float sweepAngle, 4.Boolean useCenter, 5.Paint paint: circleTenScalePaint )
        if (isCircleTenScaleOnDraw) {
            // The range is inclusive, so there are scaleCount + 1 ticks, with one on each end of
            // the arc: 11 for ALL_SCALE and 3 for TWO_SCALE.
            for (i in 0..scaleCount.toInt()) {
                // Starting 0.2° early makes the 0.5° sliver straddle the section boundary instead
                // of starting on it.
                tenTemp = (unitTenScale * i) - 0.2f
                canvas!!.drawArc(circleTenScaleRectF!!, CIRCLE_START_DEGREE + tenTemp, scaleLineThick, false, circleTenScalePaint)
            }
        }
        // １００等分の目盛り位置の計算のみ (描画はしない)
        if (isCircleOneHundredScaleOnDraw) {
            for (i in 0..100) {
                oneHundredTemp = unitOneHundredScale * i
            }
        }
    }

    /**
     * ＜サークル目盛り数値＞設定 Part1/2
     */
    fun setCircleRateText() {
        // パターン間の境界点は、パターンの多い内容を設定
        when {
            (highRate == lowRate) -> isCircleRateTextOnDraw = false
            else -> isCircleRateTextOnDraw = true
        }

        // Labels are drawn with a fresh white paint. rateTextSize sets its size afterwards.
        circleRateTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        circleRateTextPaint!!.color = Color.WHITE

        // rateTextValue must come first, because rateTextPosition reads rateText1's length and
        // rateTextSize reads every label's length.
        rateTextValue(startRate, endRate)
        rateTextPosition()
        rateTextSize()
    }

    fun circleRateTextView(canvas: Canvas?) {
        // The label set follows the pattern: none, the two ends, the ends plus the middle (label
        // 6), or all eleven.
        when {
            (circleMeterScalePattern == NON_SCALE) -> Unit
            (circleMeterScalePattern == ONE_SCALE) -> {
                canvas!!.drawText(rateText1, text1Point[X_POINT_ELEMENT], text1Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText11, text11Point[X_POINT_ELEMENT], text11Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
            }
            (circleMeterScalePattern == TWO_SCALE) -> {
                canvas!!.drawText(rateText1, text1Point[X_POINT_ELEMENT], text1Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText6, text6Point[X_POINT_ELEMENT], text6Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText11, text11Point[X_POINT_ELEMENT], text11Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
            }
            (circleMeterScalePattern == ALL_SCALE) -> {
                canvas!!.drawText(rateText1, text1Point[X_POINT_ELEMENT], text1Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText2, text2Point[X_POINT_ELEMENT], text2Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText3, text3Point[X_POINT_ELEMENT], text3Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText4, text4Point[X_POINT_ELEMENT], text4Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText5, text5Point[X_POINT_ELEMENT], text5Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText6, text6Point[X_POINT_ELEMENT], text6Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText7, text7Point[X_POINT_ELEMENT], text7Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText8, text8Point[X_POINT_ELEMENT], text8Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText9, text9Point[X_POINT_ELEMENT], text9Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText10, text10Point[X_POINT_ELEMENT], text10Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
                canvas.drawText(rateText11, text11Point[X_POINT_ELEMENT], text11Point[Y_POINT_ELEMENT], circleRateTextPaint!!)
            }
        }
    }

    /**
     * ＜針＞設定 Part1/2
     */
    fun setNeedle() {
        // When highRate equals lowRate, the needle is hidden, but its path is still built.
        isNeedleOnDraw = if (highRate == lowRate) {
            false
        } else {
            true
        }

        // Depends on rateText1..11, which setCircleRateText fills.
        needleGoalDegree = circleRateToDegreeByRateText(currentRate)
        // The check is true for 0, negatives and NaN, so the first call jumps straight to the goal
        // instead of animating up from 0°.
        if (!(needleCurrentDegree > 0.0)) {
            needleCurrentDegree = needleGoalDegree
        }

        if (ANIMATION) {
            // 目標値までの差分を分割して針を進める
            val degreeDiff = needleGoalDegree - needleCurrentDegree
            // This is true only for a non-zero, non-NaN gap. Example: current 200 and goal 300
            // give a step of 10, so the needle reaches 210 on this frame and 219 on the next.
            if (degreeDiff > 0 || 0 > degreeDiff) {
                needleUnitPlusDegree = degreeDiff / ANIMATION_DIVISION_NUMBER
                needleCurrentDegree += needleUnitPlusDegree
            }
            // Tested on the gap measured before this frame's step. From 100° away this takes about
            // 110 frames (100 × 0.9^k < 0.001), roughly 3.6 s at 33 ms per frame. Clearing the
            // flag invalidates once more, and that draw no longer reposts the runnable.
            // A NaN gap also ends the animation.
            if (!(abs(degreeDiff) >= 0.001)) {
                circleAnimationRun = false
            }
        } else {
            // With animation off, the needle always snaps to the goal.
            needleCurrentDegree = needleGoalDegree
        }

        needlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        needlePaint!!.isDither = true
        needlePaint!!.style = Paint.Style.FILL_AND_STROKE
        needlePaint!!.color = Color.YELLOW
        // Alpha 180 of 255 lets the gauge show through the needle.
        needlePaint!!.alpha = 180 // 0:完全透明 255:不透明

        // p1 is the tip, 4 dp inside the circle at the current angle. p2 and p3 sit 16 dp outside,
        // offset by dpToPxFloat(1f) taken as degrees. p4 sits 13 dp outside on the centre line.
        val p1 = degreeToPoint(circleCenterX, circleCenterY, circleRadius - dpToPxFloat(4f), needleCurrentDegree)
        val p2 = degreeToPoint(circleCenterX, circleCenterY, circleRadius + dpToPxFloat(16f), needleCurrentDegree + dpToPxFloat(1f))
        val p3 = degreeToPoint(circleCenterX, circleCenterY, circleRadius + dpToPxFloat(16f), needleCurrentDegree - dpToPxFloat(1f))
        val p4 = degreeToPoint(circleCenterX, circleCenterY, circleRadius + dpToPxFloat(13f), needleCurrentDegree)

        // The path goes tip, outer corner, inner notch, other outer corner, then closes. This
        // makes an inward-pointing arrowhead with a notched back.
        needlePath = Path()
        needlePath!!.moveTo(p1[X_POINT_ELEMENT], p1[Y_POINT_ELEMENT])
        needlePath!!.lineTo(p2[X_POINT_ELEMENT], p2[Y_POINT_ELEMENT])
        needlePath!!.lineTo(p4[X_POINT_ELEMENT], p4[Y_POINT_ELEMENT])
        needlePath!!.lineTo(p3[X_POINT_ELEMENT], p3[Y_POINT_ELEMENT])
        needlePath!!.close()
    }

    fun needleView(canvas: Canvas?) {
        if (isNeedleOnDraw) {
            // Draws the path as built by the last setNeedle call, so changing currentRate has no
            // effect until the set-up chain runs again.
            canvas!!.drawPath(needlePath!!, needlePaint!!)
        }
    }

    /**
     * 画面サイズからサークルメータのサイズを設定
     */
    fun getCircleMeterLengthItem() {
        // Reads the full display size, not the view size. onDraw later replaces this geometry.
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val outMetrics2 = DisplayMetrics()
        display.getMetrics(outMetrics2)

        /* 定形値 */
        widthPx = outMetrics2.widthPixels.toFloat()

        /* 余白比率の数値 */
        blankWidthPx = widthPx * 2
        // The frame width works out to half the display width: blank 2w, unit w/4, two units w/2,
        // so the frame is w − w/2.
        unitBlankWidthPx = blankWidthPx / 8
        circleFrameBlankWidthPx = unitBlankWidthPx * 2
        circleFrameWidthPx = widthPx - circleFrameBlankWidthPx

        heightPx = outMetrics2.heightPixels.toFloat()
        blankHeightPx = heightPx * 1
        // The frame height works out to 80% of the display height: unit h/5, one unit taken off.
        unitBlankHeightPx = blankHeightPx / 5
        circleFrameBlankHeightPx = unitBlankHeightPx * 1
        circleFrameHeightPx = heightPx - circleFrameBlankHeightPx

        val halfWidth = circleFrameWidthPx / 2
        val halfHeight = circleFrameHeightPx / 2
        // Same square fitting as setCircleMeterSize. Example: a 1080×2160 display gives a 540×1728
        // frame, top 653.4, left 59.4, bottom 1074.6, right 480.6 and radius 210.6.
        if ((circleFrameWidthPx - circleFrameHeightPx) >= 0) {
            // 高さと幅の差をunitLengthとして使う
            unitLength = halfWidth - halfHeight

            // 矩形の変数
            rectTopPoint = 0f + (halfHeight * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = unitLength + ((halfWidth - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = circleFrameHeightPx - (halfHeight * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = circleFrameWidthPx - unitLength - ((halfWidth - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()

            circleCenterX = halfWidth
            circleCenterY = halfHeight
            circleRadius = circleCenterY - rectTopPoint
        } else {
            // 高さと幅の差をunitLengthとして使う
            unitLength = halfHeight - halfWidth

            // 矩形の変数
            rectTopPoint = unitLength + ((halfHeight - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectLeftPoint = 0f + (halfWidth * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectBottomPoint = circleFrameHeightPx - unitLength - ((halfHeight - unitLength) * (1 - CIRCLE_MAGNIFICATION)).toFloat()
            rectRightPoint = circleFrameWidthPx - (halfWidth * (1 - CIRCLE_MAGNIFICATION)).toFloat()

            circleCenterX = halfWidth
            circleCenterY = halfHeight
            circleRadius = halfWidth - rectLeftPoint
        }
    } // end for method "getCircleMeterLengthItem"

    /**
     * Each label point is the frame size times its coefficient. Example: a 540 px wide frame puts
     * label 1 at x 90, or at x 106.2 when rateText1 has 5 characters.
     */
    fun rateTextPosition() {
        var rateText_1_pointX = circleFrameWidthPx * RATE_TEXT_1_POINT_X_COEFFICIENT
        var rateText_1_pointY = circleFrameHeightPx * RATE_TEXT_1_POINT_Y_COEFFICIENT
        // The shift for labels 1 to 6 always checks rateText1's length, not the length of each
        // label.
        if (rateText1.length == 5) {
            rateText_1_pointX = circleFrameWidthPx * (RATE_TEXT_1_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_1_pointX = circleFrameWidthPx * (RATE_TEXT_1_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text1Point = listOf(rateText_1_pointX, rateText_1_pointY)

        var rateText_2_pointX = circleFrameWidthPx * RATE_TEXT_2_POINT_X_COEFFICIENT
        var rateText_2_pointY = circleFrameHeightPx * RATE_TEXT_2_POINT_Y_COEFFICIENT
        if (rateText1.length == 5) {
            rateText_2_pointX = circleFrameWidthPx * (RATE_TEXT_2_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_2_pointX = circleFrameWidthPx * (RATE_TEXT_2_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text2Point = listOf(rateText_2_pointX, rateText_2_pointY)

        var rateText_3_pointX = circleFrameWidthPx * RATE_TEXT_3_POINT_X_COEFFICIENT
        var rateText_3_pointY = circleFrameHeightPx * RATE_TEXT_3_POINT_Y_COEFFICIENT
        if (rateText1.length == 5) {
            rateText_3_pointX = circleFrameWidthPx * (RATE_TEXT_3_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_3_pointX = circleFrameWidthPx * (RATE_TEXT_3_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text3Point = listOf(rateText_3_pointX, rateText_3_pointY)

        var rateText_4_pointX = circleFrameWidthPx * RATE_TEXT_4_POINT_X_COEFFICIENT
        var rateText_4_pointY = circleFrameHeightPx * RATE_TEXT_4_POINT_Y_COEFFICIENT
        if (rateText1.length == 5) {
            rateText_4_pointX = circleFrameWidthPx * (RATE_TEXT_4_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_4_pointX = circleFrameWidthPx * (RATE_TEXT_4_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text4Point = listOf(rateText_4_pointX, rateText_4_pointY)

        var rateText_5_pointX = circleFrameWidthPx * RATE_TEXT_5_POINT_X_COEFFICIENT
        var rateText_5_pointY = circleFrameHeightPx * RATE_TEXT_5_POINT_Y_COEFFICIENT
        if (rateText1.length == 5) {
            rateText_5_pointX = circleFrameWidthPx * (RATE_TEXT_5_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_5_pointX = circleFrameWidthPx * (RATE_TEXT_5_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text5Point = listOf(rateText_5_pointX, rateText_5_pointY)

        var rateText_6_pointX = circleFrameWidthPx * RATE_TEXT_6_POINT_X_COEFFICIENT
        var rateText_6_pointY = circleFrameHeightPx * RATE_TEXT_6_POINT_Y_COEFFICIENT
        if (rateText1.length == 5) {
            rateText_6_pointX = circleFrameWidthPx * (RATE_TEXT_6_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_5_STRING_POSITION_PLUS)
        } else if (rateText1.length == 6) {
            rateText_6_pointX = circleFrameWidthPx * (RATE_TEXT_6_POINT_X_COEFFICIENT + RATE_TEXT_LENGTH_6_STRING_POSITION_PLUS)
        }
        text6Point = listOf(rateText_6_pointX, rateText_6_pointY)

        var rateText_7_pointX = circleFrameWidthPx * RATE_TEXT_7_POINT_X_COEFFICIENT
        var rateText_7_pointY = circleFrameHeightPx * RATE_TEXT_7_POINT_Y_COEFFICIENT
        // Labels 7 to 11 on the right half get no length shift.
        text7Point = listOf(rateText_7_pointX, rateText_7_pointY)

        var rateText_8_pointX = circleFrameWidthPx * RATE_TEXT_8_POINT_X_COEFFICIENT
        var rateText_8_pointY = circleFrameHeightPx * RATE_TEXT_8_POINT_Y_COEFFICIENT
        text8Point = listOf(rateText_8_pointX, rateText_8_pointY)

        var rateText_9_pointX = circleFrameWidthPx * RATE_TEXT_9_POINT_X_COEFFICIENT
        var rateText_9_pointY = circleFrameHeightPx * RATE_TEXT_9_POINT_Y_COEFFICIENT
        text9Point = listOf(rateText_9_pointX, rateText_9_pointY)

        var rateText_10_pointX = circleFrameWidthPx * RATE_TEXT_10_POINT_X_COEFFICIENT
        var rateText_10_pointY = circleFrameHeightPx * RATE_TEXT_10_POINT_Y_COEFFICIENT
        text10Point = listOf(rateText_10_pointX, rateText_10_pointY)

        var rateText_11_pointX = circleFrameWidthPx * RATE_TEXT_11_POINT_X_COEFFICIENT
        var rateText_11_pointY = circleFrameHeightPx * RATE_TEXT_11_POINT_Y_COEFFICIENT
        text11Point = listOf(rateText_11_pointX, rateText_11_pointY)
    }

    /**
     * Example: a 540 px frame gives a size of 15.75, or 13.59 when any label has 8 characters.
     */
    fun rateTextSize() {
        when {
            (rateText1.length == 8) || (rateText2.length == 8) || (rateText3.length == 8) || (rateText4.length == 8)
                    || (rateText5.length == 8) || (rateText6.length == 8) || (rateText7.length == 8) || (rateText8.length == 8)
                    || (rateText9.length == 8) || (rateText10.length == 8) || (rateText11.length == 8) ->
            {
                circleRateTextPaint!!.textSize = circleFrameWidthPx * (RATE_TEXT_SIZE_MAGNIFICATION - RATE_TEXT_LENGTH_8_STRING_SIZE_PLUS)
            }
            else ->
                circleRateTextPaint!!.textSize = circleFrameWidthPx * RATE_TEXT_SIZE_MAGNIFICATION
        }
    }

    /** 目盛り数値の文字列を設定する関数
     * @param startRate ハイロー開始時点のレート
     * @param endRate ハイロー終了時点のレート
     */
    fun rateTextValue(startRate: Double, endRate: Double) {
        // Labels 2 to 10 come from the ten-way split. Labels 1 and 11 use the raw start and end,
        // so their text can differ slightly from the split's ends.
        val splitRate = nSplitRate(startRate, endRate, 10)
        // Each label is padded with zeros and cut to decimalDigits places after the point, which
        // truncates instead of rounding. Example with 2 digits: 1.5 becomes "1.50" and 1.2345
        // becomes "1.23".
        rateText1 = startRate.toString().padEnd(startRate.toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (startRate.toString().indexOf(".") + 1 + decimalDigits))
        // The split value "1.0" becomes "1.00" here with 2 digits.
        rateText2 = splitRate[1].toString().padEnd(splitRate[1].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[1].toString().indexOf(".") + 1 + decimalDigits))
        rateText3 = splitRate[2].toString().padEnd(splitRate[2].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[2].toString().indexOf(".") + 1 + decimalDigits))
        rateText4 = splitRate[3].toString().padEnd(splitRate[3].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[3].toString().indexOf(".") + 1 + decimalDigits))
        rateText5 = splitRate[4].toString().padEnd(splitRate[4].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[4].toString().indexOf(".") + 1 + decimalDigits))
        rateText6 = splitRate[5].toString().padEnd(splitRate[5].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[5].toString().indexOf(".") + 1 + decimalDigits))
        rateText7 = splitRate[6].toString().padEnd(splitRate[6].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[6].toString().indexOf(".") + 1 + decimalDigits))
        rateText8 = splitRate[7].toString().padEnd(splitRate[7].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[7].toString().indexOf(".") + 1 + decimalDigits))
        rateText9 = splitRate[8].toString().padEnd(splitRate[8].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[8].toString().indexOf(".") + 1 + decimalDigits))
        rateText10 = splitRate[9].toString().padEnd(splitRate[9].toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (splitRate[9].toString().indexOf(".") + 1 + decimalDigits))
        rateText11 = endRate.toString().padEnd(endRate.toString().indexOf(".") + 1 + decimalDigits, '0').substring(0, (endRate.toString().indexOf(".") + 1 + decimalDigits))
    }

    /**
     * レートから角度を求める関数
     * @param rate レート
     * @return degree 角度
     */
    fun circleRateToDegree(rate: Double): Double {
        // 角度 = 125度(始点) + 290度(ハイロー円の長さ)フレーム値 * ( (現在値 - 最小値) / (最大値 - 最小値) )
        val degree = CIRCLE_START_DEGREE + (CIRCLE_ALL_DEGREE * ((rate - lowRate) / (highRate - lowRate)))
        // Straight linear mapping from lowRate..highRate to 125..415°. Example: low 1.0, high 2.0
        // and rate 1.5 give 125 + 145 = 270°.
        return degree
    }

    /**
     * RateTextを利用してレートから角度を求める関数
     * @param rate レート
     * @return degree 角度
     */
    fun circleRateToDegreeByRateText(rate: Double): Double {
        // 角度 = 区間番号 * 区間の角度 + 区間の角度 * ( (rate - 区間の開始rate) / (区間の終了rate - 区間の開始rate) ) + 125度(始点)
        val n = 10.0.pow(decimalDigits).toInt()
        // Piecewise linear: the rate is placed in the labelled section that contains it and
        // interpolated within it. Example (ALL_SCALE, labels 1.00 to 1.10, 2 digits): rate 1.035
        // falls in section 3, so the angle is about 3×29 + 29×0.5 + 125 = 226.5°.
        val currentPoint: Double = n * rate
        // The labels are scaled by the same n as the rate, so the comparisons below are made in
        // smallest decimal units.
        val rateText1X = rateText1.toDouble() * n
        val rateText2X = rateText2.toDouble() * n
        val rateText3X = rateText3.toDouble() * n
        val rateText4X = rateText4.toDouble() * n
        val rateText5X = rateText5.toDouble() * n
        val rateText6X = rateText6.toDouble() * n
        val rateText7X = rateText7.toDouble() * n
        val rateText8X = rateText8.toDouble() * n
        val rateText9X = rateText9.toDouble() * n
        val rateText10X = rateText10.toDouble() * n
        val rateText11X = rateText11.toDouble() * n
        var degree = 0.0
        var intervalArea = 0.0
        var sectionMultiple = 0
        var sectionUnitDegree = 0.0f
        var sectionUnitRateWidth = 0.0
        when {
            (circleMeterScalePattern == NON_SCALE) -> {
                // With width and interval both 0, the result here is 0/0, so NON_SCALE returns
                // NaN.
                sectionMultiple = 0
                sectionUnitDegree = 0.0f
                sectionUnitRateWidth = 0.0
                degree = sectionMultiple * sectionUnitDegree + sectionUnitDegree * (intervalArea / sectionUnitRateWidth) + CIRCLE_START_DEGREE
            }
            (circleMeterScalePattern == ONE_SCALE) -> {
                sectionUnitDegree = CIRCLE_ALL_DEGREE
                // A rate outside label 1 to label 11 matches no section, which leaves width 0, so
                // the division gives NaN.
                if ((rateText1X <= currentPoint) && (currentPoint <= rateText11X)) {
                    sectionMultiple = 0
                    sectionUnitRateWidth = rateText11X - rateText1X
                    intervalArea = (currentPoint - rateText1X)
                }
                degree = sectionMultiple * sectionUnitDegree + sectionUnitDegree * (intervalArea / sectionUnitRateWidth) + CIRCLE_START_DEGREE
            }
            (circleMeterScalePattern == TWO_SCALE) -> {
                sectionUnitDegree = (CIRCLE_ALL_DEGREE / 2)
                // Sections are half-open, so a rate exactly on label 6 goes to the second half.
                if ((rateText1X <= currentPoint) && (currentPoint < rateText6X)) {
                    sectionMultiple = 0
                    sectionUnitRateWidth = rateText6X - rateText1X
                    intervalArea = currentPoint - rateText1X
                } else if ((rateText6X <= currentPoint) && (currentPoint <= rateText11X)) {
                    sectionMultiple = 1
                    sectionUnitRateWidth = rateText11X - rateText6X
                    intervalArea = currentPoint - rateText6X
                }
                degree = sectionMultiple * sectionUnitDegree + sectionUnitDegree * (intervalArea / sectionUnitRateWidth) + CIRCLE_START_DEGREE
            }
            (circleMeterScalePattern == ALL_SCALE) -> {
                sectionUnitDegree = (CIRCLE_ALL_DEGREE / 10)
                // Each section includes its lower label and excludes its upper one; only the last
                // section also includes label 11, so endRate maps to exactly 415°.
                if ((rateText1X <= currentPoint) && (currentPoint < rateText2X)) {
                    sectionMultiple = 0
                    sectionUnitRateWidth = rateText2X - rateText1X
                    intervalArea = currentPoint - rateText1X
                } else if ((rateText2X <= currentPoint) && (currentPoint < rateText3X)) {
                    sectionMultiple = 1
                    sectionUnitRateWidth = rateText3X - rateText2X
                    intervalArea = (currentPoint - rateText2X)
                } else if ((rateText3X <= currentPoint) && (currentPoint < rateText4X)) {
                    sectionMultiple = 2
                    sectionUnitRateWidth = rateText4X - rateText3X
                    intervalArea = currentPoint - rateText3X
                } else if ((rateText4X <= currentPoint) && (currentPoint < rateText5X)) {
                    sectionMultiple = 3
                    sectionUnitRateWidth = rateText5X - rateText4X
                    intervalArea = currentPoint - rateText4X
                } else if ((rateText5X <= currentPoint) && (currentPoint < rateText6X)) {
                    sectionMultiple = 4
                    sectionUnitRateWidth = rateText6X - rateText5X
                    intervalArea = currentPoint - rateText5X
                } else if ((rateText6X <= currentPoint) && (currentPoint < rateText7X)) {
                    sectionMultiple = 5
                    sectionUnitRateWidth = rateText7X - rateText6X
                    intervalArea = currentPoint - rateText6X
                } else if ((rateText7X <= currentPoint) && (currentPoint < rateText8X)) {
                    sectionMultiple = 6
                    sectionUnitRateWidth = rateText8X - rateText7X
                    intervalArea = (currentPoint - rateText7X)
                } else if ((rateText8X <= currentPoint) && (currentPoint < rateText9X)) {
                    sectionMultiple = 7
                    sectionUnitRateWidth = rateText9X - rateText8X
                    intervalArea = (currentPoint - rateText8X)
                } else if ((rateText9X <= currentPoint) && (currentPoint < rateText10X)) {
                    sectionMultiple = 8
                    sectionUnitRateWidth = rateText10X - rateText9X
                    intervalArea = (currentPoint - rateText9X)
                } else if ((rateText10X <= currentPoint) && (currentPoint <= rateText11X)) {
                    // The final section, closed at label 11.
                    sectionMultiple = 9
                    sectionUnitRateWidth = rateText11X - rateText10X
                    intervalArea = (currentPoint - rateText10X)
                }
                // The section index times 29°, plus the fraction within the section, plus the 125°
                // start.
                degree = sectionMultiple * sectionUnitDegree + sectionUnitDegree * (intervalArea / sectionUnitRateWidth) + CIRCLE_START_DEGREE
            }
        } // end of "when"
        return degree
    }

    /**
     * Returns the point at angle theta, in degrees, at distance r from (x1, y1). y grows downward,
     * so angles go clockwise; 90° is straight down. Example: centre (100, 100), r 50 and 90° give
     * about (100, 150).
     */
    fun degreeToPoint(x1: Float, y1: Float, r: Float, theta: Double): Array<Float> {
        val point = Array(2) { 0.0f }
        // 角度をラジアンに変換
        val th = theta * Math.PI / 180
        // 中心点座標 + 半径×cos(角度), 中心点座標 + 半径×sin(角度)
        val x = x1 + (r * cos(th).toFloat())
        val y = y1 + (r * sin(th).toFloat())

        point[X_POINT_ELEMENT] = x
        point[Y_POINT_ELEMENT] = y

        return point
    }

    /**
     * Split RateText actual measurement.
     * @param startRate ハイロー開始時点のレート
     * @param endRate ハイロー終了時点のレート
     * @param split 分割数
     * @return Array<BigDecimal> rate分割 (split + 1 個)
     */
    fun nSplitRate(startRate: Double, endRate: Double, split: Int): Array<BigDecimal> {
        // Returns split + 1 values from startRate to endRate in equal steps. Index 0 is the start
        // and index split is the end.
        val rateCount = split + 1
        val rateArray = Array(rateCount) { BigDecimal(0) }
        // This is 1 for split 10, so the scale gains one decimal place over decimalDigits.
        val extraDigits = log10(split.toDouble())
        var ai: Int

        // Scales by log10(split) more places than decimalDigits, which is one extra place for
        // split 10, so each tenth-step stays a whole number. With decimalDigits 2 and a range of
        // 1.00 to 1.10: scale = 1000, rateDiff = 100 and temp = 10, giving 1.0, 1.01, …, 1.1.
        val scale = 10.0.pow(decimalDigits + extraDigits)

        // Both ends are multiplied by the scale truncated to an Int, so the range is counted in
        // the extra-precision units.
        val rateDiff = (endRate * scale.toInt()) - (startRate * scale.toInt())
        // This is the step per division in scaled units, and it can be fractional.
        var temp = rateDiff / split.toDouble()
        var rateBigDecimal: BigDecimal
        var rate: String
        ai = 0
        while (ai <= split) {
            // Each point is start plus ai steps, still in scaled units, turned into text for the
            // BigDecimal conversion.
            rate = ((temp * ai) + (startRate * scale.toInt())).toString()
            // Scaling back down goes through Double, so the stored text follows Double's printing,
            // such as "1.0" rather than "1.00".
            val rateSplit = (rate.toBigDecimal().toDouble() / 10.0.pow(decimalDigits + extraDigits)).toString()
            rateBigDecimal = rateSplit.toBigDecimal()
            rateArray[ai] = rateBigDecimal
            ai++
        }
        // Callers read indices 1 to split − 1 for the middle labels.
        return rateArray
    }
} // end for Class "CircleMeterView()"
