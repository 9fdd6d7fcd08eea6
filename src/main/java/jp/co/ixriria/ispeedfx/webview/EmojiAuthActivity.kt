/*
 * Hosts EmojiAuthWebViewFragment in its own activity. startActivity packs the login id into an
 * argument bundle, and onCreate hands that bundle to a new fragment. The content view is padded so
 * it stays clear of the system bars.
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

/**
 * WebView表示のアクティビティ
 */
class EmojiAuthActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoji_auth)

        val webViewFragment = EmojiAuthWebViewFragment()
        App.dismissMenu()

        // The bundle carries ArgumentKeys.ID, which the fragment reads back as loginId.
        val args = intent.getBundleExtra(ArgumentKeys.ARGS)
        if(args != null) webViewFragment.arguments = args

        // On recreation the FragmentManager restores the earlier fragment, so the fragment is
        // added only on first creation; otherwise a second copy would be stacked.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            fragmentTransaction.add(androidx.biometric.R.id.content, webViewFragment)
            fragmentTransaction.commit()
        }
        // Callback when insets change
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(androidx.biometric.R.id.content)!!) { v, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Padding by the system bar insets keeps the web content out from under the status and
            // navigation bars.
            v.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            windowInsets
        }
    }

    companion object {
        fun startActivity(context: Context, loginId: String){
            val intent = Intent(context, EmojiAuthActivity::class.java).apply {
                // NEW_TASK lets a non-activity context start this screen. SINGLE_TOP reuses an
                // instance that is already on top instead of opening another one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(ArgumentKeys.ARGS, Bundle().also{it.putString(ArgumentKeys.ID,loginId)})
            }
            context.startActivity(intent)
        }
    }
}
