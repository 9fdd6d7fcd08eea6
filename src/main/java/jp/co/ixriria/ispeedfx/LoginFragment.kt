/*
 * Runs the login dialog, which signs a user in to a live or a demo account and adds a
 * second-factor step for live accounts. The dialog holds a ViewPager whose two pages are the live
 * and demo forms. The pager page and the segmented control both drive demoMode, and refresh()
 * redraws the screen from demoMode and tfaMode. A live login calls APILogin, then uses tfaFlag and
 * autoAuthFlag in the returned row to do one of three things: finish at once, switch to a
 * six-digit passcode screen with a countdown, or use biometric approval (server polling or a local
 * BiometricPrompt whose outcome is reported back). The mode flags and the passcode deadline are
 * kept in the fragment arguments, and completion comes back as EventBus events that arrive only
 * between onStart and onStop.
 */
package jp.co.ixriria.ispeedfx

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager

import com.google.gson.Gson

import java.security.PublicKey
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import jp.co.welvevik.ispeed_fx.R
import jp.co.ixriria.ispeedfx.core.ViewPagerHelper
import jp.co.ixriria.ispeedfx.dialogs.OkCancelMessageDialog
import jp.co.ixriria.ispeedfx.dialogs.SimpleMessageDialog
import jp.co.ixriria.ispeedfx.foundation.controls.SegmentedControl
import jp.co.ixriria.ispeedfx.foundation.extension.ceilToInt
import jp.co.ixriria.ispeedfx.foundation.extension.getLocalized
import jp.co.ixriria.ispeedfx.fxapi.APIGetInfoList
import jp.co.ixriria.ispeedfx.fxapi.APILogin
import jp.co.ixriria.ispeedfx.fxapi.APIOneTimeLogin
import jp.co.ixriria.ispeedfx.fxapi.APIResultCode
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultNotification
import jp.co.ixriria.ispeedfx.fxapi.APITFAResultPolling
import jp.co.ixriria.ispeedfx.fxapi.APIUpdTFASetting
import jp.co.ixriria.ispeedfx.fxapi.toSaveString
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelCode
import jp.co.ixriria.ispeedfx.fxapi.hayabusa.TradeChannelDetailCode
import jp.co.ixriria.ispeedfx.ng.ArgumentKeys
import jp.co.ixriria.ispeedfx.ng.LoginStatus
import jp.co.ixriria.ispeedfx.ng.RelayActivity
import jp.co.ixriria.ispeedfx.ng.RelayTarget
import jp.co.ixriria.ispeedfx.order.OrderAfterDialogListAdapter
import jp.co.ixriria.ispeedfx.service.NotificationCommon

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Dialog fragment that owns both login forms and the second-factor screens. Its view fields are
 * nullable and bound in onCreateDialog, and every use is a safe call, so a view that is not bound
 * yet is skipped rather than failing.
 */
class LoginFragment : DialogFragment() {
	companion object {
		const val TAG = "LoginFragment"
		const val PASSCODE_ERROR_DIALOG_TAG = "PasscodeErrorDialog"
		const val TIMEUP_DIALOG_TAG = "TimeupMessageDialog"
		const val PASSWORD_DIALOG_TAG = "PasswordChangePrompt"

		/**
		 * Derives the book type from the login ID prefix. For example "HH123" gives "HKD", while
		 * "H123" or an empty ID gives "USD".
		 */
		internal fun getBookType(loginID: String): String {
			val bookType = if (loginID.startsWith("HH")) {
				"HKD"
			} else {
				"USD"
			}
			return bookType
		}

		/**
		 * Maps a book type to the live API base URL. Any value other than exactly "HKD" uses the
		 * USD endpoint.
		 */
		internal fun getAPIURL(bookType: String): String {
			val apiURL = if (bookType == "HKD") {
				App.URLs.getValue("LIVE_APIURL_HKD")
			} else {
				App.URLs.getValue("LIVE_APIURL_USD")
			}
			return apiURL
		}
	}

	/**
	 * Read once when the fragment is constructed, before this login overwrites lastLoginService.
	 * onEvent(LoginEvent) uses it to detect a switch from the demo service to live.
	 */
	private val prevLoginTarget = App.preferences.lastLoginService

	private lateinit var content: View
	private lateinit var liveForm: View
	private lateinit var demoForm: View

	var pager: ViewPager? = null
	/**
	 * Binds the views of fragment_login. It must run before the pager is used in onCreateDialog,
	 * because the forms are inflated against pager.
	 */
	private fun setViewContents(view: View) {
		pager = view.findViewById(R.id.pager)
		login_target = view.findViewById(R.id.login_target)
		back_button = view.findViewById(R.id.back_button)
		cancel_button = view.findViewById(R.id.cancel_button)
		login_button = view.findViewById(R.id.login_button)
		login_help_button = view.findViewById(R.id.login_help_button)
		agreement_button = view.findViewById(R.id.agreement_button)
		account_opening_button = view.findViewById(R.id.account_opening_button)
		backing_edit = view.findViewById(R.id.backing_edit)
		second_auth = view.findViewById(R.id.second_auth)
		grp_agreement = view.findViewById(R.id.grp_agreement)
		demo_spacer = view.findViewById(R.id.demo_spacer)

		time_text = view.findViewById(R.id.time_text)
		code1_text = view.findViewById(R.id.code1_text)
		code2_text = view.findViewById(R.id.code2_text)
		code3_text = view.findViewById(R.id.code3_text)
		code4_text = view.findViewById(R.id.code4_text)
		code5_text = view.findViewById(R.id.code5_text)
		code6_text = view.findViewById(R.id.code6_text)
	}

	var loginid_edit: EditText? = null
	var password_edit: EditText? = null
	var loginid_save_switch: SwitchCompat? = null
	var forgot_password_button: TextView? = null
	/**
	 * Binds the live form page. Its fields are read by doLiveLogin, doOneTimeLogin and the polling
	 * runnable.
	 */
	private fun setViewLiveForm(view: View) {
		loginid_edit = view.findViewById(R.id.loginid_edit)
		password_edit = view.findViewById(R.id.password_edit)
		loginid_save_switch = view.findViewById(R.id.loginid_save_switch)
		forgot_password_button = view.findViewById(R.id.forgot_password_button)
	}

	var demo_loginid_edit: EditText? = null
	var demo_password_edit: EditText? = null
	var demo_loginid_save_switch: SwitchCompat? = null
	var demo_password_save_switch: SwitchCompat? = null
	/**
	 * Binds the demo form page. Only this page has a switch for saving the password.
	 */
	private fun setViewDemoForm(view: View) {
		demo_loginid_edit = view.findViewById(R.id.demo_loginid_edit)
		demo_password_edit = view.findViewById(R.id.demo_password_edit)
		demo_loginid_save_switch = view.findViewById(R.id.demo_loginid_save_switch)
		demo_password_save_switch = view.findViewById(R.id.demo_password_save_switch)
	}

	var login_target: SegmentedControl? = null
	var back_button: Button? = null
	var cancel_button: Button? = null
	var login_button: Button? = null
	var login_help_button: Button? = null
	var agreement_button: Button? = null
	var account_opening_button: Button? = null
	var backing_edit: EditText? = null

	var second_auth: LinearLayout? = null
	var grp_agreement: LinearLayout? = null

	var demo_spacer: Space? = null
	var time_text: TextView? = null
	var code1_text: TextView? = null
	var code2_text: TextView? = null
	var code3_text: TextView? = null
	var code4_text: TextView? = null
	var code5_text: TextView? = null
	var code6_text: TextView? = null

	/**
	 * These are bound near the end of onCreateDialog and only read in onResume, to swap the bottom
	 * area for the emergency message.
	 */
	var bottomArea: LinearLayout? = null
	var emergencyArea: LinearLayout? = null
	var emergencyTitleText: TextView? = null
	var emergencyMessageText: TextView? = null
	/**
	 * A non-zero value, copied from MainActivity in onCreate, makes onLoginAfter open the
	 * information item with that number.
	 */
	var getInfoNo = 0
	/**
	 * Guards bioFailedDialog so that repeated biometric errors do not stack several choice
	 * dialogs.
	 */
	var isBioFailedDialogShow = false

	/**
	 * Kept in the arguments bundle so that it survives recreation along with the fragment. It
	 * reads false and ignores writes while arguments is null, which is why onCreateDialog creates
	 * a bundle first.
	 */
	private var demoMode: Boolean
		get() {
			return arguments?.getBoolean("demoMode") ?: false
		}
		set(value) {
			arguments?.putBoolean("demoMode", value)
		}
	private var tfaMode: Boolean
		get() {
			return arguments?.getBoolean("tfaMode") ?: false
		}
		set(value) {
			arguments?.putBoolean("tfaMode", value)
		}
	/**
	 * Deadline for the one-time passcode, measured on the SystemClock.elapsedRealtime clock in
	 * milliseconds. It is 0 until startTFA sets it.
	 */
	private var tfaLimitTime: Long
		get() {
			return arguments?.getLong("tfaLimitTime") ?: 0
		}
		set(value) {
			arguments?.putLong("tfaLimitTime", value)
		}
	/**
	 * Copied from the live login row and checked by onLoginAfter after the session starts.
	 */
	private var passwordChangePrompt: Boolean
		get() {
			return arguments?.getBoolean("passwordChangePrompt") ?: false
		}
		set(value) {
			arguments?.putBoolean("passwordChangePrompt", value)
		}

	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		// The mode properties write through arguments, so a bundle must exist before any of them
		// is set below.
		if (arguments == null) {
			arguments = Bundle()
		}
		val context = requireActivity()
		val inflater = context.layoutInflater
		content = inflater.inflate(R.layout.fragment_login, null)
		setViewContents(content)

		// Inflated with pager as the parent for layout parameters but not attached.
		// PagerAdapter.instantiateItem adds the view when the page is shown.
		liveForm = inflater.inflate(R.layout.login_form_live, pager, false)
		setViewLiveForm(liveForm)
		// Each keystroke re-runs refreshLoginButton, so the button follows whether both fields are
		// filled.
		loginid_edit?.addTextChangedListener(Watcher())
		password_edit?.addTextChangedListener(Watcher())
		forgot_password_button?.paintFlags = Paint.UNDERLINE_TEXT_FLAG
		forgot_password_button?.setOnClickListener {
			val uri = Uri.parse(App.URLs["PASSWORD_RESET"])
			App.openURL(uri, null, false, false)
		}
		demoForm = inflater.inflate(R.layout.login_form_demo, pager, false)
		setViewDemoForm(demoForm)
		demo_loginid_edit?.addTextChangedListener(Watcher())
		demo_password_edit?.addTextChangedListener(Watcher())

		// On first creation the forms are filled from stored accounts, and the demo page is chosen
		// if the demo service was used last. On recreation the typed text and switches come from
		// the saved state instead, and demoMode is already in arguments.
		if (savedInstanceState == null) {
			initForm()
			demoMode = App.preferences.lastLoginService == "RakutenFXDemo"
		} else {
			loginid_edit?.setText(savedInstanceState.getString("loginid_edit"), TextView.BufferType.NORMAL)
			loginid_save_switch?.isChecked = savedInstanceState.getBoolean("loginid_save_switch")
			password_edit?.setText(savedInstanceState.getString("password_edit"), TextView.BufferType.NORMAL)
			demo_loginid_edit?.setText(savedInstanceState.getString("demo_loginid_edit"), TextView.BufferType.NORMAL)
			demo_loginid_save_switch?.isChecked = savedInstanceState.getBoolean("demo_loginid_save_switch")
			demo_password_edit?.setText(savedInstanceState.getString("demo_password_edit"), TextView.BufferType.NORMAL)
			demo_password_save_switch?.isChecked = savedInstanceState.getBoolean("demo_password_save_switch")
		}

		// ライブログイン/デモログイン切替
		login_target?.items = listOf("Live", "Demo")
		login_target?.listener = object : SegmentedControl.Listener {
			override fun onChangeSegmented(segmented: SegmentedControl) {
				// 現在の状態(demoMode)と切替先の状態(selectedIndex)が異なる場合のみ切り替える
				if (segmented.selectedIndex == (if (demoMode) 1 else 0)) return
				// This moves the pager, and the page listener below sets demoMode and calls
				// refresh. If refresh setting selectedIndex fires this listener again, the guard
				// above returns because the index now matches demoMode.
				toggleLiveDemo()
			}
		}
		// Leaves the passcode step and reloads the form, which clears the typed live password.
		back_button?.setOnClickListener {
			cancelTFA()
		}
		cancel_button?.setOnClickListener {
			dismiss()
		}

		pager?.adapter = PagerAdapter()
		// The visible page is the source of truth for demoMode: page 0 is live and page 1 is demo.
		pager?.addOnPageChangeListener(ViewPagerHelper.newPageChangeListener {
			when (it) {
				0 -> demoMode = false
				1 -> demoMode = true
			}
			refresh()
		})
		// A launch from one of these notifications forces the live page, and the flags are cleared
		// so they act only once. getInfoNo was already copied in onCreate, which runs before this,
		// so clearing the member-information value here does not lose it.
		val main = activity as MainActivity
		if (main.isStartByExecutionPushHK
			|| main.isStartByProfitAndLossPushHK
			|| main.isStartByMemberInformationPushHK != 0
		) {
			pager?.setCurrentItem(0, false)
			demoMode = false
			main.isStartByExecutionPushHK = false
			main.isStartByProfitAndLossPushHK = false
			main.isStartByMemberInformationPushHK = 0
		} else {
			// Otherwise the page follows demoMode, taken from preferences on first creation or
			// from arguments after recreation.
			pager?.setCurrentItem(if (demoMode) 1 else 0, false)
		}

		// demoMode is tested before tfaMode, so the demo page always runs the demo login. The
		// passcode login runs only on the live side while tfaMode is set.
		login_button?.setOnClickListener {
			when {
				!demoMode && !tfaMode -> doLiveLogin()
				demoMode -> doDemoLogin()
				tfaMode -> doOneTimeLogin()
			}
		}
		login_help_button?.setOnClickListener {
			val uri = Uri.parse(App.URLs["LOGINHELP"])
			App.openURL(uri)
		}
		agreement_button?.setOnClickListener {
			val uri = Uri.parse(App.URLs["POLICY"])
			App.openURL(uri)
		}
		account_opening_button?.setOnClickListener {
			if (demoMode) {
				val uri = Uri.parse(App.URLs["DEMOACCOUNT_ANDROID"])
				App.openURL(uri, null, false, false)
			} else {
				val uri = Uri.parse(App.URLs["NEWACCOUNT_ANDROID"])
				App.openURL(uri, null, false, false)
			}
		}

		// Mirrors the hidden passcode field into the six digit boxes.
		backing_edit?.addTextChangedListener(BackingWatcher())

		bottomArea = content.findViewById(R.id.bottom)
		emergencyArea = content.findViewById(R.id.emergency_area)
		emergencyTitleText = content.findViewById(R.id.emergency_title_text)
		emergencyMessageText = content.findViewById(R.id.emergency_message_text)

		liveForm.requestFocus()

		// The dialog cannot be cancelled. Key events go to onKey, so Back during the passcode step
		// returns to the form instead of doing nothing.
		return AlertDialog.Builder(context, R.style.AppTheme_LoginDialog)
			.setView(content)
			.setCancelable(false)
			.setOnKeyListener { dialog, keyCode, event -> onKey(keyCode, event) }
			.create()
	}

	/**
	 * Filled from arguments in onCreate. A non-zero flag makes onResume hide the bottom area and
	 * show this title and message.
	 */
	private var emergencyFlag = 0
	private var emergencyTitle = ""
	private var emergencyMessage = ""
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// onCreate runs before onCreateDialog, which resets the activity flag, so the information
		// number has to be captured here.
		getInfoNo = (activity as MainActivity).isStartByMemberInformationPushHK

		// Without arguments the emergency values keep their defaults of 0 and empty strings.
		val args = arguments ?: return
		if (args.containsKey(ArgumentKeys.EMERGENCY_FLAG)) {
			emergencyFlag = args.getInt(ArgumentKeys.EMERGENCY_FLAG, 0)
		}
		if (args.containsKey(ArgumentKeys.EMERGENCY_TITLE)) {
			emergencyTitle = args.getString(ArgumentKeys.EMERGENCY_TITLE, "")
		}
		if (args.containsKey(ArgumentKeys.EMERGENCY_MESSAGE)) {
			emergencyMessage = args.getString(ArgumentKeys.EMERGENCY_MESSAGE, "")
		}
	}

	override fun onStart() {
		super.onStart()
		// Registration lasts only while the fragment is started, so login events posted while it
		// is stopped do not reach it.
		EventBus.getDefault().register(this)
		refresh()
		// The deadline is an absolute time, so the countdown resumes with the correct remaining
		// seconds after returning to the foreground.
		if (tfaMode) refreshCountDown()
	}

	override fun onStop() {
		super.onStop()
		EventBus.getDefault().unregister(this)
		// Paired with onResume, which sets this true, so the flag reflects whether the dialog is
		// in the foreground.
		App.isLoginDialogShow = false
	}

	override fun onResume() {
		super.onResume()
		if (emergencyFlag != 0) {
			login_help_button?.visibility = View.INVISIBLE
			bottomArea?.visibility = View.GONE
			emergencyArea?.visibility = View.VISIBLE
			emergencyTitleText?.text = emergencyTitle
			emergencyMessageText?.text = emergencyMessage
		}

		App.isLoginDialogShow = true
	}

	/**
	 * Only the typed fields and switches are saved here. demoMode, tfaMode and the deadline
	 * persist through arguments.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("loginid_edit", loginid_edit?.text.toString())
		outState.putBoolean("loginid_save_switch", loginid_save_switch?.isChecked ?: false)
		outState.putString("password_edit", password_edit?.text.toString())
		outState.putString("demo_loginid_edit", demo_loginid_edit?.text.toString())
		outState.putBoolean("demo_loginid_save_switch", demo_loginid_save_switch?.isChecked ?: false)
		outState.putString("demo_password_edit", demo_password_edit?.text.toString())
		outState.putBoolean("demo_password_save_switch", demo_password_save_switch?.isChecked ?: false)
	}

	/**
	 * The live password is always cleared, while the demo password is restored when one is stored.
	 * A switch is turned on when its stored value exists, and is left as it is when nothing is
	 * stored.
	 */
	private fun initForm() {
		if (App.preferences.liveAccount.loginID.isNotEmpty()) {
			loginid_edit?.setText(App.preferences.liveAccount.loginID, TextView.BufferType.NORMAL)
			loginid_save_switch?.isChecked = true
		} else {
			loginid_edit?.setText("", TextView.BufferType.NORMAL)
		}
		password_edit?.setText("", TextView.BufferType.NORMAL)

		if (App.preferences.demoAccount.loginID.isNotEmpty()) {
			demo_loginid_edit?.setText(App.preferences.demoAccount.loginID, TextView.BufferType.NORMAL)
			demo_loginid_save_switch?.isChecked = true
		} else {
			demo_loginid_edit?.setText("", TextView.BufferType.NORMAL)
		}
		if (App.preferences.demoAccount.password.isNotEmpty()) {
			demo_password_edit?.setText(App.preferences.demoAccount.password, TextView.BufferType.NORMAL)
			demo_password_save_switch?.isChecked = true
		} else {
			demo_password_edit?.setText("", TextView.BufferType.NORMAL)
		}
	}

	/**
	 * tfaMode swaps the segment control and pager for the passcode block and back button. demoMode
	 * hides the agreement group and changes the account-opening label.
	 */
	private fun refresh() {
		login_target?.visibility = if (tfaMode) View.GONE else View.VISIBLE
		back_button?.visibility = if (tfaMode) View.VISIBLE else View.GONE
		pager?.visibility = if (tfaMode) View.GONE else View.VISIBLE
		second_auth?.visibility = if (tfaMode) View.VISIBLE else View.GONE
		login_target?.selectedIndex = if (demoMode) 1 else 0
		grp_agreement?.visibility = if (demoMode) View.GONE else View.VISIBLE
		account_opening_button?.text = getLocalized(if (demoMode) "MSG_2207" else "OpenAccount")

		demo_spacer?.visibility = if (demoMode) View.VISIBLE else View.GONE
		refreshLoginButton()
	}

	/**
	 * Demo needs both demo fields. Live in tfaMode needs exactly six passcode characters, so
	 * "12345" keeps it disabled. Live otherwise needs both live fields.
	 */
	private fun refreshLoginButton() {
		login_button?.isEnabled = if (demoMode) {
			!demo_loginid_edit?.text.isNullOrEmpty() && !demo_password_edit?.text.isNullOrEmpty()
		} else {
			if (tfaMode) {
				backing_edit?.text?.length == 6
			} else {
				!loginid_edit?.text.isNullOrEmpty() && !password_edit?.text.isNullOrEmpty()
			}
		}
	}

	private fun doLiveLogin() {
		val loginID = loginid_edit?.text.toString()
		val password = password_edit?.text.toString()
		val isLoginIdSave = loginid_save_switch?.isChecked ?: false

		val bookType = getBookType(loginID)
		// Disabled for the duration of the request. onEvent(LoginFailedEvent) turns it back on,
		// and so does the text watcher on the next edit.
		login_button?.isEnabled = false
		App.showFullProgress(activity)
		// Records which service is being attempted before the call, separately from
		// lastLoginService, which changes only on success.
		App.preferences.tryLoginService = App.liveServiceName
		APILogin(loginID, password,
			TradeChannelCode.SMART_PHONE,
			TradeChannelDetailCode.ANDROID,
			null,
			App.preferences.registationID)
			.apply { apiURL = getAPIURL(bookType) }
			.invoke { _, result, error ->
				if (result?.resultCode == APIResultCode.SUCCESS) {
					// A success result is taken to carry at least one row, and that row must be an
					// APILogin.Row.
					val data = result.rows.first() as APILogin.Row
					// Holds the row while the second factor is pending. handleLoginSuccess sets
					// loginAccount itself.
					App.temporaryLoginAccount = data
					// Turning the switch off erases a previously saved live ID.
					if (isLoginIdSave) {
						App.preferences.liveAccount.loginID = loginID
					} else {
						App.preferences.liveAccount.loginID = ""
					}
					App.preferences.saveAccount()
					passwordChangePrompt = data.passwordChangePrompt
					// SessionIDがあるか判定
					val rsa = RSAKeyPair()
					var recv: NotificationCommon.PushSendData? = null
					var sessionIdFlag = false
					if (data.pushSendData != "") {
						rsa.load()
						val dec: String = rsa.decodeByPrivateKey(data.pushSendData, rsa.privateKey!!)
						when (dec) {
							"" -> {
							}
							else -> {
								recv = Gson().fromJson(dec, NotificationCommon.PushSendData::class.java)
								sessionIdFlag = recv.customerno != "" && recv.sessionid != ""
							}
						}
					}
					when {
						// Both flags set means biometric approval. Without a session ID the app
						// shows a wait dialog and polls the server. With one, it runs
						// BiometricPrompt on this device.
						data.tfaFlag && data.autoAuthFlag -> {
							(activity as? MainActivity)?.sessionExpireMessageFlag = false
							// 生体2段階認証 セッションID無い場合
							if(!sessionIdFlag) {
								tfaWaitDialog()
								startTFAPolling()
							}
							// 生体2段階認証 セッションIDある場合
							else {
								// セッションIDを暗号化
								val data2 = recv
								// The session ID is encrypted with the private key and made
								// URL-safe. It is then sent with every later
								// APITFAResultNotification for this login.
								val session = rsa.urlSafeString(rsa.encodeByPrivateKey(data2!!.sessionid, rsa.privateKey!!))
								// 生体認証OK
								val biometricCheck = BiometricPromptManager().encryptPrompt()
								// When encryptPrompt returns false, the user sees a dialog
								// instead. OK reports ForcedSMS, and only after the server accepts
								// does it delete the biometric key and start the passcode screen.
								if (biometricCheck) {
									tfaBioLogin(data2.customerno, session, data)
								}
								// 生体認証NG ServerにSMS送信
								else {
									// The progress overlay is removed first because the dialog
									// below waits for the user.
									App.dismissFullProgress()
									val title = TextView(requireContext())
									title.text = getLocalized("OTPChangeDialogTitle")
									title.textSize = 18F
									title.setTextColor(Color.BLACK)
									title.setTypeface(Typeface.DEFAULT_BOLD)
									title.setPadding(40, 20, 40, 20)
									title.maxLines = 2
									// 生体変更メッセージ生成
									AlertDialog.Builder(requireContext())
										.setCustomTitle(title)
										.setMessage(getLocalized("OTPChangeDialogMessage"))
										.setPositiveButton(getLocalized("OK")) { _, _ ->
											val number: Int = App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.ForcedSMS)
											// TFA API(SMS送信依頼)
											APITFAResultNotification(data2.customerno,
												number,
												session,
												TradeChannelCode.SMART_PHONE,
												TradeChannelDetailCode.ANDROID)
												.invoke { _, result, error ->
													App.dismissFullProgress()
													// On error, the error code and message are shown and
													// the passcode screen is not started. The biometric
													// key is also kept.
													if (error != null) {
														App.showErrorMessage(App.context, "${result?.errorCode}\n$error")
														return@invoke
													}
													// 生体情報削除
													BiometricPromptManager().deleteKey()
													// ワングローブ呼出し
													startTFA(data.countdown)
												}
										}
										.setNegativeButton(getLocalized("ContactUs")){ _, _ ->
											val uri = Uri.parse(when(App.preferences.language) {
												"zh-CN" -> "https://www.broker.example/zh-hans/about-us/contact-us"
												"zh-TW" -> "https://www.broker.example/about-us/contact-us"
												else -> "https://www.broker.example/en/about-us/contact-us"
											})
											App.openURL(uri)
										}
										.setCancelable(false)
										.show()
								}
							}
						}
						// Second factor without auto-approval goes straight to the passcode
						// screen, using the server's countdown in seconds.
						data.tfaFlag && !data.autoAuthFlag -> {
							App.dismissFullProgress()
							// 初回ワングローブ呼出し
							startTFA(data.countdown)
						}
						// Both branches without tfaFlag finish the login at once. The autoAuthFlag
						// value makes no difference here.
						!data.tfaFlag && data.autoAuthFlag -> {
							App.dismissFullProgress()
							handleLoginSuccess(loginID, password, bookType, data)
						}
						!data.tfaFlag && !data.autoAuthFlag -> {
							App.dismissFullProgress()
							handleLoginSuccess(loginID, password, bookType, data)
						}
						else -> {
							App.dismissFullProgress()
						}
					}
				} else {
					App.dismissFullProgress()
					// Keeps the failed ID for the fraud-alert SDK call that follows. An error
					// message is posted only when the API returned error text.
					App.loginTempID = loginID
					App.instance.fraudAlertSDKLoginFailed()
					if (error != null) {
						EventBus.getDefault().post(ShowErrorMessageEvent(error))
					}
				}
			}
	}

	/**
	 * Shows the wait message during polling. Cancel returns to the form and sets tfaPollingCancel,
	 * so the next scheduled poll exits without calling the API.
	 */
	private fun tfaWaitDialog() {
		tfaWaitDialogInstance = AlertDialog.Builder(requireContext())
			.setMessage(getLocalized("BiometricAuthWaitMessage"))
			.setPositiveButton(getLocalized("TFACancel")) { _, _ ->
				App.dismissFullProgress()
				cancelTFA()
				tfaPollingCancel = true
			}
			.setCancelable(false)
			.show()
	}

	// デモログイン
	private fun doDemoLogin() {
		val loginID = demo_loginid_edit?.text.toString()
		val password = demo_password_edit?.text.toString()
		val isLoginIdSave = demo_loginid_save_switch?.isChecked ?: false
		val isPasswordSave = demo_password_save_switch?.isChecked ?: false

		App.showFullProgress(context)
		APILogin(loginID, password,
			TradeChannelCode.SMART_PHONE,
			TradeChannelDetailCode.ANDROID)
			.apply { apiURL = App.URLs["DEMO_APIURL_USD"] }
			.invoke { _, result, error ->
				if (result?.resultCode == APIResultCode.SUCCESS) {
					if (isLoginIdSave) {
						App.preferences.demoAccount.loginID = loginID
					} else {
						App.preferences.demoAccount.loginID = ""
					}
					// The demo password is saved or erased according to its own switch, separately
					// from the ID.
					if (isPasswordSave) {
						App.preferences.demoAccount.password = password
					} else {
						App.preferences.demoAccount.password = ""
					}
					App.preferences.saveAccount()

					App.loginID = loginID
					App.password = password
					// The safe cast leaves loginAccount null if the row has another type.
					App.loginAccount = result.rows.first() as? APILogin.Row
					App.preferences.bookType = "USD"
					App.loginStatus = LoginStatus.DEMO
					App.preferences.lastLoginService = "RakutenFXDemo"
					App.preferences.save(false)

					App.instance.startupLoginSession()
				} else {
					App.dismissFullProgress()
					if (error != null) {
						EventBus.getDefault().post(ShowErrorMessageEvent(error))
					}
				}
			}
	}

	// ワンタイムログイン
	private fun doOneTimeLogin() {
		val loginID = loginid_edit?.text.toString()
		val password = password_edit?.text.toString()
		val onetimePasscode = backing_edit?.text.toString()

		val bookType = getBookType(loginID)
		login_button?.isEnabled = false
		App.showFullProgress(activity)
		APIOneTimeLogin(loginID, onetimePasscode)
			.apply { apiURL = getAPIURL(bookType) }
			.invoke { _, result, error ->
				if (result?.resultCode == APIResultCode.SUCCESS) {
					val data = result.rows.first() as APILogin.Row
					handleLoginSuccess(loginID, password, bookType, data)
				} else {
					App.dismissFullProgress()
					// This tag makes onEvent(DialogResultEvent) clear and refocus the passcode
					// field when the dialog closes.
					SimpleMessageDialog.show(
						childFragmentManager,
						tag = PASSCODE_ERROR_DIALOG_TAG,
						title = getLocalized("Error"),
						message = error ?: ""
					)
				}
			}
	}

	/**
	 * Stores the live login globally and persists the preferences before startupLoginSession. The
	 * dialog stays open until the resulting LoginEvent.
	 */
	private fun handleLoginSuccess(loginID: String, password: String, bookType: String, data: APILogin.Row) {
		App.loginID = loginID
		App.password = password
		App.preferences.bookType = bookType
		App.loginStatus = LoginStatus.LIVE
		App.loginAccount = data
		App.preferences.isHKLiveLoginFlagForHKDemoPromotion = true
		App.preferences.lastLoginService = "RakutenFX"

		App.preferences.save(false)

		App.instance.startupLoginSession()
	}

	/**
	 * Stores a login completed by polling. Unlike handleLoginSuccess, it sets the account through
	 * setLoginAccount and leaves the HK promotion flag as it is.
	 */
	private fun handleTFALoginSuccess(loginID: String, password: String, bookType: String, data: APITFAResultPolling.Row) {
		App.loginID = loginID
		App.password = password
		App.preferences.bookType = bookType
		App.loginStatus = LoginStatus.LIVE
		App.instance.setLoginAccount(data)
		App.preferences.lastLoginService = "RakutenFX"

		App.preferences.save(false)

		val rsa = RSAKeyPair()
		// If the device key pair loads, its public key is sent as Base64 with the TFA settings.
		// The reply is ignored, and the session starts without waiting for it.
		when (rsa.load()) {
			true -> {
				val publicKey = rsa.keyEncodeBase64(rsa.publicKey as PublicKey)
				APIUpdTFASetting(App.loginAccount!!.customerNo,
					"2", App.preferences.registationID, null,
					publicKey,
					TradeChannelCode.SMART_PHONE,
					TradeChannelDetailCode.ANDROID)
					.invoke { _, _, _ -> }
			}
			false -> {}
		}

		App.instance.startupLoginSession()
	}

	/**
	 * Returns when detached from a context. tfaMode must be set before resetPasscode, which does
	 * nothing outside tfaMode. A countdown of 300 gives a deadline 300000 ms after now.
	 */
	private fun startTFA(countdown: Int) {
		if (context == null) return
		tfaMode = true
		tfaLimitTime = SystemClock.elapsedRealtime() + TimeUnit.SECONDS.toMillis(countdown.toLong())
		resetPasscode()
		refresh()
		refreshCountDown()
	}

	/**
	 * The countdown stops on its next tick, because refreshCountDown returns once tfaMode is
	 * false.
	 */
	private fun cancelTFA() {
		tfaMode = false
		initForm()
		refresh()
	}

	private fun startTFAPolling() {
		runnableHandler.removeCallbacksAndMessages(pollingRunnable)
		// The first poll runs 100 ms later on the handler's thread.
		runnableHandler.postDelayed(pollingRunnable, 100)
	}

	// polling
	val runnableHandler = Handler()
	/**
	 * A one-shot flag: the next polling run consumes it, resets it and stops the loop.
	 */
	var tfaPollingCancel = false
	/**
	 * Each run reads the live ID from the form and asks the server for the TFA state. Both flags
	 * set means approval is still pending, so it schedules itself again after 100 ms. tfaFlag
	 * alone switches to the passcode screen. autoAuthFlag alone with SUCCESS completes the login.
	 */
	private val pollingRunnable: Runnable = Runnable {
		if(tfaPollingCancel) {
			tfaPollingCancel = false
			return@Runnable
		}
		val loginID = loginid_edit?.text.toString()
		val password = password_edit?.text.toString()

		val bookType = getBookType(loginID)
		APITFAResultPolling(loginID, null, cnl = TradeChannelCode.SMART_PHONE, cnld = TradeChannelDetailCode.ANDROID)
			.apply { apiURL = getAPIURL(bookType) }
			.invoke { _, result, error ->
				if (error != null) {
					App.dismissFullProgress()
					if (tfaWaitDialogInstance != null) {
						tfaWaitDialogInstance!!.dismiss()
						cancelTFA()
					}

				} else {
					// When error is null, the result is taken to be present with at least one row.
					val data = result!!.rows.first() as APITFAResultPolling.Row
					when {
						data.tfaFlag && data.autoAuthFlag -> {
							runnableHandler.removeCallbacksAndMessages(pollingRunnable)
							runnableHandler.postDelayed(pollingRunnable, 100)
						}
						data.tfaFlag && !data.autoAuthFlag -> {
							App.dismissFullProgress()
							if (tfaWaitDialogInstance != null) {
								tfaWaitDialogInstance!!.dismiss()
								startTFA(data.countdown)
							}
						}
						!data.tfaFlag && data.autoAuthFlag -> {
							when (result.resultCode) {
								APIResultCode.SUCCESS -> {
									App.dismissFullProgress()
									val data = result.rows.first() as APITFAResultPolling.Row
									handleTFALoginSuccess(loginID, password, bookType, data)
									if (tfaWaitDialogInstance != null) {
										tfaWaitDialogInstance!!.dismiss()
									}
								}
								else -> {
									App.dismissFullProgress()
									// The error dialog has an empty message here. Its tag still
									// makes its close clear the passcode field.
									SimpleMessageDialog.show(
										childFragmentManager,
										tag = PASSCODE_ERROR_DIALOG_TAG,
										title = getLocalized("Error"),
										message = ""
									)
								}
							}
						}
						else -> {
							App.dismissFullProgress()
							if (tfaWaitDialogInstance != null) {
								tfaWaitDialogInstance!!.dismiss()
							}
						}
					}
				}
			}
	}

	// 生体認証ログイン
	private var tfaWaitDialogInstance: Dialog? = null
	/**
	 * Authentication callbacks run on the executor thread, so dialog work is posted through this
	 * handler instead.
	 */
	val biometricHandler = Handler()

	/**
	 * Shows BiometricPrompt with a new single-thread executor, which is shut down after an error
	 * or a success. Every error code, including lockout and the cancel button, leads to
	 * bioFailedDialog. A success reports OK to the server and then polls for the login result.
	 */
	fun tfaBioLogin(customerNo: String, sessionID: String, row: APILogin.Row) {
		try {
			val executor = Executors.newSingleThreadExecutor()
			val bioPrompt = BiometricPrompt(this, executor,
				object : BiometricPrompt.AuthenticationCallback() {
					override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
						super.onAuthenticationError(errorCode, errString)
						executor.shutdown()
						when (errorCode) {
							BiometricPrompt.ERROR_LOCKOUT ->{
								biometricHandler.post {
									// (生体認証失敗時のダイアログメッセージ)生体認証・SMS・キャンセル3択
									bioFailedDialog(customerNo, sessionID, row)
								}
							}
							BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
								biometricHandler.post {
									// (生体認証失敗時のダイアログメッセージ)生体認証・SMS・キャンセル3択
									bioFailedDialog(customerNo, sessionID, row)
								}
							}
							else -> {
								biometricHandler.post {
									// (生体認証失敗時のダイアログメッセージ)生体認証・SMS・キャンセル3択
									bioFailedDialog(customerNo, sessionID, row)
								}
							}
						}
					}
					override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
						super.onAuthenticationSucceeded(result)
						executor.shutdown()
						val number: Int = App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.OK)
						APITFAResultNotification(customerNo,
							number,
							sessionID,
							TradeChannelCode.SMART_PHONE,
							TradeChannelDetailCode.ANDROID)
							.invoke { _, result, error ->
								App.dismissFullProgress()
								if (error != null) {
									App.showErrorMessage(App.context, "${result?.errorCode}\n$error")
									return@invoke
								}
								startTFAPolling()
							}
					}
					// A single failed match leaves the prompt open for another attempt, and
					// nothing is reported.
					override fun onAuthenticationFailed() {
						super.onAuthenticationFailed()
					}
				})
			val promptInfo = BiometricPrompt.PromptInfo.Builder()
				.setTitle(getLocalized("TFABiometricDialogTitle"))
				.setNegativeButtonText(getLocalized("TFACancel"))
				.build()
			 bioPrompt.authenticate(promptInfo)
		} catch (e: Exception) {
			 // If building or starting the prompt throws, the user goes straight to the choice
			 // dialog.
			 bioFailedDialog(customerNo, sessionID, row)
		}
	}

	/**
	 * Offers three choices by list position: 0 retries the prompt, 1 reports SMS and opens the
	 * passcode screen, and 2 reports NG and returns to the form. Any choice closes the dialog and
	 * clears the guard. The guard is set only after show() succeeds and is reset if anything
	 * throws.
	 */
	fun bioFailedDialog(customerNo: String, sessionID: String, row: APILogin.Row) {
		if (isBioFailedDialogShow) return
		val items = mutableListOf<CharSequence>()
		items.add(getLocalized("TFARetry"))
		items.add(getLocalized("TFASMSSend"))
		items.add(getLocalized("TFACancel"))
		val builder = AlertDialog.Builder(requireContext())
		val adapter = OrderAfterDialogListAdapter(requireContext(), items)
		val listView = ListView(context)
		listView.adapter = adapter
		builder.setTitle(getLocalized("BiometricFailed")).setView(listView)
		try {
			val dialog = builder.create()
			listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
				when (position) {
					0 ->{
						tfaBioLogin(customerNo, sessionID, row)
					}
					1 -> {
						val number: Int = App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.SMS)
						APITFAResultNotification(customerNo,
							number,
							sessionID,
							TradeChannelCode.SMART_PHONE,
							TradeChannelDetailCode.ANDROID)
							.invoke { _, result, error ->
								App.dismissFullProgress()
								if (error != null) {
									App.showErrorMessage(App.context, "${result?.errorCode}\n$error")
									return@invoke
								}
								// Uses the countdown from the original login row, because this
								// path has no newer one.
								startTFA(row.countdown)
							}
					}
					2 -> {
						val number: Int = App.biometricAuthRusultNumber(App.Companion.BiometricAuthResult.NG)
						APITFAResultNotification(customerNo,
							number,
							sessionID,
							TradeChannelCode.SMART_PHONE,
							TradeChannelDetailCode.ANDROID)
							.invoke { _, result, error ->
								App.dismissFullProgress()
								if (error != null) {
									App.showErrorMessage(App.context, "${result?.errorCode}\n$error")
									return@invoke
								}
								cancelTFA()
							}
					}
				}
				dialog.dismiss()
				isBioFailedDialogShow = false
			}

			dialog.setCancelable(false)
			dialog.setCanceledOnTouchOutside(false)
			dialog.show()
			isBioFailedDialogShow = true
		} catch (e: Exception) {
			isBioFailedDialogShow = false
		}
	}

	/**
	 * Outside tfaMode it returns at once. Clearing the field makes BackingWatcher show six dashes
	 * and disable the button.
	 */
	private fun resetPasscode() {
		if (!tfaMode) return
		backing_edit?.setText("", TextView.BufferType.NORMAL)
		backing_edit?.requestFocus()

		// The keyboard request is posted to a later turn of the loop rather than made immediately
		// after requestFocus.
		Handler().post {
			val service = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE)
			val imm = service as? InputMethodManager
			imm?.showSoftInput(backing_edit, InputMethodManager.SHOW_IMPLICIT)
		}
	}

	private val countDownRunnable = Runnable { refreshCountDown() }

	/**
	 * Pending ticks are removed first, so calls from onStart, startTFA and the runnable never
	 * stack. It stops when detached, outside tfaMode, or once logged in.
	 */
	private fun refreshCountDown() {
		runnableHandler.removeCallbacks(countDownRunnable)
		if (context == null) return
		if (!tfaMode) return
		if (App.isLogin()) return

		val now: Long = SystemClock.elapsedRealtime()
		val remain: Long = tfaLimitTime - now
		// At the deadline it shows 0s and the timeout dialog without scheduling again. Closing
		// that dialog cancels the passcode step.
		if (remain <= 0) {
			time_text?.text = "0s"
			SimpleMessageDialog.show(
				childFragmentManager,
				tag = TIMEUP_DIALOG_TAG,
				title = "",
				message = getLocalized("LoginOneTimePasscordTimeout")
			)
		} else {
			// Partial seconds round up: 1234 ms left shows "2s". The display is refreshed every
			// 100 ms.
			val remainSeconds = (remain / 1000.0).ceilToInt()
			time_text?.text = "${remainSeconds}s"
			runnableHandler.postDelayed(countDownRunnable, 100)
		}
	}

	/**
	 * Back runs cancelTFA on the key-down event. The matching key-up then finds tfaMode false and
	 * returns false. Outside tfaMode every key is left unhandled.
	 */
	private fun onKey(keyCode: Int, event: KeyEvent): Boolean {
		if (!tfaMode) return false
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Androidの戻るキーでワングローブキャンセル
			cancelTFA()
			return true
		}
		return false
	}

	/**
	 * Looks through at most the first 25 rows for an informationNo equal to getInfoNo, treating
	 * non-numeric numbers as 0. If none matches, it opens a placeholder row whose number is "0". A
	 * request error shows the message and opens nothing.
	 */
	fun transitionNotice(context: Context) {
		APIGetInfoList(TradeChannelCode.SMART_PHONE)
			.invoke { _, response, error ->
				if (error != null) {
					App.showErrorMessage(context, error)
					return@invoke
				}
				val rowMax = 25
				var record = APIGetInfoList.Row()
				record.informationNo = "0"
				val count = response?.rows?.size ?: 0
				for (i in 0 until minOf(count, rowMax)) {
					val row = response?.rows?.get(i) as? APIGetInfoList.Row ?: continue
					if ((row.informationNo.toIntOrNull() ?: 0) == getInfoNo) {
						record = row
						break
					}
				}
				val args = android.os.Bundle()
				var list = ArrayList<String>()
				list.add(record.toSaveString())
				args.putStringArrayList(ArgumentKeys.LIST, list)
				args.putInt(ArgumentKeys.INDEX, 0)
				// インフォメーション詳細へ遷移
				context.startActivity(RelayActivity.createIntent(context, RelayTarget.NOTICE_BODY, args))
			}
	}

	/**
	 * When the service saved before this dialog was the demo one and the new login is live, a
	 * notice must be acknowledged before onLoginAfter runs.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onEvent(@Suppress("UNUSED_PARAMETER") ev: LoginEvent) {
		if (prevLoginTarget == "RakutenFXDemo" && App.loginStatus == LoginStatus.LIVE) {
			App.showMessage(activity, "", getLocalized("MSG_9009")) {
				onLoginAfter()
			}
		} else {
			onLoginAfter()
		}
	}

	/**
	 * The password-change prompt takes precedence over opening the information item, and the
	 * dialog closes in every case.
	 */
	private fun onLoginAfter() {
		if (passwordChangePrompt) {	// ログインすべきではないがログインができる状態のダイアログ表示
			showPasswordChangePrompt()
		}
		else if (getInfoNo != 0) { // インフォメーション
			context?.let {
				transitionNotice(it)
			}
		}
		dismiss()	// ログインダイアログを閉じる
	}

	/**
	 * The button was disabled when the live request started and is re-enabled here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onEvent(ev: LoginFailedEvent) {
		login_button?.isEnabled = true
		App.showErrorMessage(context, ev.error)
	}

	/**
	 * Reacts only to the tags of the passcode-error and timeout dialogs shown by this fragment,
	 * and ignores any other tag.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	fun onEvent(ev: DialogResultEvent) {
		when (ev.tag) {
			PASSCODE_ERROR_DIALOG_TAG -> {
				resetPasscode()
			}
			TIMEUP_DIALOG_TAG -> {
				cancelTFA()
			}
		}
	}

	/**
	 * Animates to the other page. demoMode is then updated by the page listener, not here.
	 */
	private fun toggleLiveDemo() {
		pager?.setCurrentItem(if (!demoMode) 1 else 0, true)
	}

	private fun showPasswordChangePrompt() {
		// Shown on the activity's fragment manager, so it outlives this dialog, which onLoginAfter
		// dismisses right after.
		val manager = activity?.supportFragmentManager ?: return
		OkCancelMessageDialog.show(
			manager,
			tag = PASSWORD_DIALOG_TAG,
			title = getLocalized("LoginImportantNoticeTitle"),
			message = getLocalized("LoginImportantNoticeMessage")
		)
	}

	/**
	 * For example "123" shows 1, 2, 3, -, -, - and keeps the button disabled. The button enables
	 * only at exactly six characters.
	 */
	private inner class BackingWatcher : TextWatcher {
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

		override fun afterTextChanged(s: Editable) {
			code1_text?.text = s.getOrNull(0)?.toString() ?: "-"
			code2_text?.text = s.getOrNull(1)?.toString() ?: "-"
			code3_text?.text = s.getOrNull(2)?.toString() ?: "-"
			code4_text?.text = s.getOrNull(3)?.toString() ?: "-"
			code5_text?.text = s.getOrNull(4)?.toString() ?: "-"
			code6_text?.text = s.getOrNull(5)?.toString() ?: "-"
			login_button?.isEnabled = s.length == 6
		}

		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
	}

	/**
	 * Has one page (live only) when App.isVillage is true, otherwise two. The same two form views
	 * are reused, so instantiateItem adds the existing view and destroyItem removes it without
	 * recreating it.
	 */
	private inner class PagerAdapter : androidx.viewpager.widget.PagerAdapter() {
		override fun getCount(): Int {
			return if (App.isVillage) 1 else 2
		}

		override fun isViewFromObject(view: View, `object`: Any): Boolean {
			return view == `object`
		}

		override fun instantiateItem(container: ViewGroup, position: Int): Any {
			val layout = when (position) {
				0 -> liveForm
				else -> demoForm
			}
			container.addView(layout)
			return layout
		}

		override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
			container.removeView(`object` as View)
		}
	}

	/**
	 * Shared by all four text fields of both forms. Any change recomputes the button state for the
	 * current mode.
	 */
	private inner class Watcher : TextWatcher {
		override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
			refreshLoginButton()
		}

		override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
		}

		override fun afterTextChanged(s: Editable) {
		}
	}

}
