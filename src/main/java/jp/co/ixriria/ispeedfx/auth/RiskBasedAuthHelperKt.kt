/*
 * Returns the system clock time in milliseconds.
 */
package jp.co.ixriria.ispeedfx.auth

import androidx.annotation.VisibleForTesting

/**
 * 現在時刻の取得
 */
@VisibleForTesting
internal fun getCurrentTime(): Long {
    return System.currentTimeMillis()
}
