/*
 * Hosts a LoginFormView for one service, chosen by the SERVICE argument, and saves the form's
 * entries to the matching account in App.preferences. The LoginFormModel lives in a
 * LoginSettingModel ViewModel. onCreate creates it once, onViewCreated fills each new form view
 * from it, and onDestroy passes it to the form's takeForm. Saving copies the ID and password
 * according to the form's save options. It updates the auto-login preference for the live service
 * only, then closes the screen.
 */
package jp.co.ixriria.ispeedfx.preferences

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.biometric.R
import androidx.lifecycle.ViewModelProviders
import jp.co.ixriria.ispeedfx.App
import jp.co.ixriria.ispeedfx.LoginFormModel
import jp.co.ixriria.ispeedfx.LoginFormView
import jp.co.ixriria.ispeedfx.foundation.Skin
import jp.co.ixriria.ispeedfx.foundation.dpToPx
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.NGFragment
import jp.co.ixriria.ispeedfx.ng.NGToolbar
import jp.co.ixriria.ispeedfx.ng.finish

class LoginSettingFragment: NGFragment() {

    /**
     * Set in onCreate, and only after both the arguments and the SERVICE string are found.
     */
    private lateinit var model: LoginSettingModel
    var serviceName: String = ""

    override val layoutID: Int get() = jp.co.welvevik.ispeed_fx.R.layout.fragment_login_form_setting
    override fun titleType(): TitleType = TitleType.TEXT
    override fun titleText(): String? {
        // Any service name other than the two known ones gets an empty title.
        return when (serviceName) {
            "RakutenFX" -> getLocalized("PreferencesLiveAccount")
            "RakutenFXDemo" -> getLocalized("PreferencesDemoAccount")
            else -> ""
        }
    }

    override fun enableBackNavigation(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing bundle or a missing SERVICE string closes the screen before the model is set
        // up.
        val bundle = this.arguments ?: return finish()
        serviceName = bundle.getString(ArgumentKeys.SERVICE) ?: return finish()

        this.model = ViewModelProviders.of(this).get(LoginSettingModel::class.java)
        // ViewModelProviders returns the same LoginSettingModel across configuration changes. The
        // form model is therefore created only the first time, and later fragment instances reuse
        // it.
        if (model.formModel == null) {
            model.formModel = LoginFormModel(serviceName)

        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Passes the retained form model to the current form view, if one was created, before the
        // fragment is destroyed.
        loginForm?.takeForm(model.formModel!!)
    }

    // LoginForm
    var rootView: ViewGroup? = null
    var content: ViewGroup? = null

    var loginForm: LoginFormView? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // rootView stays null when the inflated root is not a ViewGroup, and onUpdateSkin then
        // skips it.
        rootView = if (view is ViewGroup) view else null

        loginForm = LoginFormView(this.context!!)

        content = view.findViewById(R.id.content)
        content?.addView(loginForm)

        // addView was given no params, so the params come from the content container. If that
        // container is not a FrameLayout, the cast gives null and the 20dp top margin is skipped.
        val params = loginForm?.layoutParams as? FrameLayout.LayoutParams
        params?.let {
            it.topMargin = dpToPx(20)
            loginForm?.layoutParams = it
        }

        loginForm?.serviceName = serviceName
        loginForm?.fillForm(model.formModel!!)
        loginForm?.setBackgroundColor(Color.TRANSPARENT)

        saveButton = view.findViewById(jp.co.welvevik.ispeed_fx.R.id.save)
        saveButton?.text = getLocalized("Register")
        saveButton?.setOnClickListener {
            val form = loginForm ?: return@setOnClickListener

            val loginID = form.loginID
            val password = form.password
            val autoLogin = form.isEnabledAutoLogin()

            // Only the two known service names map to an account. Any other name makes the tap do
            // nothing, so nothing is saved.
            val account = when (serviceName) {
                "RakutenFX" -> App.preferences.liveAccount
                "RakutenFXDemo" -> App.preferences.demoAccount
                else -> return@setOnClickListener
            }

            // Both fields follow the same rule. A value is stored only when its save option is on
            // and its text is non-empty; otherwise it is cleared to "".
            if (form.isEnabledSaveLoginID() && loginID.isNotEmpty()) account.loginID = loginID
            else account.loginID = ""
            if (form.isEnabledSavePassword() && password.isNotEmpty()) account.password = password
            else account.password = ""
            App.preferences.saveAccount()

            // Auto-login is one app-wide setting that holds a service name. Only the live service
            // writes it, so saving the demo account leaves it unchanged.
            if (serviceName == "RakutenFX") {
                if (autoLogin) App.preferences.autoLogin = serviceName
                else App.preferences.autoLogin = ""
                App.preferences.save()
            }

            this.finish(0)
        }
    }

    var saveButton: Button? = null
    var message: TextView? = null

    override fun onUpdateSkin() {
        super.onUpdateSkin()
        rootView?.setBackgroundColor(Skin.basicBG)
        content?.setBackgroundColor(Skin.basicBG)

        loginForm?.updateSkin()
    }

    /**
     * The right bar button closes the screen without saving anything.
     */
    override fun onTapRightBarButton(toolbar: NGToolbar, index: Int) {
        finish()
    }
}
