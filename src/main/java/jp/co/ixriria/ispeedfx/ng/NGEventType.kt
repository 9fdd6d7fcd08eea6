/*
 * Names the notifications passed between the app's views, each paired with a numeric code. The
 * codes are grouped by thousands: 1000s for application-wide events, 2000s for the top-level view,
 * 4000s for the base view, and 6000s for table views. The 7000s hold the chart-config close and
 * the order and quick-order targets, and the 8000s hold offline, session, communication and
 * connectivity failures. Numbers inside a block are not contiguous; for example, 2003 to 2005 and
 * 4012 to 4019 are unused. UNKNOWN carries 0, outside every block.
 */
package jp.co.ixriria.ispeedfx.ng

/**
 * code is a bare constructor parameter, not a val, so no constant stores it: an instance exposes
 * only its name and ordinal, and the numbers exist only in these declarations. Ordinal follows
 * declaration order rather than code, so UNKNOWN, with code 0, has the highest ordinal. Inserting
 * a constant shifts the ordinal of every later one. As written, no two constants share a code.
 */
enum class NGEventType(code: Int) {
////////////////////////////////////////////////////////////////////////////////////////////////////
// Application
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** AppLock ON */
    APPLOCK_SET(1001),

    /** AppLock ON/OFF完了 */
    APPLOCK_COMPLETE(1002),

    /** 環境設定更新通知 */
    PREFERENCES_UPDATED(1003),

    /** タブ更新通知 */
    TAB_UPDATED(1004),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGView
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** アプリ起動通知 */
    BOOT_COMPLETE(2000),

    /** スプラッシュ完了通知 */
    SHOW_BANNER(2001),

    /** ログイン画面表示通知 */
    SHOW_LOGIN(2002),

    /** 外部リンク通知 */
    OPEN_URL(2006),

    /** Visitor認証通知 */
    VISITOR_READY(2007),

    /** 2段階認証促進バナー表示通知 */
    SHOW_TFA_BANNER(2008),

    /** スプラッシュ中のオンボーディングが閉じられた通知 */
    SPLASH_ONBOARDING(2009),

    /** チャートのオンボーディング画像が閉じられた */
    TRADING_CHART_ONBOARDING_CLOSE(2010),

    /** イメージ付きオンボーディング（チャート以外）が閉じられた */
    IMAGE_ONBOARDING_CLOSE(2011),

    /** 終了通知 */
    TERMINATE(2100),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGBaseView
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** 自動ログイン完了通知 */
    DID_LOGIN(4001),

    /** 手動ログアウト完了通知 */
    DID_LOGOUT(4002),

    /** 口座情報更新通知 */
    ACCOUNT_INFO(4003),

    /** スキン変更通知 */
    SKIN_CHANGED(4004),

    /** ログイン画面閉じ通知 */
    DISSMISS_LOGIN(4005),

    /** リフレッシュ終了通知 */
    END_REFRESHING(4006),

    /** ログイン失敗通知 */
    LOGIN_FAILED(4007),

    /** タブ変更通知 */
    TAB_CHANGED(4008),

    /** 起動イベント通知 */
    LAUNCH_EVENT(4009),

    /** 縦画面表示通知(Activity)*/
    PORTRAIT(4010),

    /** 横画面表示通知(Activity)*/
    LANDSCAPE(4011),

    /** Webブラウザーを開いた */
    WEB_BROWSER_OPENED(4020),

    /** Webブラウザーをキャンセルした */
    WEB_BROWSER_CANCELLED(4021),

    /** アラートポップアップを閉じた */
    ALERT_POPUP_CLOSED(4022),

    /** アラート件数の変化 */
    ALERT_UPDATED_COUNT(4030),

    /**帳票表示通知*/
    CONFIRM_DOCUMENT(4040),

    /** ミニアプリ設定を開く通知 */
    MINI_APP_SETTING_OPEN(4050),

    /** ミニアプリ設定を完了する通知 */
    MINI_APP_SETTING_COMPLETE(4051),

    /** 開く通知（詳細画面から呼ばれるもの） */
    OPEN(4060),

    /** 最終確認通知 */
    ORDER_COMPLETE(4061),

    /** 絵文字認証失敗通知 */
    EMOJI_AUTH_FAILED(4070),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGBaseTableView
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** プライスリスト更新通知 */
    PRICE_LIST_UPDATED(6001),

    /** テンキー入力通知 */
    NUMBER_PAD_INPUT(6002),

    /** チャート内画面遷移イベント */
    CHART_ITEM_CONFIG(6003),

    /** 日時指定通知 */
    DATE_PICKED(6004),

    /** コマンド表示通知 */
    SHOW_COMMAND(6005),

    /** アラート状態更新通知 */
    ALERT_STATUS_REFRESHED(6006),

    /** 生体認証画面 失敗通知 */
    BIOMETRICS_AUTH_FAILED(6007),

    /***フィルタークリア***/
    CLEAR_FILTER(6008),

    /*** メニューのトップからの再読み込み ***/
    RELOAD_MENU(6009),

    /** 選択した建玉をpositionInquiryで活性化 */
    SELECT_POSITION_INQUIRY(6010),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGChartView
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** チャート設定閉じ通知 */
    CLOSE_CHART_CONFIG(7001),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGOrder
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** 発注通知 */
    ORDER_TARGET(7002),

////////////////////////////////////////////////////////////////////////////////////////////////////
// NGASSpeed
////////////////////////////////////////////////////////////////////////////////////////////////////

    /** 即発注通知 */
    ASSPEED_TARGET(7003),

    /** オフライン通知 */
    OFFLINE(8001),

    /** セッションタイムアウト通知 */
    SESSION_EXPIRED(8002),

    /** 共通エラー通知 */
    COMMUNICATION_FAILED(8003),

    /** ネット未接続通知(Activity)*/
    DISABLE_INTERNET_ACCESS(8004),

    /** Unknown */
    UNKNOWN(0),
}
