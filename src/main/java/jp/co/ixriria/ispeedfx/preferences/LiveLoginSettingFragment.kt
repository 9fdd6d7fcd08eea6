/*
 * Edits the stored live account credentials. On first creation it fills the login ID and password
 * fields from App.preferences.liveAccount. On save, each value is written back only if its save
 * switch is on and its text is non-empty; otherwise it is cleared. The account is then persisted
 * and the screen is popped. The password group is hidden here, but its field is still read and
 * saved. When the screen stops, any open soft keyboard is hidden.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar

class LiveLoginSettingFragment : NGFragment() {

    override val layoutID: Int = R.layout.fragment_login_setting
    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String? = getLocalized("PreferencesLiveAccount")

    /**
     * These view references are filled by setView from the inflated layout. Each one is null until
     * then, or if its ID is missing, so callers use safe calls.
     */
    var grp_password: LinearLayout? = null
    var loginid_edit: EditText? = null
    var loginid_save_switch: SwitchCompat? = null
    var password_edit: EditText? = null
    var password_save_switch: SwitchCompat? = null
    var save_button: Button? = null

    /**
     * Must run before any of these fields is used in onViewCreated.
     */
    private fun setView(view: View) {
        grp_password = view.findViewById(R.id.grp_password)
        loginid_edit = view.findViewById(R.id.loginid_edit)
        loginid_save_switch = view.findViewById(R.id.loginid_save_switch)
        password_edit = view.findViewById(R.id.password_edit)
        password_save_switch = view.findViewById(R.id.password_save_switch)
        save_button = view.findViewById(R.id.save_button)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setView(view)

        // The save listener assigns to this same account reference before saveAccount persists it.
        val account = App.preferences.liveAccount

        when ("hk") {
            "hk" -> grp_password?.visibility = View.GONE
        }

        // Prefill happens only on first creation, so after a restore the views keep their restored
        // input instead of being overwritten by stored values.
        if (savedInstanceState == null) {
            // A stored non-empty value also turns on its save switch. An empty one leaves the
            // switch as the layout sets it.
            if (account.loginID.isNotEmpty()) {
                loginid_edit?.setText(account.loginID, TextView.BufferType.NORMAL)
                loginid_save_switch?.isChecked = true
            }

            if (account.password.isNotEmpty()) {
                password_edit?.setText(account.password, TextView.BufferType.NORMAL)
                password_save_switch?.isChecked = true
            }
        }

        save_button?.let {
            it.setOnClickListener {
                val loginId = loginid_edit?.text.toString()
                val pass = password_edit?.text.toString()
                // Example: with the switch on and "abc" typed, "abc" is stored. With the switch
                // off, or with an empty field, the stored ID becomes "".
                if (loginid_save_switch?.isChecked == true && loginId.isNotEmpty()) account.loginID = loginId
                else account.loginID = ""
                if (password_save_switch?.isChecked == true && pass.isNotEmpty()) account.password = pass
                else account.password = ""
                App.preferences.saveAccount()

                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        view.requestFocus()
    }

    /**
     * Hides the soft keyboard for whichever view has focus in the activity, so the keyboard does
     * not stay open after this screen stops.
     */
    override fun onStop() {
        super.onStop()
        if (this.activity != null) {
            val view = this.activity!!.currentFocus
            if (view != null) {
                val imm =
                    this.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    override fun enableBackNavigation(): Boolean = true
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        requireActivity().supportFragmentManager.popBackStack()
    }

}
