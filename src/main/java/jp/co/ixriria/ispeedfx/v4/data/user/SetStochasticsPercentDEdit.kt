/*
 * Returns a DataStore edit block that writes the given period under the STOCHASTICS_PERCENT_D key.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal fun setStochasticsPercentDEdit(period: Int): suspend (MutablePreferences) -> Unit = {
    it[UserDataStore.PreferencesKeys.STOCHASTICS_PERCENT_D] = period
}
