package jp.co.ixriria.ispeedfx

/**
 * Private at top level, so visible only within this file.
 */
private const val TAG: String = "MainActivity"

// 管理用タグ（スプラッシュ表示かどうかに利用）
private const val SPLASH_TAG: String = "splash"

// 通知タップ起動用リクエストコード
private const val ALERT_PROMO_BOOT_REQUEST_CODE: Int = 3
