package jp.co.ixriria.ispeedfx

/**
 * ネットワークエラー通知処理
 */
data class NetworkErrorEvent(
        val completionHandler: (() -> Unit)? = null)
