/*
 * Persists a Period as its rawValue under PERIOD_RAW_VALUE, so the raw value is stored rather than
 * the Period itself.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.foundation.Period

internal suspend fun MutablePreferences.setPeriod(period: Period) =
    this.run { set(UserDataStore.PreferencesKeys.PERIOD_RAW_VALUE, period.rawValue) }
