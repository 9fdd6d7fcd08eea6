/*
 * Defines a fixed set of fourteen chart colors, each pairing a palette position with a theme
 * color, and turns a stored position back into one of them. The companion creates the fourteen
 * instances once. The getCOLOR functions expose them so ChartColorPalette can list them in order,
 * and getChartColorType looks a position up in that list, with a fallback when the position is out
 * of range.
 */
package jp.co.ixriria.ispeedfx.v4.data.model

import androidx.compose.ui.graphics.Color
import jp.co.ixriria.ispeedfx.v4.theme.chartColor00
import jp.co.ixriria.ispeedfx.v4.theme.chartColor01
import jp.co.ixriria.ispeedfx.v4.theme.chartColor02
import jp.co.ixriria.ispeedfx.v4.theme.chartColor03
import jp.co.ixriria.ispeedfx.v4.theme.chartColor04
import jp.co.ixriria.ispeedfx.v4.theme.chartColor05
import jp.co.ixriria.ispeedfx.v4.theme.chartColor06
import jp.co.ixriria.ispeedfx.v4.theme.chartColor07
import jp.co.ixriria.ispeedfx.v4.theme.chartColor08
import jp.co.ixriria.ispeedfx.v4.theme.chartColor09
import jp.co.ixriria.ispeedfx.v4.theme.chartColor10
import jp.co.ixriria.ispeedfx.v4.theme.chartColor11
import jp.co.ixriria.ispeedfx.v4.theme.chartColor12
import jp.co.ixriria.ispeedfx.v4.theme.chartColor13

/**
 * Because this is a data class, two instances with the same index and color compare equal, so a
 * copy equals the shared constant.
 */
data class ChartColorType(
    val index: Int,
    val color: Color,
) {

    companion object {

        /**
         * Each constant's index equals its position in the default palette, so
         * getChartColorType(n) returns COLOR n for n from 0 to 13.
         */
        private val COLOR0 = ChartColorType(0, chartColor00)
        private val COLOR1 = ChartColorType(1, chartColor01)
        private val COLOR2 = ChartColorType(2, chartColor02)
        private val COLOR3 = ChartColorType(3, chartColor03)
        private val COLOR4 = ChartColorType(4, chartColor04)
        private val COLOR5 = ChartColorType(5, chartColor05)
        private val COLOR6 = ChartColorType(6, chartColor06)
        private val COLOR7 = ChartColorType(7, chartColor07)
        private val COLOR8 = ChartColorType(8, chartColor08)
        private val COLOR9 = ChartColorType(9, chartColor09)
        private val COLOR10 = ChartColorType(10, chartColor10)
        private val COLOR11 = ChartColorType(11, chartColor11)
        private val COLOR12 = ChartColorType(12, chartColor12)
        private val COLOR13 = ChartColorType(13, chartColor13)

        /**
         * Looks up the list position, not the index field. getOrNull yields null for a negative
         * index or one at or past the list size, and default is returned in that case. Example:
         * with the default arguments, 5 gives COLOR5, while 14 or -1 gives COLOR0.
         */
        fun getChartColorType(
            index: Int,
            chartColorPalette: List<ChartColorType> = ChartColorPalette.chartColorPalette,
            default: ChartColorType = COLOR0,
        ): ChartColorType {
            return chartColorPalette.getOrNull(index) ?: default
        }

        /**
         * The constants are private and reachable only through these getters, which return the
         * same instance on every call.
         */
        fun getCOLOR0(): ChartColorType {
            return COLOR0
        }

        fun getCOLOR1(): ChartColorType {
            return COLOR1
        }

        fun getCOLOR2(): ChartColorType {
            return COLOR2
        }

        fun getCOLOR3(): ChartColorType {
            return COLOR3
        }

        fun getCOLOR4(): ChartColorType {
            return COLOR4
        }

        fun getCOLOR5(): ChartColorType {
            return COLOR5
        }

        fun getCOLOR6(): ChartColorType {
            return COLOR6
        }

        fun getCOLOR7(): ChartColorType {
            return COLOR7
        }

        fun getCOLOR8(): ChartColorType {
            return COLOR8
        }

        fun getCOLOR9(): ChartColorType {
            return COLOR9
        }

        fun getCOLOR10(): ChartColorType {
            return COLOR10
        }

        fun getCOLOR11(): ChartColorType {
            return COLOR11
        }

        fun getCOLOR12(): ChartColorType {
            return COLOR12
        }

        fun getCOLOR13(): ChartColorType {
            return COLOR13
        }

    }

}
