package jp.co.ixriria.ispeedfx

import android.provider.Settings

/**
 * 開発者オプションの「アクティビティを保持しない」が無効なら true
 */
fun App.checkActivity(): Boolean =
    Settings.System.getInt(contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 1

// 標準ログ（出力なし）
fun String.log() {
}
