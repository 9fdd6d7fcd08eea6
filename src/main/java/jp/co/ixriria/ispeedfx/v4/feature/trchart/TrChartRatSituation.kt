package jp.co.ixriria.ispeedfx.v4.feature.trchart

/**
 * ボタン操作のＳＳ遷移を定義
 */
enum class TrChartRatSituation {
    // 新規逆指値注文画面
    RM_NEW_LIMIT_STOP_LOSS_ORDER,

    // 発注画面
    RM_NEW_ORDER,

    // チャート発注注文取消画面
    CHART_ORDER_CANCEL,

    // 注文照会画面
    OM_ORDER,

    // 保有建玉照会画面
    OM_POSITION,

    // 個別決済注文一覧画面
    OM_STREAMING_SETTLEMENT,

    // 一括決済注文一覧画面
    OM_ALL_SETTLEMENT
}
