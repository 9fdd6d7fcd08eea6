/*
 * Lets the user edit the stored demo account login ID and password. onViewCreated binds the views
 * and prefills non-empty stored values with their switches turned on, but only when the fragment
 * is freshly created. The save button writes each value into App.preferences.demoAccount only when
 * its switch is on and the text is non-empty, and stores an empty string otherwise. It then saves
 * and returns to the previous screen. onStop hides the soft keyboard.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar

class DemoLoginSettingFragment : NGFragment() {
    override val layoutID = R.layout.fragment_login_setting

    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String = getLocalized("PreferencesDemoAccount")
    override fun enableBackNavigation() = true

    /**
     * These stay null until setView runs in onViewCreated, so all later access goes through safe
     * calls.
     */
    var loginid_edit : EditText? = null
    var loginid_save_switch : SwitchCompat? = null
    var password_edit : EditText? = null
    var password_save_switch : SwitchCompat? = null
    var save_button : Button? = null


    private fun setView(v: View) {
        loginid_edit = v.findViewById<View>(R.id.loginid_edit) as EditText?
        loginid_save_switch = v.findViewById<View>(R.id.loginid_save_switch) as SwitchCompat?
        password_edit = v.findViewById<View>(R.id.password_edit) as EditText?
        password_save_switch = v.findViewById<View>(R.id.password_save_switch) as SwitchCompat?
        save_button = v.findViewById<View>(R.id.save_button) as Button?
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setView(view)

        val account = App.preferences.demoAccount

        // When state is being restored, the prefill is skipped so that restored field text and
        // switch states are not overwritten by the stored values.
        if(savedInstanceState == null) {
            // 保存ボタンがONの場合、保存されている既存内容を表示する
            if (account.loginID.length > 0) {
                loginid_edit?.setText(account.loginID, TextView.BufferType.NORMAL)
                loginid_save_switch?.setChecked(true)
            }
            if (account.password.length > 0) {
                password_edit?.setText(account.password, TextView.BufferType.NORMAL)
                password_save_switch?.setChecked(true)
            }
        }

        save_button?.setOnClickListener {
            // The text is read when the button is clicked, not when the view is created, so it
            // reflects the user's latest edits.
            val loginid = loginid_edit?.text.toString()
            val password = password_edit?.text.toString()
            // 入力されたIDをDemoAccountに保持
            if (loginid_save_switch?.isChecked == true && loginid.length > 0) {
                account.loginID = loginid
            } else {
                account.loginID = ""
            }
            // 入力されたパスワードをDemoAccountに保持
            if (password_save_switch?.isChecked == true && password.length > 0) {
                account.password = password
            } else {
                account.password = ""
            }

            // Persists only after both fields have been updated, so the ID and password are saved
            // together.
            App.preferences.saveAccount()

            // Saving also closes the screen; the user is not left on it.
            requireActivity().getSupportFragmentManager().popBackStack()
        }

        view.requestFocus();
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is hidden only if some view currently has focus, because that view's window
        // token is needed.
        val view: View? = getActivity()?.getCurrentFocus()
        if(view != null){
            val imm = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0)
        }
    }

    /**
     * The back button leaves without saving; only save_button writes the account.
     */
    override fun onTapLeftBarButton(toolbar: NGToolbar, index: Int) {
        requireActivity().getSupportFragmentManager().popBackStack()

    }

}
