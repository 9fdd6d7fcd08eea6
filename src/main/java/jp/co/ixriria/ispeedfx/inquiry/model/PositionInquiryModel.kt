/*
 * Keeps a PositionInquiryFilter in a ViewModel so it survives configuration changes.
 */
package jp.co.ixriria.ispeedfx.inquiry.model

import androidx.lifecycle.ViewModel

/**
 * ポジション一覧 モデルクラス
 */
class PositionInquiryModel : ViewModel() {
    var filter: PositionInquiryFilter = PositionInquiryFilter()
}
