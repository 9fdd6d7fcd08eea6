/*
 * Stores an Int under the PEAK_BOTTOM_PERIOD key exactly as given, replacing any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setPeakBottomPeriod(period: Int) =
    this.run { set(UserDataStore.PreferencesKeys.PEAK_BOTTOM_PERIOD, period) }
