/*
 * Writes the period held at construction under SLOW_STOCHASTICS_PERCENT_K in the given
 * MutablePreferences, replacing any earlier value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences

internal class SlowStochasticsPercentKEditor(
    private val period: Int,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[UserDataStore.PreferencesKeys.SLOW_STOCHASTICS_PERCENT_K] = period
    }
}
