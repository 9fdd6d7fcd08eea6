/*
 * Computes Bollinger bands over close prices and draws them as five polylines: the moving average
 * and the lines one and two standard deviations above and below it. calculateData must run before
 * drawData, because it fills maTable and stddevTable, keyed by bar index, and drawData only reads
 * those tables. calculateData also records the lowest lower band and the highest upper band over
 * the last numberOfDisplay bars. range() reports that extent, and the listener is notified after
 * it is stored.
 */
package jp.co.ixriria.ispeedfx.chart.minichart

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import jp.co.ixriria.ispeedfx.chart.ChartKeys
import jp.co.ixriria.ispeedfx.chart.Range
import jp.co.ixriria.ispeedfx.foundation.OHLC
import kotlin.math.sqrt

class BollingerDrawer : TechnicalDrawer() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val p1Path = Path()
    private val p2Path = Path()

    private val n1Path = Path()
    private val n2Path = Path()

    private val maPath = Path()

    /**
     * Moving average per bar index. A full recalculation replaces the table; otherwise new entries
     * are merged in.
     */
    private var maTable = mutableMapOf<Int, Double>()
    private var stddevTable = mutableMapOf<Int, Double>()

    /**
     * bmin and bmax hold the band extent for range(). While bmin is greater than bmax, no extent
     * exists.
     */
    private var bmin = Double.MAX_VALUE
    private var bmax = Double.MIN_VALUE

    override fun drawData(
        from: Int,
        to: Int,
        viewPort: MiniChartViewPort,
        canvas: Canvas
    ) {
        // The paths are fields, so they are cleared on every call; otherwise the previous frame's
        // lines would be drawn again.
        p1Path.reset()
        p2Path.reset()
        n1Path.reset()
        n2Path.reset()
        maPath.reset()
        for (i in from..to) {
            val me = maTable[i]
            val sd = stddevTable[i]
            val x = viewPort.viewCenterXFromIndex(i)
            // An index missing from either table adds no point, but the next point still joins the
            // previous one, so the line bridges the gap.
            if (me != null && sd != null) {
                val my = viewPort.viewYFromPrice(me)

                val s1y = viewPort.viewYFromPrice(me + sd)
                val s2y = viewPort.viewYFromPrice(me + (2 * sd))

                val s3y = viewPort.viewYFromPrice(me - sd)
                val s4y = viewPort.viewYFromPrice(me - (2 * sd))

                if (maPath.isEmpty) {
                    maPath.moveTo(x, my)
                } else {
                    maPath.lineTo(x, my)
                }

                if (p1Path.isEmpty) {
                    p1Path.moveTo(x, s1y)
                } else {
                    p1Path.lineTo(x, s1y)
                }
                if (n1Path.isEmpty) {
                    n1Path.moveTo(x, s3y)
                } else {
                    n1Path.lineTo(x, s3y)
                }

                if (p2Path.isEmpty) {
                    p2Path.moveTo(x, s2y)
                } else {
                    p2Path.lineTo(x, s2y)
                }
                if (n2Path.isEmpty) {
                    n2Path.moveTo(x, s4y)
                } else {
                    n2Path.lineTo(x, s4y)
                }

            }
        }

        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2.0f
        paint.color = sigma0Color
        canvas.drawPath(maPath, paint)

        paint.color = sigma1Color
        canvas.drawPath(p1Path, paint)
        canvas.drawPath(n1Path, paint)

        paint.color = sigma2Color
        canvas.drawPath(p2Path, paint)
        canvas.drawPath(n2Path, paint)
    }

    override fun calculateData(data: List<OHLC>, allRecalculate: Boolean, numberOfDisplay: Int) {
        val term = term
        // The moving average comes first, because the deviation loop below reads maTable[i] for
        // each index it visits.
        val mp = calculateSMA(data, allRecalculate, numberOfDisplay, term)
        if (mp != null) {
            if (allRecalculate) {
                maTable = mp.toMutableMap()
            } else {
                maTable.putAll(mp)
            }
        }
        val maTable = this.maTable

        // Every index between the smallest and largest key in maTable is visited, so each one
        // needs an entry there, and the smallest needs at least term - 1 earlier bars in data.
        var ma_from = data.size - 1
        var ma_to = 0
        for (maRecord in maTable) {
            ma_from = ma_from.coerceAtMost(maRecord.key)
            ma_to = ma_to.coerceAtLeast(maRecord.key)
        }

        if (ma_to < ma_from || data.isEmpty()) {
            // No band is left, so range() returns null as after an empty full pass.
            this.bmin = Double.MAX_VALUE
            this.bmax = Double.MIN_VALUE
            listener?.onFinishToCalculate(this)
            return
        }

        val divisor = term.toDouble()

        // A full pass starts from an empty table; otherwise new values go into the existing one.
        val sp = if (allRecalculate) mutableMapOf<Int, Double>() else stddevTable
        // Population standard deviation of the last term closes ending at i. For term 3 and closes
        // 1, 2 and 3, the mean is 2, the variance is (1+0+1)/3 ≈ 0.667 and sd ≈ 0.816.
        for (i in ma_from..ma_to) {

            var sum = 0.0
            for (t in 0 until term) {
                sum += data[i - t].c
            }

            var dm = sum / divisor
            sum = 0.0
            for (t in 0 until term) {
                val d = data[i - t].c - dm
                sum += d * d
            }
            sum /= divisor
            dm = maTable[i]!!
            val sd = sqrt(sum)

            sp[i] = sd
        }

        if (allRecalculate) {
            this.maTable = maTable
        } else {
            for (maRecord in maTable) {
                this.maTable[maRecord.key] = maRecord.value
            }
        }
        stddevTable = sp

        var bmin = Double.MAX_VALUE
        var bmax = Double.MIN_VALUE

        // Only the last numberOfDisplay bars count toward the extent, and any index that lacks an
        // average or a deviation is skipped.
        for (i in data.size - numberOfDisplay until data.size) {
            val m = maTable[i]
            val sd = stddevTable[i]
            if (m != null && sd != null) {
                bmin = bmin.coerceAtMost(m - 2 * sd)
                bmax = bmax.coerceAtLeast(m + 2 * sd)
            }
        }
        this.bmin = bmin
        this.bmax = bmax

        this.listener?.let {
            it.onFinishToCalculate(this)
        }
    }

    override fun range(): Range? {
        return if (bmin <= bmax) {
            Range(bmin, bmax)
        } else {
            null
        }
    }

    /**
     * The term is read from the parameter map; a missing or non-Double value gives 25.
     */
    val term: Int
        get() {
            val v =
                parameter[ChartKeys.BOLLINGER + "_" + ChartKeys.TERM] as? Double
            return v?.toInt() ?: 25
        }

    /**
     * Each colour getter uses the colour map entry for its key and falls back to a skin colour
     * when no entry is set.
     */
    val sigma0Color: Int
        get() {
            val c =
                color[ChartKeys.BOLLINGER + "_" + ChartKeys.MA_COLOR] as Int?
            return c ?: jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartShortColor")
        }

    val sigma1Color: Int
        get() {
            val c =
                color[ChartKeys.BOLLINGER + "_" + ChartKeys.SIGMA_1_COLOR] as Int?
            return c ?: jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartMiddleColor")
        }

    val sigma2Color: Int
        get() {
            val c =
                color[ChartKeys.BOLLINGER + "_" + ChartKeys.SIGMA_2_COLOR] as Int?
            return c ?: jp.co.ixriria.ispeedfx.foundation.getSkinColor("MiniChartLongColor")
        }
}
