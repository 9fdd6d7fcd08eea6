package jp.co.ixriria.ispeedfx.fxapi

// APIメッセージコード
enum class APIMessageCode(val rawValue: Int) {
    /**
     * rawValue is the numeric message code, and each must stay unique.
     */
    REQUIRE_LOGIN(1001), // ログインが必要
    REQUIRE_CONFIRM_DOCUMENT(1212), // 書面確認が必要
    EXISTS_UNREAD_NOTIFICATION(1501), // 未読お知らせあり
    LOGOUT(2800),        // ログアウト
    ;
}
