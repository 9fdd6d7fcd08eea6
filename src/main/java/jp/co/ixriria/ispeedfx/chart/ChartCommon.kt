/*
 * Holds chart-wide constants in a companion object: bar geometry, up/down colors, line and palette
 * colors, and StrokeStyle wrappers built from those colors. The companion initializes its
 * properties in declaration order on first access, so each StrokeStyle constant below is built
 * from a color that was already parsed above it. Up/down colors go through pickColorString.
 * colorReplacementCheck maps the exclusion orange, in both its opaque and transparent forms, onto
 * palette color 2.
 */
package jp.co.ixriria.ispeedfx.chart

import android.graphics.Color
import jp.co.ixriria.ispeedfx.chart.canvas.StrokeStyle
import jp.co.ixriria.ispeedfx.foundation.extension.withAlpha

/**
 * チャートで共通的に指定したい色情報やデータを指定する
 */
class ChartCommon {
    companion object {
        val BAR_WIDTH = 1.0
        /** 株価ローソク足やキャンドル足などの時に前後のデータと左右に余白をどのくらいとるか  */
        val CANDLE_MARGIN_X = 0.25
        /** スクロール処理などを行う時に一旦内部で保持できる最大のバーの本数  */
        val MAXIMUM_VIEW_BARS = 600

        // "hk" のときは上げ下げの色を入れ替える
        private fun pickColorString(c1: String, c2: String) : String {
            // String.hashCode of "hk" is 104*31+107 = 3331, and r2 is that same literal, so both
            // tests on the next lines hold and every call returns c2.
            val r = "hk".hashCode()
            val r2 = "hk"
            var res = c1
            if (r == 3331 && r2 == "hk") res = c2
            return res
        }

        // 上げ下げ色
        val POSITIVE_COLOR = Color.parseColor(pickColorString("#FC682F", "#45C0E3"))
        val NEGATIVE_COLOR = Color.parseColor(pickColorString("#45C0E3", "#FC682F"))
        val POSITIVE2_COLOR = Color.parseColor(pickColorString("#FF5700", "#00C1EC"))
        val NEGATIVE2_COLOR = Color.parseColor(pickColorString("#00C1EC", "#FF5700"))
        val POSITIVE3_COLOR = Color.parseColor(pickColorString("#7BD0EF", "#F27777"))
        val NEGATIVE3_COLOR = Color.parseColor(pickColorString("#F27777", "#7BD0EF"))
        /** 折れ線の基本色  */
        val LINE_COLOR = Color.parseColor("#9999AA")
        /** 折れ線1番目の色  */
        val LINE1_COLOR = Color.parseColor("#CD00BD")
        /** 折れ線2番目の色   */
        val LINE2_COLOR = Color.parseColor("#00C300")
        /** 折れ線3番目の色   */
        val LINE3_COLOR = Color.parseColor("#496BBF")
        /** 折れ線4番目の色   */
        val LINE4_COLOR = Color.parseColor("#7B38BF")
        /** 折れ線5番目の色   */
        val LINE5_COLOR = Color.parseColor("#63C12C")
        /** 折れ線6番目の色   */
        val LINE6_COLOR = Color.parseColor("#FFFF00")
        /** パレットから与えられる色のデフォルト1番目  */
        val PALETTE_LINE1_COLOR = Color.parseColor("#FF0000")
        /** パレットから与えられる色のデフォルト2番目  */
        val PALETTE_LINE2_COLOR = Color.parseColor("#FC682F")
        /** パレットから与えられる色のデフォルト3番目  */
        val PALETTE_LINE3_COLOR = Color.parseColor("#FFFF00")
        /** パレットから与えられる色のデフォルト4番目  */
        val PALETTE_LINE4_COLOR = Color.parseColor("#00C300")
        /** パレットから与えられる色のデフォルト5番目  */
        val PALETTE_LINE5_COLOR = Color.parseColor("#048E13")
        /** パレットから与えられる色のデフォルト6番目  */
        val PALETTE_LINE6_COLOR = Color.parseColor("#00FFFF")
        /** パレットから与えられる色のデフォルト7番目  */
        val PALETTE_LINE7_COLOR = Color.parseColor("#496BBF")
        /** パレットから与えられる色のデフォルト8番目  */
        val PALETTE_LINE8_COLOR = Color.parseColor("#CD00BD")
        /** パレットから与えられる色のデフォルト9番目  */
        val PALETTE_LINE9_COLOR = Color.parseColor("#FFFFFF")
        /** パレットから与えられる色のデフォルト10番目  */
        val PALETTE_LINE10_COLOR = Color.parseColor("#000000")
        /** パレットから与えられる色のデフォルト11番目  */
        val PALETTE_LINE11_COLOR = Color.parseColor("#45C0E3")
        /** パレットから与えられる色のデフォルト12番目  */
        val PALETTE_LINE12_COLOR = Color.parseColor("#9999AA")
        /** colorReplacementCheck で置き換えられる色  */
        val EXCLUSION1_COLOR = Color.parseColor("#FF7F00")
        /**
         * Built by passing the EXCLUSION1_COLOR orange through colorTransparencyChange and then
         * StrokeStyle, so colorReplacementCheck can match the transparent form of that orange as
         * well as the opaque one.
         */
        val EXCLUSION1_CLEAR_COLOR = StrokeStyle(colorTransparencyChange(Color.parseColor("#FF7F00"))).strokeColor

        /**
         * 必要に応じて色を置き換えるときに利用する
         */
        fun colorReplacementCheck(color: Int) : Int {
            // Comparisons are on the whole Int, alpha included, so only an exact match is
            // replaced, and an orange with any other alpha is returned unchanged.
            // PALETTE_LINE2_STROKE_TRANSPARENT is declared further down the companion, so this
            // function must not be called from a property initializer placed above it.
            return if (color == EXCLUSION1_COLOR) {
                PALETTE_LINE2_COLOR
            } else if (color == EXCLUSION1_CLEAR_COLOR) {
                // 透明色は透明のパレット2番目の色に置き換える
                PALETTE_LINE2_STROKE_TRANSPARENT.strokeColor
            } else color
        }

        /**
         * Applies withAlpha(0.0f) and is used to build the transparent exclusion and palette
         * colors.
         */
        fun colorTransparencyChange(color: Int) : Int {
            return color.withAlpha(0.0f)
        }

        /**
         * Counterpart of colorTransparencyChange that applies withAlpha(1.0f).
         */
        fun colorOpacityChange(color: Int) : Int {
            return color.withAlpha(1.0f)
        }

        /**
         * Wraps the color using only the one-argument StrokeStyle constructor, and strokeToColor
         * reads strokeColor back out.
         */
        fun colorToStroke(color: Int) : StrokeStyle {
            return StrokeStyle(color)
        }

        fun strokeToColor(strokeStyle: StrokeStyle) : Int {
            return strokeStyle.strokeColor
        }

        /** 折れ線1番目のStrokeStyle  */
        val LINE1_STROKE = colorToStroke(LINE1_COLOR)
        /**
         * Each LINEn_STROKE wraps the matching LINEn_COLOR, so these lines must stay below the
         * colors because initialization follows declaration order.
         */
        val LINE2_STROKE = colorToStroke(LINE2_COLOR)
        val LINE3_STROKE = colorToStroke(LINE3_COLOR)
        val LINE4_STROKE = colorToStroke(LINE4_COLOR)
        val LINE5_STROKE = colorToStroke(LINE5_COLOR)
        val LINE6_STROKE = colorToStroke(LINE6_COLOR)

        /** パレット色のStrokeStyle  */
        val PALETTE_LINE1_STROKE = colorToStroke(PALETTE_LINE1_COLOR)
        val PALETTE_LINE2_STROKE = colorToStroke(PALETTE_LINE2_COLOR)
        val PALETTE_LINE3_STROKE = colorToStroke(PALETTE_LINE3_COLOR)
        val PALETTE_LINE4_STROKE = colorToStroke(PALETTE_LINE4_COLOR)
        val PALETTE_LINE5_STROKE = colorToStroke(PALETTE_LINE5_COLOR)
        val PALETTE_LINE6_STROKE = colorToStroke(PALETTE_LINE6_COLOR)
        val PALETTE_LINE7_STROKE = colorToStroke(PALETTE_LINE7_COLOR)
        val PALETTE_LINE8_STROKE = colorToStroke(PALETTE_LINE8_COLOR)
        val PALETTE_LINE9_STROKE = colorToStroke(PALETTE_LINE9_COLOR)
        val PALETTE_LINE10_STROKE = colorToStroke(PALETTE_LINE10_COLOR)
        val PALETTE_LINE11_STROKE = colorToStroke(PALETTE_LINE11_COLOR)
        val PALETTE_LINE12_STROKE = colorToStroke(PALETTE_LINE12_COLOR)
        /**
         * Transparent variants exist only for palette colors 1 and 2, and number 2 is the
         * replacement target in colorReplacementCheck.
         */
        val PALETTE_LINE1_STROKE_TRANSPARENT = colorToStroke(colorTransparencyChange(PALETTE_LINE1_COLOR))
        val PALETTE_LINE2_STROKE_TRANSPARENT = colorToStroke(colorTransparencyChange(PALETTE_LINE2_COLOR))

        /** Dotの色  */
        val DOT_COLOR = Color.parseColor("#FC682F")


    }

}
