/*
 * Keeps the login form model alive across recreation of LoginSettingFragment, which creates it
 * when it is first needed.
 */
package jp.co.ixriria.ispeedfx.preferences

import androidx.lifecycle.ViewModel
import jp.co.ixriria.ispeedfx.LoginFormModel

class LoginSettingModel: ViewModel() {

    var formModel: LoginFormModel? = null
}
