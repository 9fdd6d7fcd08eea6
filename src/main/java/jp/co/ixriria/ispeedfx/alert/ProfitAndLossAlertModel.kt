/*
 * Keeps the alert pager's selected page index across fragment recreation.
 */
package jp.co.ixriria.ispeedfx.alert

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.App

class ProfitAndLossAlertModel : ViewModel() {
    var curPosition = 0

    override fun onCleared() {
        App
    }
}
