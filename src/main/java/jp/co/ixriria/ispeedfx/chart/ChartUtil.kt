/*
 * Picks a rounded price-axis tick step from about five divisions of the range, and returns it with
 * the first tick value.
 */
package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.foundation.NGMath

object ChartUtil {
    /**
     * 切りのいい目盛間隔を返す
     */
    fun computeGoodPriceStep(lower: Double, higher: Double, minStep: Double): PriceStep {
        // 価格幅/目盛数 = 目盛の間隔
        // 端数を丸める
        val rough = (higher - lower) / 5
        // When pow10 is 1, a rough step of 7.4 truncates to 7, which falls in the 5 to 9 band and
        // gives a step of 5.
        val order = Math.floor(Math.log10(rough)).toInt()
        val pow10 = NGMath.pow10r(order)
        val scaled = (rough / pow10).toInt()
        var goodStep: Double
        if (scaled < 2) {
            goodStep = 1.0
        } else if (scaled < 5) {
            goodStep = 2.0
        } else if (scaled < 10) {
            goodStep = 5.0
        } else {
            goodStep = 10.0
        }
        goodStep *= pow10

        // 最小間隔を下回らないようにする
        goodStep = Math.max(minStep, goodStep)
        // toInt truncates toward zero, so lower 12.3 with step 5 gives 10, and -12.3 gives -10.
        val minLanelValue = (lower / goodStep).toInt() * goodStep

        return PriceStep(minLanelValue, goodStep)
    }


}
