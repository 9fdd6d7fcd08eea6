/*
 * Preference row for the app language. It shows the name paired with the saved language code in
 * Def.LANGUAGES, or null if no entry matches. A tap replaces the activity's content with
 * LanguageFragment on the back stack.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import androidx.biometric.R
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def

class PreferencesLanguageItem() : PreferenceItem() {
    override val title: String get() = "Language"

    override val value: String? get() = Def.LANGUAGES.firstOrNull { it.first == App.preferences.language }?.second

    override fun onSelect(activity: Activity) {
        (activity as? FragmentActivity)?.supportFragmentManager?.let {
            val fragment = LanguageFragment()

            it.beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit()
        }
    }

    override val useTapToDeselect: Boolean get() = false
}
