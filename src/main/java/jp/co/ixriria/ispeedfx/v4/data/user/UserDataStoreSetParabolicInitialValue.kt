/*
 * Stores a Double under the PARABOLIC_INITIAL_VALUE key of mutable preferences, replacing any
 * earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal suspend fun MutablePreferences.setParabolicInitialValue(initialValue: Double) =
    this.run { set(UserDataStore.PreferencesKeys.PARABOLIC_INITIAL_VALUE, initialValue) }
