package jp.co.ixriria.ispeedfx

/**
 * 自動ログイン失敗後処理
 *
 * エラーダイアログ表示 -> ログイン画面へ遷移
 */
class NextBootProcessEvent
