/*
 * Shows the bundled raw licenses resource as text on a white background, and closes the screen if
 * the resource cannot be read.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import java.io.InputStreamReader
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.finish

class LicenseFragment: NGFragment() {

    override val layoutID: Int get() = R.layout.fragment_licenses
    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String? = getLocalized("PreferencesLicense")

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.setBackgroundColor(Color.WHITE)

        // Without a context the resource cannot be opened, so the content view stays empty.
        val context = this.context ?: return
        try {
            val inputStream = context.resources.openRawResource(R.raw.licenses)
            val inputStreamReader = InputStreamReader(inputStream)
            // The whole resource is read into one string and assigned to the TextView as-is.
            val html = inputStreamReader.readText()
            inputStreamReader.close()

            val contentView = view.findViewById<TextView?>(androidx.biometric.R.id.content)
            contentView?.text = html
        } catch (e: Exception) {
            this.finish()
        }
    }

    override fun enableBackNavigation(): Boolean = true
}
