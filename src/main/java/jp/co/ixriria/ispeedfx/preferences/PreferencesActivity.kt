/*
 * Hosts the settings screen. It wraps its base context through Logic, loads the layout, records a
 * tracking event, and pads the content view by the system-bar insets. onStart adds the settings
 * list fragment only when the content container is empty, so a fragment restored after recreation,
 * or left from an earlier start, is not duplicated. A RELAY_POP_TO_TOP result from a child
 * activity is passed on to this activity's caller, and this activity then finishes, so the pop
 * carries upward through the stack.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.Logic
import jp.co.ixriria.ispeedfx.ng.RELAY_POP_TO_TOP
import jp.co.ixriria.ispeedfx.util.SiteCatalyst

private const val TAG = "PreferencesActivity"

class PreferencesActivity : AppCompatActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(App.run { Logic.wrapContext(newBase) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(jp.co.welvevik.ispeed_fx.R.layout.activity_preferences)
        SiteCatalyst.shared.track("menu:setup","menu")

        // The padding is reapplied on each inset change. The insets are returned unchanged, so
        // they still reach child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(androidx.biometric.R.id.content)) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }
    }

    override fun onStart() {
        super.onStart()

        if (supportFragmentManager.findFragmentById(androidx.biometric.R.id.content) != null) return
        val fragment = PreferencesFragment()
        supportFragmentManager.beginTransaction().run {
            add(androidx.biometric.R.id.content, fragment)
            commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RELAY_POP_TO_TOP) {
            // The same code is set as this activity's own result before finishing, so the caller
            // receives it in turn.
            setResult(RELAY_POP_TO_TOP)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
