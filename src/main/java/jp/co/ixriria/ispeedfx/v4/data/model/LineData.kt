package jp.co.ixriria.ispeedfx.v4.data.model

/**
 * ライン データクラス
 * @property colorType [ChartColorType] 色 ENUM
 * @property period [Int] 期間
 */
data class LineData(
    val colorType: ChartColorType,
    val period: Int
)
