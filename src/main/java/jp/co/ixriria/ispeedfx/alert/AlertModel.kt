/*
 * Keeps one integer position across configuration changes as a ViewModel and logs a debug line
 * once it is cleared.
 */
package jp.co.ixriria.ispeedfx.alert

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.App

/**
 * アラート設定登録
 *
 * @see AlertEditFragment
 *
 * @property curPosition 現在のペアIndex
 */
class AlertModel: ViewModel() {

    var curPosition: Int = 0

    override fun onCleared() {
        App.debug("![AlertModel]")
    }
}
