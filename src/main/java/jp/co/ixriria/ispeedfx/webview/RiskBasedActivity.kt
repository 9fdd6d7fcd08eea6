/*
 * Opens a full-screen host for the risk-based authentication web view fragment. The companion
 * packs the member session id and login flag into one bundle stored under ArgumentKeys.ARGS and
 * starts the activity with FLAG_ACTIVITY_NEW_TASK, so any Context can launch it. onCreate
 * dismisses the app menu and passes that bundle to the fragment as its arguments. It then adds the
 * fragment only on first creation and pads the content view by the system bar insets.
 */
package jp.co.ixriria.ispeedfx.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentTransaction

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys

class RiskBasedActivity : AppCompatActivity() {

    companion object {
        fun startActivity(
            context: Context,
            memberSessionId: String,
            isLoginRB: Boolean
        ) {
            val intent = Intent(context, RiskBasedActivity::class.java).apply {
                // SINGLE_TOP means that if this activity is already on top, a second launch reuses
                // that instance instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            val arg = Bundle().apply {
                putString(ArgumentKeys.ID, memberSessionId)
                putBoolean(ArgumentKeys.LOGIN, isLoginRB)
            }
            intent.putExtra(ArgumentKeys.ARGS, arg)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_risk_based)
        val fragment = RiskBasedWebViewFragment()
        App.dismissMenu()
        intent.getBundleExtra(ArgumentKeys.ARGS)?.let {
            fragment.arguments = it
        }
        // On recreation the fragment manager restores the fragment it already holds, so adding it
        // again here would put a second copy over it.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().run {
            setTransition(FragmentTransaction.TRANSIT_NONE)
            add(R.id.content, fragment)
            commit()
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.content)!!) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }
}
