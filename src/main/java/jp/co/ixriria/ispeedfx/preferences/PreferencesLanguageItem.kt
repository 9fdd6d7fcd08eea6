package jp.co.ixriria.ispeedfx.preferences

import android.app.Activity
import androidx.biometric.R
import androidx.fragment.app.FragmentActivity
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.def.Def

class PreferencesLanguageItem() : PreferenceItem() {
    override fun getTitle(): String = "Language"

    /**
     * Looks up the display name of the stored language code. Null when no entry matches.
     */
    override fun getValue(): String? = Def.LANGUAGES.firstOrNull { it.first == App.preferences.language }?.second

    override fun onSelect(activity: Activity) {
        (activity as? FragmentActivity)?.supportFragmentManager?.let {
            val fragment = LanguageFragment()

            it.beginTransaction().replace(R.id.content, fragment).addToBackStack(null).commit()
        }
    }

    override fun getUseTapToDeselect(): Boolean = false
}
