/*
 * ViewModel that keeps the selected alert page index across configuration changes and logs when
 * cleared.
 */
package jp.co.ixriria.ispeedfx.alert

import android.util.Log
import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.App

class EconomicCalendarAlertModel : ViewModel() {
    var curPosition = 0
    override fun onCleared() {
        App.logD("debug", "EconomicAlertModel#onCleared")
    }
}
