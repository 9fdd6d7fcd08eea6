/*
 * Shows a text-titled screen, headed by the localized "PreferencesVersion" string, that inflates
 * the version layout and appends a VersionView to its content container, with back navigation
 * enabled.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.biometric.R
import jp.co.ixriria.ispeedfx.VersionView
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment

class VersionInfoFragment: NGFragment() {
    override fun titleType(): TitleType {
        return TitleType.TEXT
    }

    override fun titleText(): String {
        return getLocalized("PreferencesVersion")
    }

    override val layoutID: Int
        get() = jp.co.welvevik.ispeed_fx.R.layout.fragment_version

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val contentView = view.findViewById<ViewGroup>(R.id.content)
        LayoutInflater.from(context)
        // The fragment must be attached here, because context!! throws a NullPointerException when
        // context is null.
        contentView.addView(VersionView(context!!))
    }

    override fun enableBackNavigation(): Boolean {
        return true
    }
}
