/*
 * Keeps a PositionSummaryFilter in a ViewModel so it survives configuration changes.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import androidx.lifecycle.ViewModel

/**
 * ポジションサマリー モデルクラス
 */
class PositionSummaryModel : ViewModel() {
    var filter: PositionSummaryFilter = PositionSummaryFilter()
}
