package jp.co.ixriria.ispeedfx.order.row

/**
 * 注文画面に表示する各行のタイプを表現する enum
 */
enum class OrderRowType {
    /**
     * Some kinds come in pairs: an editable row and a fixed label form (BUY_SELL/BUY_SELL_LABEL,
     * EXECUTION_CONDITION/EXECUTION_CONDITION_LABEL).
     */
    BUY_SELL,        // BUY/SELL の選択行
    BUY_SELL_LABEL,  // 単なるラベルとしての BUY/SELL 表示
    OCO_PATTERN,     // OCO パターンの選択行
    RATE,            // 価格設定行
    ORDER_PARAMETER, // 注文パラメータ設定行
    QUANTITY,        // 数量設定行
    CONFIRM,         // 確認
    EXECUTION_CONDITION,       // 執行条件
    EXECUTION_CONDITION_LABEL, // 執行条件（固定値）
    TITLE,           // タイトル
    SLIPPAGE,        // スリッページ
    LABEL,           // その他のラベル
    STREAMING,       // ストリーミング用
    AS_STREAMING
}
