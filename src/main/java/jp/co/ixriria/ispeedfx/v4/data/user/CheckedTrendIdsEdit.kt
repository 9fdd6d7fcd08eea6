/*
 * Builds a preferences edit that stores the checked trend id list as a single JSON string.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.foundation.extension.toJsonString
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

/**
 * The assignment overwrites CHECKED_TREND_IDS completely, so callers must pass the full list and
 * not only the changes.
 */
internal fun checkedTrendIdsEdit(
    checkedTrendIds: List<String>,
): suspend (MutablePreferences) -> Unit = { preferences ->
    preferences[PreferencesKeys.CHECKED_TREND_IDS] = checkedTrendIds.toJsonString()
}
