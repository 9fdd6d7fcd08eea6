/*
 * Builds a preferences edit that stores the currency pair code as a plain Int under
 * CURRENCY_PAIR_CODE and replaces any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun currencyPairCodeEdit(
    currencyPairCode: Int,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.CURRENCY_PAIR_CODE] = currencyPairCode
}
