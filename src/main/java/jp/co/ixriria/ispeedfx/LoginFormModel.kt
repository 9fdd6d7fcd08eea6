/*
 * Fills a login form's initial state from the stored live or demo account, chosen by service name.
 * Any other name keeps the empty defaults.
 */
package jp.co.ixriria.ispeedfx

class LoginFormModel(serviceName: String) {
    var loginID: String = ""
    var password: String = ""
    var saveLoginID: Boolean = false
    var savePassword: Boolean = false
    var autoLogin: Boolean = false

    init {
        loginID = ""
        password = ""

        if (serviceName == "RakutenFX") {
            loginID = App.preferences.liveAccount.loginID
            password = App.preferences.liveAccount.password

            // A save flag is on only when the stored value is non-empty.
            saveLoginID = loginID.isNotEmpty()
            savePassword = password.isNotEmpty()

            // Auto-login applies only to the live service, and only when the preference names
            // "RakutenFX".
            autoLogin = (App.preferences.autoLogin == "RakutenFX")
        } else if (serviceName == "RakutenFXDemo") {
            loginID = App.preferences.demoAccount.loginID
            password = App.preferences.demoAccount.password

            saveLoginID = loginID.isNotEmpty()
            savePassword = password.isNotEmpty()
        }
    }
}
