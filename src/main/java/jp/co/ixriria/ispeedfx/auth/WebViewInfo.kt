package jp.co.ixriria.ispeedfx.auth

// 出力中WebView
data class WebViewInfo(
    /** メンバーセッションID */
    val memberSessionId: String,

    /** ログインリスクベース認証用WebViewか */
    val isLoginRB: Boolean,

    /** 認証用WebView表示フラグ */
    val isShow: Boolean = false
)
