package jp.co.ixriria.ispeedfx.chart

import jp.co.ixriria.ispeedfx.foundation.Period

/**
 * チャートで共通的に指定したいパラメータ指定する
 *
 */
class ChartCommonParameter( // 内部描画に使用されるチャート要素の小数部分の表示桁数の指定
        var decimalDigits: Int,
        // チャートの期間
        var period: Period)
