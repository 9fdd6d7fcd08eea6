/*
 * Stores a Double under the PARABOLIC_MAX_VALUE key, overwriting any value already held there.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setParabolicMaxValue(maxValue: Double) =
    this.run { set(UserDataStore.PreferencesKeys.PARABOLIC_MAX_VALUE, maxValue) }
