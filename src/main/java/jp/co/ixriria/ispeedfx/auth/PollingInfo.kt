/*
 * Tracks polling for one member session: execute schedules one delayed callback, countUp counts
 * attempts, and stopPolling drops pending callbacks.
 */
package jp.co.ixriria.ispeedfx.auth

import android.os.Handler

// ポーリング追跡

data class PollingInfo(
    val memberSessionId: String,
    var currentPollingCount: Int = 0,// ポーリング回数
    var handler: Handler? = null
) {
    /**
     * ポーリング停止
     */
    fun stopPolling() {
        // A null token removes every pending callback and message on this handler.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * ポーリング回数を加算する
     */
    fun countUp() {
        currentPollingCount += 1
    }

    /**
     * ポーリングのタイマーを開始する
     */
    fun execute(pollingInterval: Long, polling: () -> Unit) {
        // The no-argument Handler binds to the calling thread's Looper; polling runs once, after
        // pollingInterval milliseconds.
        handler = Handler().apply {
            postDelayed(Runnable {
                polling.invoke()
            }, pollingInterval)
        }
    }

}
