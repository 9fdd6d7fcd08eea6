package jp.co.ixriria.ispeedfx.fxapi

/**
 * Where APIInvoker gets prices and chart data from.
 */
enum class APIInvokerMode {
    NONE,       // 価格取得なし(ログアウト中)
    PL,         // HTTPAPI のポーリング
    SOCKET,     // WebSocket 配信
}
