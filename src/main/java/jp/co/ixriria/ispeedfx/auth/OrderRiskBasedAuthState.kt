/*
 * Immutable flags for order-time risk-based authentication. Both checks require that the login
 * result has arrived and that order authentication is needed. They then differ in one last flag.
 */
package jp.co.ixriria.ispeedfx.auth

data class OrderRiskBasedAuthState(
    /** 注文時リスクベース認証中パラメータ情報 */
    val info: OrderRBInfo? = null,
    /** ログイン時リスクベース認証結果を受信済みフラグ */
    val hasFinishedLoginRiskBasedAuth: Boolean = false,
    /** リスクベース認証が必要か */
    val shouldDoOrderRiskBasedAuth: Boolean = false,
    /** 認証用WebView表示フラグ */
    val shouldShowOrderRiskBasedAuthWebView: Boolean = false,
    /** リスクベース認証の結果ポーリングを開始したかどうか */
    val hasStartedOrderRBPolling: Boolean = false
) {
    /**
     * 注文時の認証用WebViewを出さなければいけないか判定
     */
    fun shouldShowOrderRBWebView(): Boolean {
        // True only if all three flags are true; any false flag makes the WebView stay hidden.
        return hasFinishedLoginRiskBasedAuth // ログインが完了しており
                && shouldDoOrderRiskBasedAuth // 注文時のリスクベース認証が必要な場合で
                && shouldShowOrderRiskBasedAuthWebView // WebViewがまだ出力されていない場合
    }

    /**
     * 注文時のリスクベース認証の結果ポーリングが必要か判定
     */
    fun shouldStartOrderRBPolling(): Boolean {
        // Once a copy of the state sets hasStartedOrderRBPolling to true, this returns false, so
        // that state no longer asks for polling to start.
        return hasFinishedLoginRiskBasedAuth // ログインが完了しており
                && shouldDoOrderRiskBasedAuth // 注文時のリスクベース認証が必要な場合で
                && !hasStartedOrderRBPolling // 注文リスクベース認証のポーリングが始まっていない場合
    }
}
