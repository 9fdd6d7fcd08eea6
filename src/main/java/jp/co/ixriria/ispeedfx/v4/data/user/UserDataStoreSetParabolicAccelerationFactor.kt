/*
 * Returns an edit that stores the acceleration factor under PARABOLIC_ACCELERATION_FACTOR as the
 * Double passed in, with no conversion.
 */
package jp.co.ixriria.ispeedfx.v4.data.user

import androidx.datastore.preferences.core.MutablePreferences
import jp.co.ixriria.ispeedfx.v4.data.user.UserDataStore.PreferencesKeys

internal fun setParabolicAccelerationFactor(ac: Double): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PreferencesKeys.PARABOLIC_ACCELERATION_FACTOR] = ac
}
