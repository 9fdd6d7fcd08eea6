package jp.co.ixriria.ispeedfx

import android.content.Context
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.widget.SwitchCompat

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.foundation.Skin

/**
 * The live or demo login form (login_form_live / login_form_demo), chosen by serviceName. A flag
 * whose switch the form lacks keeps the value the form was filled with.
 */
class LoginFormView(context: Context) : FrameLayout(context) {

    private var loginIDEdit: EditText? = null
    private var passwordEdit: EditText? = null
    private var saveLoginIDSwitch: SwitchCompat? = null
    private var savePasswordSwitch: SwitchCompat? = null
    private var saveLoginID = false
    private var savePassword = false
    private var autoLogin = false

    var serviceName: String = ""
        set(value) {
            field = value
            removeAllViews()
            val demo = value == "RakutenFXDemo"
            LayoutInflater.from(context).inflate(if (demo) R.layout.login_form_demo else R.layout.login_form_live, this, true)
            loginIDEdit = findViewById(if (demo) R.id.demo_loginid_edit else R.id.loginid_edit)
            passwordEdit = findViewById(if (demo) R.id.demo_password_edit else R.id.password_edit)
            saveLoginIDSwitch = findViewById(if (demo) R.id.demo_loginid_save_switch else R.id.loginid_save_switch)
            savePasswordSwitch = if (demo) findViewById(R.id.demo_password_save_switch) else null
        }

    val loginID: String get() = loginIDEdit?.text?.toString() ?: ""
    val password: String get() = passwordEdit?.text?.toString() ?: ""

    fun isEnabledSaveLoginID(): Boolean = saveLoginIDSwitch?.isChecked ?: saveLoginID
    fun isEnabledSavePassword(): Boolean = savePasswordSwitch?.isChecked ?: savePassword
    fun isEnabledAutoLogin(): Boolean = autoLogin

    fun fillForm(model: LoginFormModel) {
        saveLoginID = model.saveLoginID
        savePassword = model.savePassword
        autoLogin = model.autoLogin
        loginIDEdit?.setText(model.loginID)
        passwordEdit?.setText(model.password)
        saveLoginIDSwitch?.isChecked = model.saveLoginID
        savePasswordSwitch?.isChecked = model.savePassword
    }

    fun takeForm(model: LoginFormModel) {
        model.loginID = loginID
        model.password = password
        model.saveLoginID = isEnabledSaveLoginID()
        model.savePassword = isEnabledSavePassword()
        model.autoLogin = autoLogin
    }

    fun updateSkin() {
        loginIDEdit?.setTextColor(Skin.basic)
        passwordEdit?.setTextColor(Skin.basic)
    }
}
