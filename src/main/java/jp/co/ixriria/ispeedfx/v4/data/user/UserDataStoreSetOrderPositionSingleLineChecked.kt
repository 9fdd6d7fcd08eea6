/*
 * Wraps the flag in an edit for ORDER_POSITION_SINGLE_LINE_CHECKED; running it again just
 * overwrites the same key with the same value.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setOrderPositionSingleLineChecked(checked: Boolean): suspend (MutablePreferences) -> Unit =
    { prefs ->
        prefs[PreferencesKeys.ORDER_POSITION_SINGLE_LINE_CHECKED] = checked
    }
