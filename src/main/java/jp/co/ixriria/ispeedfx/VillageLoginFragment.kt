/*
 * Shows a staff login dialog with two text fields and a button. The button calls APIStaffLogin
 * and, on success, stores the entered ID and password in App and closes the dialog. onCreateDialog
 * builds the window and passes the inflated layout to setupView, which wires the fields, the click
 * handler and a text watcher. onStart then clears the fields and disables the button, and onResume
 * sets the width. The credentials stored in App are reset to empty each time setupView runs.
 */
package jp.co.ixriria.ispeedfx

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.fxapi.APIStaffLogin

class VillageLoginFragment : DialogFragment() {


    var loginIDEditText: EditText? = null
    var passwordEditText: EditText? = null
    var loginButton: Button? = null

    /**
     * Uses a plain Dialog with no title, the fullscreen flag and a transparent background, and
     * touches outside it do not cancel it. requestFeature must be called before setContentView, so
     * the window is configured before the content is set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val inflater = LayoutInflater.from(context)
        val view = inflater?.inflate(R.layout.fragment_village_login, null)
        val dialog = Dialog(activity!!)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.setOnShowListener {
            view?.requestLayout()
        }

        setupView(view as ViewGroup)

        dialog.setContentView(view)

        return dialog
    }
    /**
     * Sets the dialog width to 80% of the screen width on every resume; for example, a 1080 px
     * wide screen gives 864 px. Does nothing if there is no dialog.
     */
    override fun onResume() {
        super.onResume()
        val dialog = dialog ?: return

        val window = dialog.window
        window?.let { wmw ->
            wmw.attributes?.let { lp ->
                // 幅80%
                lp.width = (resources.displayMetrics.widthPixels * 0.8).toInt()
                // WindowManagerのlayoutParamsに再セット
                dialog.window?.attributes = lp
            }
        }
    }



    fun setupView(view: ViewGroup?) {
        loginIDEditText = view?.findViewById(R.id.id) as EditText?
        passwordEditText = view?.findViewById(R.id.password) as EditText?
        loginButton = view?.findViewById(R.id.login_button) as Button?

        App.villageOperatorID = ""
        App.villageOperatorPassword = ""

        val fragment = this
        // Sends the request only when both fields are non-empty, so a click with a blank field
        // does nothing.
        loginButton?.setOnClickListener {
            val loginID = loginIDEditText?.text?.toString() ?: ""
            val password = passwordEditText?.text?.toString() ?: ""
            if (loginID.isNotEmpty() && password.isNotEmpty()) {
                val api = APIStaffLogin(loginID, password)
                App.showFullProgress(fragment.context)
                // The callback hides the progress overlay first. On success it saves the
                // credentials, dismisses the dialog and, if App.context is a MainActivity, calls
                // preprocessReviewPopup. On error it shows the message and leaves the dialog open
                // for another try.
                api.invoke { api, result, err ->
                    App.dismissFullProgress()
                    if (err == null) {
                        // エラーなし
                        App.villageOperatorID = loginID
                        App.villageOperatorPassword = password
                        dismiss()

                        (App.context as? MainActivity)?.preprocessReviewPopup()

                    } else {
                        App.showErrorMessage(fragment.context, err)
                    }
                }

            }
        }

        // One watcher is shared by both fields and enables the button only while both hold text.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val byID = loginIDEditText?.text ?: ""
                val byPassword = passwordEditText?.text ?: ""
                loginButton?.isEnabled = (byID.isNotEmpty() && byPassword.isNotEmpty())
            }
            override fun afterTextChanged(s: Editable?) {}
        }
        loginIDEditText?.addTextChangedListener(watcher)
        passwordEditText?.addTextChangedListener(watcher)

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs after onCreateDialog, so the fields already exist. Clearing them gives a blank form
     * each time the dialog starts, and the button starts disabled.
     */
    override fun onStart() {
        super.onStart()
        loginIDEditText?.setText("", TextView.BufferType.NORMAL)
        passwordEditText?.setText("", TextView.BufferType.NORMAL)
        loginButton?.isEnabled = false
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }


}
